/*
 * An activity that hosts FullProfileImageFragment. createIntent stores the URL under the
 * fragment's own key, so the fragment finds it through getActivity().getIntent(). onCreate gives
 * the support action bar Up navigation, an overlay-coloured background and no title. Pressing home
 * finishes the activity.
 */
package me.welretor.ui.user.profilev2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import me.welretor.R;
import me.welretor.activity.BaseFragmentActivity;

public class FullProfileImageFragmentActivity extends BaseFragmentActivity{
	
	public static Intent createIntent(Context context, String imageUrl){
		Intent intent = new Intent(context, FullProfileImageFragmentActivity.class);
		intent.putExtra(FullProfileImageFragment.IMAGE_URL_KEY, imageUrl);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// A color resource passed to getDrawable comes back as a solid-colour drawable, which
		// becomes the bar's background.
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.color.overlay_background_color));
		getSupportActionBar().setDisplayShowTitleEnabled(false);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

	       boolean handled = false;
	       // Up simply finishes this screen and returns to the one that opened it.
	       if(item.getItemId() == android.R.id.home){
	          finish();
	          handled = true;
	       }
	       else{
	          handled = super.onOptionsItemSelected(item);
	       }
	       return handled;
	}
	
	@Override
	protected int getLayoutToInflate() {
		return R.layout.full_profile_image_fragment_container;
	}
}
