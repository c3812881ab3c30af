/*
 * Shows the people-matching screen by giving the action bar the primary color from UIUtils and, on
 * a first launch only, adding a PeopleMatchingFragment built with createFragment(true) to the root
 * container.
 */
package me.welretor;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import me.welretor.activity.BaseFragmentActivity;
import me.welretor.ui.PeopleMatchingFragment;
import me.welretor.ui.util.UIUtils;

public class PeopleMatchingActivity extends BaseFragmentActivity {

    public static Intent createIntent(Context packageContext)
    {
        return new Intent(packageContext, PeopleMatchingActivity.class);
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initialize the action bar background color
		getSupportActionBar().setBackgroundDrawable(
				new ColorDrawable(UIUtils.getPrimaryColor(this)));

		// A non-null saved state means the fragment manager restores the fragment it already
		// holds, so adding another here would stack a duplicate.
		if (savedInstanceState == null) {
			FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
			PeopleMatchingFragment contentFragment = PeopleMatchingFragment.createFragment(true);
			fragmentTransaction.add(R.id.root_container, contentFragment);
			fragmentTransaction.commit();
		}
	}

}
