/*
 * Shows a user's badges. The intent carries only the user id, which onCreatePane reads back and
 * passes to BadgesFragment.createFragment with true as its second argument.
 */
package me.welretor.ui.phone;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import me.welretor.ui.BadgesFragment;
import me.welretor.ui.BaseNavigationDrawerFragmentActivity;

/**
 * The badges of a user ({@link BadgesFragment}), opened from the user's profile.
 */
public class BadgesFragmentActivity extends BaseNavigationDrawerFragmentActivity {

    public static final String ARG_USER_ID = "userId";

    public static Intent createBadgesFragmentIntent(String userId, Context context) {
        Intent intent = new Intent(context, BadgesFragmentActivity.class);
        intent.putExtra(ARG_USER_ID, userId);
        return intent;
    }

    @Override
    protected Fragment onCreatePane() {
        // A missing extra reaches the fragment as null.
        return BadgesFragment.createFragment(getIntent().getStringExtra(ARG_USER_ID), true);
    }
}
