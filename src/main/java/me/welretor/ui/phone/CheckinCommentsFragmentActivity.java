/*
 * Hosts the check-in details screen. The intent factories write the feed item, activity id, group
 * id and three display flags under the fragment's keys. onCreate turns the launching intent into
 * the fragment's arguments through intentToFragmentArguments and adds the fragment once. The Up
 * button closes the activity.
 */
package me.welretor.ui.phone;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import me.welretor.R;
import me.welretor.activity.BaseFragmentActivity;
import me.welretor.model.activityfeed.ActivityFeedItem;
import me.welretor.ui.CheckinCommentsFragment;

/**
 * Host of a check-in's details ({@link CheckinCommentsFragment}): its likes and comments, the comment field,
 * like, flag and delete. The check-in is given as an object (from a feed card) or only by its activity id.
 */
public class CheckinCommentsFragmentActivity extends BaseFragmentActivity {

    /**
     * Short form that opens the screen without scrolling to the bottom or jumping to a comment;
     * both of those flags are written as false.
     */
    public static Intent createIntent(Context context, ActivityFeedItem activityFeedItem, String activityId, String activityGroupId,
                                      boolean showKeyboard) {
        return createIntent(context, activityFeedItem, activityId, activityGroupId, showKeyboard, false, false);
    }

    public static Intent createIntent(Context context, ActivityFeedItem activityFeedItem, String activityId, String activityGroupId,
                                      boolean showKeyboard, boolean scrollToBottom, boolean goToComment) {
        Intent intent = new Intent(context, CheckinCommentsFragmentActivity.class);
        // Each extra goes under a key defined by CheckinCommentsFragment. The object, the activity
        // id or both may be null, depending on what the caller has.
        intent.putExtra(CheckinCommentsFragment.INTENT_ARG_ACTVIVTY_FEED_ITEM_OBJECT, activityFeedItem);
        intent.putExtra(CheckinCommentsFragment.INTENT_ARG_ACTIVITY_ID, activityId);
        intent.putExtra(CheckinCommentsFragment.INTENT_ARG_ACTIVITY_GROUP_ID, activityGroupId);
        intent.putExtra(CheckinCommentsFragment.INTENT_ARG_SHOW_KEYBOARD, showKeyboard);
        intent.putExtra(CheckinCommentsFragment.INTENT_ARG_SCROLL_TO_BOTTOM, scrollToBottom);
        intent.putExtra(CheckinCommentsFragment.INTENT_ARG_GO_TO_COMMENT, goToComment);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the base onCreate left the activity finishing, nothing else is set up.
        if (isFinishing()) {
            return;
        }
        // Runs only on first creation. After recreation the fragment manager restores the
        // fragment, and replacing it would discard that restored instance.
        if (savedInstanceState == null) {
            CheckinCommentsFragment fragment = new CheckinCommentsFragment();
            fragment.setArguments(intentToFragmentArguments(getIntent()));
            getSupportFragmentManager().beginTransaction().replace(R.id.root_container, fragment).commit();
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.status_update);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up closes the screen and returns to whatever started it, instead of navigating to a
        // parent.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
