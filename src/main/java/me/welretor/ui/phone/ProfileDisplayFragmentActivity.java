package me.welretor.ui.phone;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import me.welretor.db.tables.UserTable;
import me.welretor.ui.BaseNavigationDrawerFragmentActivity;
import me.welretor.ui.user.profilev2.ProfileV2Fragment;

/**
 * An attendee's profile ({@link ProfileV2Fragment}): hero shot, About / Activity / Networking tabs, follow and
 * message.
 */
public class ProfileDisplayFragmentActivity extends BaseNavigationDrawerFragmentActivity {

    public static final String ARGS = "ARGS";
    public static final String ARG_USER_ID = "userId";
    public static final String ARG_ACTIVITY_ID = "activity_id";

    public static Intent createProfileActivityIntent(String userId, Context context) {
        // Opens the profile with no source activity.
        return createProfileActivityIntent(userId, context, null);
    }

    /**
     * @param userId     the attendee
     * @param activityId the activity the profile was opened from, if any
     */
    public static Intent createProfileActivityIntent(String userId, Context context, String activityId) {
        Intent intent = new Intent(context, ProfileDisplayFragmentActivity.class);
        intent.putExtra(ARG_USER_ID, userId);
        // With a null user id no ARGS extra is set, so the fragment gets a null ARGS and has no
        // user to read.
        if (userId != null) {
            // the fragment reads the user from the user's content address
            intent.putExtra(ARGS, UserTable.buildGetByUserId(userId).toString());
        }
        // The activity id may be null; it is handed to the fragment unchanged.
        intent.putExtra(ARG_ACTIVITY_ID, activityId);
        return intent;
    }

    @Override
    protected Fragment onCreatePane() {
        Fragment fragment = new ProfileV2Fragment();
        Bundle args = new Bundle();
        // Only ARGS and the activity id reach the fragment; the raw user id extra stays in the
        // intent.
        args.putString(ARGS, getIntent().getStringExtra(ARGS));
        args.putString(ARG_ACTIVITY_ID, getIntent().getStringExtra(ARG_ACTIVITY_ID));
        fragment.setArguments(args);
        return fragment;
    }
}
