/*
 * Renders one activity-feed row about bookmarked items in three shapes, one per overridden render
 * hook: a single item, a group sharing one source, and a group sharing one target. Each render
 * method fills the title text view with clickable spans and sets the visibility of the bookmark
 * button, the per-target rows and the more button itself. Add and remove taps show progress on the
 * pressed button, then go through handleAddTargetItem or handleRemoveTargetItem. Subclasses
 * override those handlers along with the icon, button-text, string-resource, footer and
 * target-state hooks to reuse the same row for other activity kinds.
 */
package me.welretor.views.activityfeed;

import android.content.Context;
import android.content.Intent;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.List;

import javax.inject.Inject;

import me.welretor.WelreTorApplication;
import me.welretor.R;
import me.welretor.analytics.MetricBuilder;
import me.welretor.cache.UserContextCacheImpl;
import me.welretor.job.ApiJobManager;
import me.welretor.job.BookMarkerJob;
import me.welretor.model.Item;
import me.welretor.model.activityfeed.ActivityFeedGroup;
import me.welretor.model.activityfeed.ActivityFeedItem;
import me.welretor.ui.ActivityInfoExpandedFragmentActivity;
import me.welretor.ui.phone.ItemDetailsFragmentActivity;
import me.welretor.ui.phone.ProfileDisplayFragmentActivity;
import me.welretor.ui.util.UIUtils;
import me.welretor.util.SpannableUtils;
import me.welretor.views.ButtonProgressBarView;

/**
 * This is the view that represents a single row in the feed list.
 */
public class FavoriteActivityInfoView extends ActivityInfoView
{

	/**
	 * Views looked up once in init(); the bookmark icon and bookmark text are children of
	 * mBookmarkButton rather than of this view directly.
	 */
	protected TextView mUsernameView, mTimestampView, mSubtitleView, mBookmarkText;
	protected LinearLayout mTargetItemsLayout, mBookmarkButton;
	protected Button mMoreButton;
	protected ButtonProgressBarView mBookmarkIcon;
	protected int mDarkGrayColor;
	/**
	 * Set by the injection call at the start of init(), before any listener that enqueues a job
	 * can exist.
	 */
	@Inject ApiJobManager mApiJobManager;

	public FavoriteActivityInfoView(Context context)
	{
		super(context);
		// init() runs after the superclass constructor returns, so its lookups only find views
		// that are already children of this view by then.
		init();
	}

	public FavoriteActivityInfoView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	/**
	 * Opens the expanded screen for the whole group, passing the favorite list-item layout id with
	 * it; the following subclass passes its own layout id instead.
	 */
	public void launchExpandedView(ActivityFeedGroup activityFeedGroup)
	{
		Intent intent = ActivityInfoExpandedFragmentActivity.createIntent(mContext, activityFeedGroup, R.layout.favorite_activity_list_item);
		mContext.startActivity(intent);
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.favorite_activity_info;
	}


	@Override
	protected void renderSingleItem(final ActivityFeedItem feedItem)
	{
		// The title span names source and target, and LinkMovementMethod is what makes the
		// clickable spans inside it respond to taps.
		loadThumbnailImage(feedItem);
		mActivityItemTitleTextView.setText(createSourceText(feedItem));
		mActivityItemTitleTextView.setMovementMethod(LinkMovementMethod.getInstance());
		showBookmarkButton(feedItem);
		mTargetItemsLayout.setVisibility(View.GONE);
		mMoreButton.setVisibility(View.GONE);
		mThumbnailImage.setVisibility(View.VISIBLE);
	}

	@Override
	protected void renderSourceGroup(ActivityFeedGroup activityGroup)
	{
		List<ActivityFeedItem> activities = activityGroup.getActivities();
		// Only the first activity supplies the thumbnail and span data, while the group size goes
		// into the title; an empty group throws here.
		ActivityFeedItem feedItem = activities.get(0);
		loadThumbnailImage(feedItem);

		SpannableString bookmarkedSpannable = SpannableUtils.createActivityFeedSpan(mContext, feedItem, getSourceGroupStringResource(),
				feedItem.getSource(), activities.size());
		mActivityItemTitleTextView.setText(bookmarkedSpannable);
		mActivityItemTitleTextView.setMovementMethod(LinkMovementMethod.getInstance());

		addTargetLayouts(activityGroup);
		// A source group shows per-target buttons in its rows instead of the single bookmark
		// button.
		mBookmarkButton.setVisibility(View.GONE);

		mThumbnailImage.setVisibility(View.VISIBLE);
	}

	@Override
	protected void renderTargetGroup(final ActivityFeedGroup activityGroup)
	{
		List<ActivityFeedItem> activities = activityGroup.getActivities();
		ActivityFeedItem feedItem = activities.get(0);
		// The thumbnail is loaded and given data below but hidden at the end, so in this shape
		// only the text and the bookmark button show.
		loadThumbnailImage(feedItem.getTarget().getImageUrl());

		SpannableString favoriteSpannable = SpannableUtils.createActivityFeedSpan(mContext, feedItem, getTargetGroupStringResource(),
				activities, feedItem.getTarget());
		SpannableString blurbSpan = SpannableUtils.createBlackSpannableString(getContext().getString(R.string.popular_now_), false);
		SpannableString footerSpan = createTargetFooterSpan(activityGroup);


		String imageUrl = feedItem.getTarget().getImageUrl();
		mThumbnailImage.setGenericData(imageUrl, feedItem.getTarget().getName());

		// The title reads as blurb, group span and footer, joined by single spaces; the base
		// footer is an empty span, so unless a subclass supplies one the text ends with a trailing
		// space.
		mActivityItemTitleTextView.setText(TextUtils.concat(blurbSpan, " ", favoriteSpannable, " ", footerSpan));
		mActivityItemTitleTextView.setMovementMethod(LinkMovementMethod.getInstance());
		mTargetItemsLayout.setVisibility(View.GONE);
		mMoreButton.setVisibility(View.GONE);
		showBookmarkButton(feedItem);
		mThumbnailImage.setVisibility(View.GONE);
	}

	private void init()
	{
		// Injection comes first so mApiJobManager is set before any listener is created.
		WelreTorApplication.getInstance().inject(this);
		mTargetItemsLayout = (LinearLayout) findViewById(R.id.activity_info_target_layout);
		mMoreButton = (Button) findViewById(R.id.activity_more_button);
		mBookmarkButton = (LinearLayout) findViewById(R.id.favorite_bookmark_button);
		// mBookmarkButton must be found, since this lookup and the next go through it.
		mBookmarkIcon = (ButtonProgressBarView) mBookmarkButton.findViewById(R.id.favorite_bookmark_icon);
		mBookmarkText = (TextView) mBookmarkButton.findViewById(R.id.favorite_bookmark_text);
		mUsernameView = (TextView) findViewById(R.id.activity_info_user_name_Txt);
		mSubtitleView = (TextView) findViewById(R.id.activity_info_subtitle);
		mTimestampView = (TextView) findViewById(R.id.activity_info_timestamp);
		mDarkGrayColor = mContext.getResources().getColor(R.color.grey_color);
	}

	protected void showBookmarkButton(final ActivityFeedItem feedItem)
	{
		mBookmarkButton.setVisibility(View.VISIBLE);
		mTargetItemsLayout.setVisibility(View.GONE);
		mMoreButton.setVisibility(View.GONE);
		// Bookmark state is read from the shared user-context cache at render time, and the
		// listener chosen here decides which handler a tap reaches.
		if (UserContextCacheImpl.getInstance().isFavorite(feedItem))
		{
			mBookmarkIcon.createImageViewButton(getRemoveButtonActivityIcon(), null);
			// Bookmarked rows get a solid pressed/primary state-list background with white text;
			// the other branch uses the gradient call-to-action background with black text.
			mBookmarkButton.setBackgroundDrawable(UIUtils.getStateListDrawable(mPressedColor, mPrimaryColor));
			mBookmarkIcon.showButton();
			mBookmarkText.setTextColor(mContext.getResources().getColor(android.R.color.white));
			mBookmarkText.setText(getRemoveButtonText());
			mBookmarkButton.setOnClickListener(new TargetRemoveButtonClickListener(feedItem, mBookmarkIcon));
		}
		else
		{
			mBookmarkIcon.createImageViewButton(getAddButtonActivityIcon(), null);
			mBookmarkButton.setBackgroundDrawable(UIUtils.getStateListGradientDrawable(mPressedColor,
					mContext.getResources().getDrawable(R.drawable.feed_call_to_action_background)));
			mBookmarkIcon.showButton();
			mBookmarkText.setText(getAddButtonText());
			mBookmarkText.setTextColor(mContext.getResources().getColor(android.R.color.black));
			mBookmarkButton.setOnClickListener(new TargetAddButtonClickListener(feedItem, mBookmarkIcon));
		}
	}

	protected CharSequence createSourceText(ActivityFeedItem feedItem)
	{
		return SpannableUtils.createActivityFeedSpan(mContext, feedItem, R.string.bookmarked_item, feedItem.getSource(), feedItem.getTarget());
	}

	protected int getAddButtonActivityIcon()
	{
		return R.drawable.bookmark_gray;
	}

	protected int getRemoveButtonActivityIcon()
	{
		return R.drawable.bookmark_white;
	}

	protected String getAddButtonText()
	{
		return mContext.getString(R.string.add_to_bookmarks);
	}

	protected String getRemoveButtonText()
	{
		return mContext.getString(R.string.remove_bookmark);
	}

	protected int getSourceGroupStringResource()
	{
		return R.string.bookmarked_items;
	}

	protected int getTargetGroupStringResource()
	{
		return R.string.users_bookmarked_items;
	}

	/**
	 * Hook for text appended after the target-group title; the default is an empty black span.
	 */
	protected SpannableString createTargetFooterSpan(ActivityFeedGroup activityGroup)
	{
		return SpannableUtils.createBlackSpannableString("");
	}


	private void addTargetLayouts(final ActivityFeedGroup activityGroup)
	{
		final List<ActivityFeedItem> activities = activityGroup.getActivities();
		LayoutInflater inflater = LayoutInflater.from(mContext);
		// Rows are rebuilt from scratch on every render so rows from a previous group never
		// remain.
		mTargetItemsLayout.removeAllViews();
		mTargetItemsLayout.setVisibility(View.VISIBLE);

		// Two rows when collapsed, all rows when expanded. Example: 5 activities collapsed give 2
		// rows and a more button built with 3; expanded gives 5 rows and no more button.
		int limit = 2;
		if (mExpanded && activities.size() > 2)
		{
			limit = activities.size();
		}

		for (int i = 0; i < limit; i++)
		{
			final ActivityFeedItem activity = activities.get(i);
			ViewGroup targetLayout = (ViewGroup) inflater.inflate(R.layout.favorite_activity_info_target_item, null);
			ButtonProgressBarView favoriteIcon = (ButtonProgressBarView) targetLayout.findViewById(R.id.activity_favorite_icon);
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) favoriteIcon.getLayoutParams();

			// The first row gets the top background and a 1dp top margin on its icon, the last row
			// the bottom background, and any row between them the middle background; only the
			// first row has a top margin. With limit 4, rows 0 to 3 get top, middle, middle,
			// bottom.
			if (i == 0)
			{
				targetLayout.setBackgroundResource(R.drawable.favorite_target_row_top_background);
				layoutParams.setMargins(mOneDpInPx, mOneDpInPx, mOneDpInPx, mOneDpInPx);
			}
			else if (i == limit - 1)
			{
				targetLayout.setBackgroundResource(R.drawable.favorite_target_row_bottom_background);
				layoutParams.setMargins(mOneDpInPx, 0, mOneDpInPx, mOneDpInPx);
			}
			else
			{
				targetLayout.setBackgroundResource(R.drawable.favorite_target_row_middle_background);
				layoutParams.setMargins(mOneDpInPx, 0, mOneDpInPx, mOneDpInPx);
			}

			favoriteIcon.setLayoutParams(layoutParams);

			ImageView targetImage = (ImageView) targetLayout.findViewById(R.id.activity_info_target_image);
			String imageUrl = activity.getTarget().getImageUrl();

			// Picasso shows the no-user image while loading and on failure, scaled to fit inside
			// the view.
			Picasso.with(mContext).load(imageUrl).error(R.drawable.no_user_image).placeholder(R.drawable.no_user_image).fit()
					.centerInside().into(targetImage);

			TextView targetName = (TextView) targetLayout.findViewById(R.id.activity_info_target_name);
			targetName.setText(activity.getTarget().getName());
			targetName.setTextColor(mLinkTextColor);
			targetName.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Intent intent;
					// A target whose data type is "item", in any letter case, opens item details;
					// every other type opens a profile, which also receives the activity id.
					if(activity.getTarget().getDataType().equalsIgnoreCase("item"))
					{
						intent = ItemDetailsFragmentActivity.createItemDetailsIntent(activity.getTarget().getId(), mContext);
					}
					else 
					{
						intent = ProfileDisplayFragmentActivity.createProfileActivityIntent(activity.getTarget().getId(), mContext,
								activity.getActivityId());
					}
					mContext.startActivity(intent);
				}
			});
			
			// Icon state per row comes from targetButtonEnabled, which subclasses override; each
			// button's listener carries its own row's activity and shows progress on that row's
			// icon, not on the main bookmark icon.
			if (!targetButtonEnabled(activity))
			{
				favoriteIcon.createImageViewButton(getAddButtonActivityIcon(), new TargetAddButtonClickListener(activity, favoriteIcon));
				favoriteIcon.setBackgroundResource(R.drawable.feed_call_to_action_background);
			}
			else
			{
				favoriteIcon.createImageViewButton(getRemoveButtonActivityIcon(), new TargetRemoveButtonClickListener(activity, favoriteIcon));
				favoriteIcon.setBackgroundColor(mPrimaryColor);
			}
			mTargetItemsLayout.addView(targetLayout);
		}
		// Counted against the two collapsed rows, so the more button is shown only when collapsed.
		// Example: 3 activities give 1.
		int remainingItems = activities.size() - 2;
		if (remainingItems > 0 && !mExpanded)
		{
			mMoreButton.setVisibility(View.VISIBLE);
			mMoreButton.setText(mContext.getString(R.string._and_x_more, Integer.valueOf(remainingItems)));
			mMoreButton.setBackgroundDrawable(UIUtils.getStateListGradientDrawable(mPressedColor,
					mContext.getResources().getDrawable(R.drawable.feed_call_to_action_background)));
			mMoreButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					launchExpandedView(activityGroup);
				}

			});
		}
		else
		{
			mMoreButton.setVisibility(View.GONE);
		}

	}

	// Shows progress on the given button, then removes the target item.
	class TargetRemoveButtonClickListener implements OnClickListener
	{
		private ActivityFeedItem mActivityFeedItem;
		private ButtonProgressBarView mProgressButton;

		public TargetRemoveButtonClickListener(final ActivityFeedItem activityFeedItem, ButtonProgressBarView progressButton)
		{
			this.mActivityFeedItem = activityFeedItem;
			this.mProgressButton = progressButton;
		}

		@Override
		public void onClick(View v)
		{
			mProgressButton.showProgress();
			handleRemoveTargetItem(mActivityFeedItem);
		}
	}

	// Shows progress on the given button, then adds the target item.
	class TargetAddButtonClickListener implements OnClickListener
	{
		private ActivityFeedItem mActivityFeedItem;
		private ButtonProgressBarView mProgressButton;

		public TargetAddButtonClickListener(final ActivityFeedItem activityFeedItem, ButtonProgressBarView progressButton)
		{
			this.mActivityFeedItem = activityFeedItem;
			this.mProgressButton = progressButton;
		}

		@Override
		public void onClick(View v)
		{
			mProgressButton.showProgress();
			handleAddTargetItem(mActivityFeedItem);
		}
	}
	
	/**
	 * Hook for the per-target icon state; here it asks the cache whether the activity counts as a
	 * favorite.
	 */
	protected boolean targetButtonEnabled(ActivityFeedItem activity) {
		return UserContextCacheImpl.getInstance().isFavorite(activity);
	}
	
	/**
	 * Enqueues a BookMarkerJob for the target id in the background and records a metric;
	 * handleRemoveTargetItem enqueues the same job type and differs only in the metric's on/off
	 * flag.
	 */
	protected void handleAddTargetItem(ActivityFeedItem activityFeedItem) {
		String itemId = activityFeedItem.getTarget().getId();
		mApiJobManager.addJobInBackground(new BookMarkerJob(itemId));
		trackBookmarkAction(itemId, true);

	}
	
	protected void handleRemoveTargetItem(ActivityFeedItem activityFeedItem) {
		String itemId = activityFeedItem.getTarget().getId();
		mApiJobManager.addJobInBackground(new BookMarkerJob(itemId));
		trackBookmarkAction(itemId, false);
	}

	private void trackBookmarkAction(String itemId, Boolean isAdding)
	{
		// Records an action metric for the bookmark button in the status-update view: isAdding
		// true gives ToggledTo "on", false gives "off". isAdding is a boxed Boolean, so a null
		// would throw on unboxing.
		MetricBuilder.create()
				.setMetricType("action")
				.setIdentifier("bookmarkButton")
				.addMetadata("View", "statusUpdate")
				.addMetadata("ItemId", itemId)
				.addMetadata("Type", "item")
				.addMetadata("ToggledTo", isAdding ? "on" : "off")
				.track();
	}

	interface FavoriteCompleteCallback
	{
		public void onSuccess(Item item);
	}


}
