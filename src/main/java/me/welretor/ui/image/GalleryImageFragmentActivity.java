/*
 * Hosts the gallery fragment full screen under an overlay-coloured action bar with no title and an
 * Up button. createIntent packs the image URL and feed item under the fragment's own keys, which
 * is how the fragment gets its data. Up and Back both finish with a fade.
 */
package me.welretor.ui.image;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import me.welretor.R;
import me.welretor.activity.BaseFragmentActivity;
import me.welretor.model.activityfeed.ActivityFeedItem;

public class GalleryImageFragmentActivity extends BaseFragmentActivity {

	@Override
	protected void onCreate( Bundle args ){
		super.onCreate( args );

		getSupportActionBar().setHomeButtonEnabled( true );
		getSupportActionBar().setDisplayHomeAsUpEnabled( true );
		getSupportActionBar().setBackgroundDrawable( getResources().getDrawable( R.color.overlay_background_color ) );
		getSupportActionBar().setTitle( null );
	}

	@Override
	protected int getLayoutToInflate(){
		return R.layout.gallery_image_fragment_container;
	}

	/**
	 * The item is stored as a Serializable extra, matching the fragment's getSerializableExtra.
	 */
	public static Intent createIntent( Context context, String imageUrl, ActivityFeedItem item ){
		Intent i = new Intent( context, GalleryImageFragmentActivity.class );
		i.putExtra( GalleryImageFragment.IMAGE_URL_KEY, imageUrl );
		i.putExtra( GalleryImageFragment.ACTIVITY_FEED_ITEM_KEY, item );
		return i;
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item ){
		boolean consumed = false;
		
		// Respond to the action bar's Up/Home button
		if( item.getItemId() == android.R.id.home ){

			// Up finishes this activity instead of navigating to a parent, so it behaves like
			// Back.
			closeActivityWithAnimation();
			consumed = true;
		} else {
			consumed = super.onOptionsItemSelected(item);
		}

		return consumed;
	}
	
	@Override
	public void onBackPressed() {
		closeActivityWithAnimation();
	}
	
	private void closeActivityWithAnimation() {
		finish();
        // Must follow finish() to replace the default close transition with these fades.
        overridePendingTransition( R.anim.fade_in, R.anim.gallery_fade_out );
	}
}
