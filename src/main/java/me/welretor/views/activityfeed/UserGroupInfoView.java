/*
 * Renders entries saying a user is interested in a group. A single item gets the is_interested_in
 * sentence. A source group shows the first item's target thumbnail and a sentence counting the
 * other groups, using a singular or plural template. Both sentences set LinkMovementMethod so
 * their spans respond to taps. Tapping the entry and tapping the user_group_button both open the
 * people matching screen.
 */
package me.welretor.views.activityfeed;

import android.content.Context;
import android.content.Intent;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.util.List;

import me.welretor.PeopleMatchingActivity;
import me.welretor.R;
import me.welretor.model.activityfeed.ActivityFeedGroup;
import me.welretor.model.activityfeed.ActivityFeedItem;
import me.welretor.ui.util.UIUtils;
import me.welretor.util.SpannableUtils;

public class UserGroupInfoView extends ActivityInfoView {

    public UserGroupInfoView(Context context) {
        super(context);
        // Both constructors call init after super. init looks up user_group_button and reads the
        // inherited mPressedColor, so it cannot run before the superclass setup.
        init();
    }

    public UserGroupInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.user_group_activity_info;
    }

    @Override
    protected void renderSingleItem(ActivityFeedItem feedItem) {
        super.renderSingleItem(feedItem);
        SpannableString userGroupSpannable = SpannableUtils.createActivityFeedSpan(mContext,
                                                                                   feedItem,
                                                                                   R.string.is_interested_in,
                                                                                   feedItem.getSource(),
                                                                                   feedItem.getTarget());
        mActivityItemTitleTextView.setText(userGroupSpannable);
        // Without LinkMovementMethod, clickable spans in the text would display but ignore taps.
        mActivityItemTitleTextView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    protected void renderSourceGroup(ActivityFeedGroup activityGroup) {
        List<ActivityFeedItem> activities = activityGroup.getActivities();
        ActivityFeedItem feedItem = activities.get(0);
        // The first item is named and the rest are counted. For example, 3 activities give 2 other
        // groups and the plural template, 2 give 1 and the singular template, and 1 gives 0 and
        // the plural template.
        int additionalGroupCount = activities.size() - 1;
        // The thumbnail comes from the first item's target, not from its source.
        loadThumbnailImage(feedItem.getTarget()
                                   .getImageUrl());
        int stringResourceId = (additionalGroupCount == 1) ? R.string.is_interested_in_other_group_singular : R.string.is_interested_in_other_group_plural;
        SpannableString userGroupSpan = SpannableUtils.createActivityFeedSpan(mContext,
                                                                              feedItem,
                                                                              stringResourceId,
                                                                              feedItem.getSource(),
                                                                              feedItem.getTarget(),
                                                                              additionalGroupCount);
        mActivityItemTitleTextView.setText(userGroupSpan);
        mActivityItemTitleTextView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    protected void renderTargetGroup(ActivityFeedGroup activityGroup) {
        super.renderTargetGroup(activityGroup);
    }

    @Override
    public void onActivityItemClicked(final ActivityFeedGroup activityGroup) {
        Intent intent = PeopleMatchingActivity.createIntent(mContext);
        mContext.startActivity(intent);
    }

    private void init() {
        LinearLayout userGroupButton = (LinearLayout) findViewById(R.id.user_group_button);
        // The background is a state list that shows mPressedColor when pressed over the
        // call-to-action background drawable.
        userGroupButton.setBackgroundDrawable(UIUtils.getStateListGradientDrawable(mPressedColor,
                                                                                   mContext.getResources()
                                                                                           .getDrawable(R.drawable.feed_call_to_action_background)));
        // Leads to the same screen as onActivityItemClicked, so the button and the entry behave
        // alike.
        userGroupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = PeopleMatchingActivity.createIntent(mContext);
                mContext.startActivity(intent);
            }
        });
    }

}
