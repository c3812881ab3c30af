/*
 * Renders one check-in in the activity feed: a header, a like toggle, a comment button and a
 * comment list that can begin with the check-in's notes. The group-based setInfo overloads log an
 * impression for the group's first activity and pass it to the item-based setInfo, which stores
 * the item that the click handlers and tracking calls later read. A like tap flips the icon at
 * once from the cached like state, queues a background like job and logs the toggle. The comment
 * button and item clicks open the comments screen and log that action, so setInfo must run before
 * any click.
 */
package me.welretor.views.activityfeed;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import me.welretor.WelreTorApplication;
import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.analytics.MetricBuilder;
import me.welretor.analytics.TrackerHelper;
import me.welretor.cache.UserContextCacheImpl;
import me.welretor.job.ApiJobManager;
import me.welretor.job.CheckinLikerJob;
import me.welretor.model.CheckinComment;
import me.welretor.model.activityfeed.ActivityFeedGroup;
import me.welretor.model.activityfeed.ActivityFeedItem;
import me.welretor.ui.phone.CheckinCommentsFragmentActivity;
import me.welretor.ui.util.UIUtils;
import me.welretor.views.ButtonProgressBarView;

import org.apache.commons.lang3.StringUtils;

public class CheckinInfoView extends ActivityInfoView implements ActivityInfoClickListener {

    private static final String mViewKey = "view";
    private static final String mItemIDKey = "item";
    private ButtonProgressBarView mLikeButton;
    private ImageButton mCommentButton;
    private ActivityFeedItem mActivityFeedItem;
    private View mLikeCommentButtonLayout;
    private CheckinCommentList mCommentList;
    private CheckinInfoHeaderView mCheckinHeaderView;

    /**
     * The two like icons are built once in the constructor and swapped by initLikeButton and
     * toggleLikeUI according to the like state.
     */
    private Drawable mLikeButtonInactive;
    private Drawable mLikeButtonActive;

    /**
     * Filled by the inject call in the constructor; performLike relies on it being set.
     */
    @Inject
    ApiJobManager mApiJobManager;

    public CheckinInfoView(Context context) {
        this(context, null);
    }

    public CheckinInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        // Injection runs here so mApiJobManager is set before any like tap can reach performLike.
        WelreTorApplication.getInstance().inject(this);
        mLikeButton = (ButtonProgressBarView) findViewById(R.id.like_button_progress);
        mCommentButton = (ImageButton) findViewById(R.id.activity_comment_view);
        mCheckinHeaderView = (CheckinInfoHeaderView) findViewById(R.id.checkin_info_header);
        mCommentList = (CheckinCommentList) findViewById(R.id.checkin_comment_list);
        mLikeCommentButtonLayout = findViewById(R.id.action_linear_layout_activity_list_item);

        int primaryColor = UIUtils.getCustomColor(
                StateManager.getPrimaryColor(mContext),
                R.color.action_bar_background,
                mContext);

        // Only the liked icon is tinted with the primary colour; the unliked icon keeps its
        // resource colours.
        mLikeButtonInactive = mContext.getResources().getDrawable(R.drawable.like);
        mLikeButtonActive = UIUtils.colorImageDrawablesAndMutate(R.drawable.liked, mContext, primaryColor);
    }

    /**
     * Stores the item for later click handling, then fills the header, buttons and comments; a
     * detailed view removes the container padding and background tint and hides the like and
     * comment row.
     */
    public void setInfo(ActivityFeedItem activity, boolean isDetailedView, String viewTrackerConstant) {
        mActivityFeedItem = activity;
        mViewTrackerConstant = viewTrackerConstant;
        if (isDetailedView) {
            View container = findViewById(R.id.activity_info_container);
            container.setBackgroundColor(getResources().getColor(android.R.color.white));
            container.setPadding(0, 0, 0, 0);
            mLikeCommentButtonLayout.setVisibility(View.GONE);
        }
        initLikeButton();
        initCommentButton();

        mCheckinHeaderView.setInfo(activity, false, mViewTrackerConstant);

        // A new list receives copies of the comment references, so inserting the notes entry never
        // changes the item's own comment list.
        List<CheckinComment> comments = new ArrayList<CheckinComment>();

        if (activity.getComments() != null) {
            comments.addAll(activity.getComments());
        }

        // The notes appear as a built first comment only when the check-in has at least one image
        // and non-blank notes; notes without images add no entry here.
        if (activity.getImages() != null && !activity.getImages().isEmpty() && StringUtils.isNotBlank(activity.getNotes())) {
            CheckinComment notes = new CheckinComment();

            notes.setUser(activity.getSource());
            notes.setMetadataTags(activity.getMetadataTags());
            notes.setComments(activity.getNotes());

            comments.add(0, notes);
        }

        // The list is hidden when there are neither comments nor a notes entry.
        if (comments != null && !comments.isEmpty()) {
            mCommentList.setVisibility(View.VISIBLE);
            mCommentList.setInfo(comments, activity, isDetailedView);
        } else {
            mCommentList.setVisibility(View.GONE);
        }
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.checkin_info;
    }

    @Override
    public void setInfo(ActivityFeedGroup activityGroup, String viewTrackerConstant) {
        setInfo(activityGroup, false, viewTrackerConstant);
    }

    @Override
    public void setInfo(final ActivityFeedGroup activityGroup, boolean isDetailedView, String viewTrackerConstant) {
        // Only the group's first activity is shown and tracked; an empty activity list makes
        // get(0) throw.
        ActivityFeedItem activity = activityGroup.getActivities().get(0);
        MetricBuilder.create()
                .setMetricType("impression")
                .setIdentifier("statusUpdate")
                .addMetadata("ActivityId", activity.getActivityId())
                .track();
        setInfo(activity, isDetailedView, viewTrackerConstant);
    }

    @Override
    public void onActivityItemClicked(final ActivityFeedGroup activityGroup) {
        // An item click opens the comments screen without focusing a field or scrolling.
        openDetailedCheckinView(false, false, false);
    }

    private void initLikeButton() {
        // The starting icon comes from the cached like state, not from the item's likes list.
        boolean liked = UserContextCacheImpl.getInstance().isLiked(mActivityFeedItem);
        Drawable likeButtonDrawable = (liked) ? mLikeButtonActive : mLikeButtonInactive;

        mLikeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Taps are acted on only while the button reports itself clickable; showProgress
                // runs before the like is processed.
                if (mLikeButton.isClickable()) {
                    mLikeButton.showProgress();
                    performLike(mLikeButton);
                }
            }
        });
        mLikeButton.createImageViewButton(likeButtonDrawable, null);
        mLikeButton.showButton();
    }

    private void initCommentButton() {
        mCommentButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The comment button opens the comments screen with the first two flags set, the
                // second being the scroll-to-bottom flag.
                openDetailedCheckinView(true, true, false);
            }
        });
    }


    private void openDetailedCheckinView(boolean tagField, boolean scrollToBottom, boolean scrollToFirstField) {
        Intent intent = CheckinCommentsFragmentActivity.createIntent(mContext, mActivityFeedItem, mActivityFeedItem.getActivityId(),
                mActivityFeedItem.getActivityGroupId(), tagField, scrollToBottom, scrollToFirstField);
        mContext.startActivity(intent);
        trackStartCommentAction();
    }

    private void performLike(final ButtonProgressBarView likeButtonView) {
        // The cached state is read before the job is queued, so the icon shows the opposite state
        // at once; for example, wasLiked true shows the unliked icon and logs "off".
        boolean wasLiked = UserContextCacheImpl.getInstance().isLiked(mActivityFeedItem);
        toggleLikeUI(likeButtonView, !wasLiked);
        mApiJobManager.addJobInBackground(new CheckinLikerJob(mActivityFeedItem));
        trackLikeAction(wasLiked);
    }

    /**
     * Rebuilding the image and calling showButton replaces the progress indicator shown by the
     * click handler.
     */
    private void toggleLikeUI(final ButtonProgressBarView likeButtonView, final boolean isLiked) {
        Drawable likeButtonDrawable = (isLiked) ? mLikeButtonActive : mLikeButtonInactive;
        likeButtonView.createImageViewButton(likeButtonDrawable, null);
        likeButtonView.showButton();
    }

    private void trackStartCommentAction() {
        MetricBuilder.create()
                .setIdentifier("startCommentButton")
                .setMetricType("action")
                .addMetadata("View", new TrackerHelper(mContext).getViewFromContext())
                .addMetadata("ActivityId", mActivityFeedItem.getActivityId())
                .track();
    }

    /**
     * ToggledTo records the state after the tap, the inverse of wasLiked.
     */
    private void trackLikeAction(boolean wasLiked) {
        MetricBuilder.create()
                .setIdentifier("likeButton")
                .setMetricType("action")
                .addMetadata("View", new TrackerHelper(mContext).getViewFromContext())
                .addMetadata("ActivityId", mActivityFeedItem.getActivityId())
                .addMetadata("ToggledTo", wasLiked ? "off" : "on")
                .track();
    }
}
