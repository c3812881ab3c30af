package me.welretor.notifications;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import me.welretor.ui.BaseNavigationDrawerFragmentActivity;

/**
 * Hosts the notification list ({@link NotificationFragment}); opened from the notification count button of the
 * user's own profile.
 */
public class NotificationsFragmentActivity extends BaseNavigationDrawerFragmentActivity {

    /**
     * The same key as NotificationFragment's argument, so the intent extra and the fragment
     * argument share one name.
     */
    private static final String ARG_UNREAD_COUNT = NotificationFragment.UNREAD_COUNT;

    public static Intent createIntent(Context context, int unreadCount) {
        Intent intent = new Intent(context, NotificationsFragmentActivity.class);
        intent.putExtra(ARG_UNREAD_COUNT, unreadCount);
        return intent;
    }

    @Override
    protected Fragment onCreatePane() {
        // A missing extra counts as 0 unread.
        return NotificationFragment.getInstance(getIntent().getIntExtra(ARG_UNREAD_COUNT, 0));
    }
}
