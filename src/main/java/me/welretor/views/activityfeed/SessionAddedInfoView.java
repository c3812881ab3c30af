/*
 * Specializes the favorite-style activity view for sessions added to an agenda. Through overrides,
 * it supplies the agenda sentence template, button labels, icons and group string resources, and
 * opens an expanded list of the group's items.
 */
package me.welretor.views.activityfeed;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;

import me.welretor.R;
import me.welretor.model.activityfeed.ActivityFeedGroup;
import me.welretor.model.activityfeed.ActivityFeedItem;
import me.welretor.ui.ActivityInfoExpandedFragmentActivity;
import me.welretor.util.SpannableUtils;

public class SessionAddedInfoView extends FavoriteActivityInfoView {
    public SessionAddedInfoView(Context context) {
        super(context);
    }

    public SessionAddedInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    /**
     * Builds the single-item sentence from the added_items_to_agenda template, passing the item's
     * source and target as arguments.
     */
    @Override
    protected CharSequence createSourceText(ActivityFeedItem feedItem) {
        return SpannableUtils.createActivityFeedSpan(
                mContext,
                feedItem,
                R.string.added_items_to_agenda,
            feedItem.getSource(),
            feedItem.getTarget());
    }

    @Override
    protected String getAddButtonText() {
        return mContext.getString(R.string.add_to_your_agenda);
    }

    @Override
    protected String getRemoveButtonText() {
        return mContext.getString(R.string.remove_from_your_agenda);
    }

    /**
     * The gray agenda icon goes with the add state and the white one with the remove state.
     */
    @Override
    protected int getAddButtonActivityIcon() {
        return R.drawable.agenda_gray;
    }

    @Override
    protected int getRemoveButtonActivityIcon() {
        return R.drawable.agenda_white;
    }

    /**
     * These resources replace the single-item template when several activities share one source or
     * one target.
     */
    @Override
    protected int getSourceGroupStringResource() {
        return R.string.added_number_of_items_to_agenda;
    }

    @Override
    protected int getTargetGroupStringResource() {
        return R.string.users_added_to_session;
    }
    @Override
    public void launchExpandedView(ActivityFeedGroup activityFeedGroup) {
    	// Passes session_added_activity_list_item as the row layout the expanded screen uses for
    	// each item in the group.
    	Intent intent = ActivityInfoExpandedFragmentActivity.createIntent(mContext, activityFeedGroup, R.layout.session_added_activity_list_item);
        mContext.startActivity(intent);
    }
}
