/*
 * Reuses the favorite row for follow activity: it swaps the button icons and texts, the group
 * string resources and the expanded-screen layout, reads per-target state from the cache's
 * following check, and enqueues a FollowerJob on add or remove. Follower counts come from the
 * target's fact string parsed as an integer and are appended only when above one. Its target-group
 * rendering writes a single trending line into the username view and hides the timestamp instead
 * of building the parent's title text.
 */
package me.welretor.views.activityfeed;

import android.content.Context;
import android.content.Intent;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import java.util.List;

import javax.inject.Inject;

import me.welretor.WelreTorApplication;
import me.welretor.R;
import me.welretor.cache.UserContextCacheImpl;
import me.welretor.job.ApiJobManager;
import me.welretor.job.FollowerJob;
import me.welretor.model.activityfeed.ActivityFeedGroup;
import me.welretor.model.activityfeed.ActivityFeedItem;
import me.welretor.ui.ActivityInfoExpandedFragmentActivity;
import me.welretor.util.SpannableUtils;

public class FollowingActivityInfoView extends FavoriteActivityInfoView 
{
	/**
	 * This field hides the parent's field of the same name; the handlers in this class read this
	 * one, which the inject call in the constructor sets.
	 */
	@Inject ApiJobManager mApiJobManager;
	
	public FollowingActivityInfoView(Context context, AttributeSet attrs)
	{
		// The parent constructor has already run init() by the time this returns; unlike the
		// parent, there is no Context-only constructor here.
		super(context, attrs);
		((WelreTorApplication)context.getApplicationContext()).inject(this);

		
	}
	
	@Override
	protected CharSequence createSourceText(ActivityFeedItem feedItem)
	{
		CharSequence sequence = SpannableUtils.createActivityFeedSpan(mContext, feedItem, R.string.is_now_following, feedItem.getSource(), feedItem.getTarget());
		// Throws NumberFormatException if fact is not an integer. Example: fact "3" appends a
		// space and the num_followers text for 3, while fact "1" leaves the sentence as it is.
		int numFollowers = Integer.parseInt(feedItem.getTarget().getFact());
		if(numFollowers>1)
		{
			String followersText = mContext.getString(R.string.num_followers,numFollowers);
			SpannableString followersSpan = SpannableUtils.createBlackSpannableString(followersText);
			sequence = TextUtils.concat(sequence, " ",followersSpan);
		}
		return sequence;	
	}
	
	@Override
	protected void renderTargetGroup(final ActivityFeedGroup activityGroup)
	{
		List<ActivityFeedItem> activities = activityGroup.getActivities();
		ActivityFeedItem feedItem = activities.get(0);
		String imageUrl = feedItem.getTarget().getImageUrl();
		mThumbnailImage.setGenericData(imageUrl, feedItem.getTarget().getName());
		// Unlike the parent, the text goes to mUsernameView, the bookmark button visibility is not
		// set here, and the thumbnail visibility is left unchanged.
		SpannableString span = SpannableUtils.createActivityFeedSpan(mContext, feedItem, R.string.following_trending_text,
				feedItem.getTarget(), activities.size());
		mUsernameView.setText(span);
		mTargetItemsLayout.setVisibility(View.GONE);
		mMoreButton.setVisibility(View.GONE);
		mTimestampView.setVisibility(View.GONE);
	}
	
	@Override
	protected String getAddButtonText()
	{
		return mContext.getString(R.string.follow);
	}

	@Override
	protected String getRemoveButtonText()
	{
		return mContext.getString(R.string.following);
	}
	
	@Override
	protected int getAddButtonActivityIcon()
	{
		return R.drawable.following_gray;
	}

	@Override
	protected int getRemoveButtonActivityIcon()
	{
		return R.drawable.following_white;
	}
	
	@Override
	protected int getSourceGroupStringResource()
	{
		return R.string.is_now_following_attendees;
	}
	
	@Override
	protected int getTargetGroupStringResource()
	{
		return R.string.users_are_now_following;
	}
	
	@Override
	protected boolean targetButtonEnabled(ActivityFeedItem activity) {
		return UserContextCacheImpl.getInstance().isFollowing(activity);
	}
	
	@Override
	protected SpannableString createTargetFooterSpan(ActivityFeedGroup activityGroup){
		ActivityFeedItem feedItem = activityGroup.getActivities().get(0);
		// Same count rule as createSourceText; one follower or fewer yields a plain empty span
		// rather than the parent's black one.
		int numFollowers = Integer.parseInt(feedItem.getTarget().getFact());
		SpannableString string;
		if(numFollowers>1)
		{
			String followersString = getContext().getString(R.string.num_followers, numFollowers);
			 string = SpannableUtils.createBlackSpannableString(followersString);
		}else{
			 string = new SpannableString("");
		}
		return string;
	}

	@Override
	protected void handleAddTargetItem(ActivityFeedItem activityFeedItem) {
		// Add and remove both enqueue a FollowerJob for the target id and, unlike the parent,
		// record no metric.
		mApiJobManager.addJobInBackground(new FollowerJob((activityFeedItem.getTarget().getId())));
	}
	
	@Override
	protected void handleRemoveTargetItem(ActivityFeedItem activityFeedItem) {
		mApiJobManager.addJobInBackground(new FollowerJob(activityFeedItem.getTarget().getId()));
	}
	@Override
	public void launchExpandedView(ActivityFeedGroup activityFeedGroup)
	{
		Intent intent = ActivityInfoExpandedFragmentActivity.createIntent(mContext, activityFeedGroup, R.layout.following_activity_list_item);
		mContext.startActivity(intent);
	}
}
