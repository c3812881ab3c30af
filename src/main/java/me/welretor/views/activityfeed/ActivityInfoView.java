/*
 * Renders one activity-feed group as a card whose title reads as a sentence (source name, verb,
 * target name, period) with tappable name spans, plus a circular thumbnail. setInfo picks one of
 * three render methods from the group's type, and each of them reads the group's first activity,
 * so for target groups the list is ordered first to decide which activity heads the card. The
 * constructor inflates the layout and caches the views and colors the render methods share.
 * updateActivity writes an item back to the activity table on a background task, then tells
 * listeners the group changed.
 */
package me.welretor.views.activityfeed;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import de.greenrobot.event.EventBus;

import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.db.tables.ActivityGroupTable;
import me.welretor.db.tables.ActivityTable;
import me.welretor.model.User;
import me.welretor.model.activityfeed.ActivityFeedGroup;
import me.welretor.model.activityfeed.ActivityFeedItem;
import me.welretor.model.activityfeed.ActivityTarget;
import me.welretor.ui.util.UIUtils;
import me.welretor.util.SpannableUtils;
import me.welretor.views.CircularPersonView;

public class ActivityInfoView extends LinearLayout implements ActivityInfoClickListener {

	protected static final String TARGET_TYPE_USER = "user";
	protected static final String TARGET_TYPE_ITEM = "item";

	protected static final int INLINE_TARGET_LAYOUT_LIMIT = 2;

	protected boolean mExpanded = false;

	protected Context mContext;
	protected LayoutInflater layoutInflater;

	protected CircularPersonView mThumbnailImage;
	protected TextView mActivityItemTitleTextView;
	protected int mLinkTextColor, mPrimaryColor, mPressedColor, mButtonBackgroundColor;
	protected int mOneDpInPx;
	protected User mSourceUser;
	protected String mViewTrackerConstant;

	/**
	 * The context must be an Activity, since it is cast to one to get the inflater; any other
	 * context fails here with ClassCastException.
	 */
	public ActivityInfoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		layoutInflater = ((Activity) getContext()).getLayoutInflater();
		layoutInflater.inflate(getLayoutResourceId(), this, true);
		mLinkTextColor = UIUtils.getPrimaryColor(mContext);

		mActivityItemTitleTextView = (TextView) findViewById(R.id.activity_info_user_name_Txt);
		mThumbnailImage = (CircularPersonView) findViewById(R.id.activity_info_userImg);

		mPrimaryColor = UIUtils.getCustomColor(StateManager.getPrimaryColor(mContext), R.color.action_bar_background, mContext);
		mPressedColor = mContext.getResources().getColor(R.color.v3_kitkat_pressed_color);
		mButtonBackgroundColor = mContext.getResources().getColor(R.color.light_grey_background);

		// One dp converted to pixels for this screen and truncated by the int cast: a density of
		// 2.0 gives 2, and 1.5 gives 1.
		mOneDpInPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, mContext.getResources().getDisplayMetrics());

		setBackgroundDrawable(getResources().getDrawable(R.drawable.card_background));
	}

	public ActivityInfoView(Context context) {
		this(context, null);
	}

	public void setInfo(ActivityFeedGroup activityGroup, boolean isExpanded, String viewTrackerConstant) {
		mExpanded = isExpanded;
		setInfo(activityGroup, viewTrackerConstant);
	}

	public void setInfo(ActivityFeedGroup activityGroup, String viewTrackerConstant) {
		mViewTrackerConstant = viewTrackerConstant;

		// The group must hold at least one activity, or get(0) throws IndexOutOfBoundsException;
		// this item is used only by the NONE branch, because the group renderers fetch it
		// themselves.
		final ActivityFeedItem activity = activityGroup.getActivities().get(0);

		// A type not handled here renders nothing and leaves the previous call's title and
		// thumbnail in place; a null type throws NullPointerException from the switch.
		switch (activityGroup.getType()) {
		case NONE:
			renderSingleItem(activity);
			break;
		case SOURCE:
			renderSourceGroup(activityGroup);
			break;
		case TARGET:
			// Sorting must come before rendering because renderTargetGroup shows only the first
			// activity, so the order decides which activity the card shows; the isFeedSorted check
			// avoids reordering on every rebind.
			if (!activityGroup.isFeedSorted())
				activityGroup.prioritizeFeedList();

			renderTargetGroup(activityGroup);
			break;
		}
	}

	@Override
	public void onActivityItemClicked(ActivityFeedGroup activity) {
	}

	/**
	 * Shows the source user in the thumbnail with the tracker constant that setInfo stored just
	 * before calling here.
	 */
	protected void renderSingleItem(ActivityFeedItem activity) {
		/**
		 * sourceText will get the source user's name in the link color
		 */
		SpannableString sourceText = SpannableUtils.createSpannableUsernameString(mContext, activity.getSource(), activity.getActivityId(), mLinkTextColor);

		/**
		 * actionText will get the verb, kept black by a ForegroundColorSpan
		 */
		SpannableString actionText = new SpannableString(" " + activity.getVerb() + " ");
		actionText.setSpan(new ForegroundColorSpan(Color.BLACK), 0, actionText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		/**
		 * targetText will get the target's name in the link color,
		 * as an item link or a user link
		 */
		SpannableString targetText = null;
		final ActivityTarget target = activity.getTarget();
		// The data type is compared with "item" ignoring case, so "ITEM" gives an item link and
		// every other value, "user" included, gives a user link; a null target or data type throws
		// NullPointerException. The item link takes the id as a string, hence the + "".
		if (target.getDataType().equalsIgnoreCase(TARGET_TYPE_ITEM)) {
			targetText = SpannableUtils.createSpannableItemString(mContext, target.getName(), target.getId() + "", activity.getActivityId(), mLinkTextColor);
		} else {
			targetText = SpannableUtils.createSpannableUsernameString(mContext, target.getName(), target.getId(), activity.getActivityId(), mLinkTextColor);
		}

		/**
		 * periodSpan will get "." to complete sentence in black
		 */
		SpannableString periodSpan = SpannableUtils.createBlackSpannableString(".");

		// concat keeps each part's spans, and any clickable spans from SpannableUtils respond to
		// taps only once LinkMovementMethod is set.
		mActivityItemTitleTextView.setText(TextUtils.concat(sourceText, actionText, targetText, periodSpan));
		mActivityItemTitleTextView.setMovementMethod(LinkMovementMethod.getInstance());

		mThumbnailImage.setUserData(activity.getSource(), 1, mViewTrackerConstant);
	}

	/**
	 * Same output as renderSingleItem for the group's first activity; no other activity in the
	 * group appears.
	 */
	protected void renderSourceGroup(ActivityFeedGroup activityGroup) {
		ActivityFeedItem activity = activityGroup.getActivities().get(0);

		/**
		 * sourceText will get the source user's name in the link color
		 */
		SpannableString sourceText = SpannableUtils.createSpannableUsernameString(mContext, activity.getSource(), activity.getActivityId(), mLinkTextColor);

		/**
		 * actionText will get the verb, kept black by a ForegroundColorSpan
		 */
		SpannableString actionText = new SpannableString(" " + activity.getVerb() + " ");
		actionText.setSpan(new ForegroundColorSpan(Color.BLACK), 0, actionText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		/**
		 * targetText will get the target's name in the link color,
		 * as an item link or a user link
		 */
		SpannableString targetText = null;
		final ActivityTarget target = activity.getTarget();
		if (target.getDataType().equalsIgnoreCase(TARGET_TYPE_ITEM)) {
			targetText = SpannableUtils.createSpannableItemString(mContext, target.getName(), target.getId() + "", activity.getActivityId(), mLinkTextColor);
		} else {
			targetText = SpannableUtils.createSpannableUsernameString(mContext, target.getName(), target.getId(), activity.getActivityId(), mLinkTextColor);
		}

		/**
		 * periodSpan will get "." to complete sentence in black
		 */
		SpannableString periodSpan = SpannableUtils.createBlackSpannableString(".");

		mActivityItemTitleTextView.setText(TextUtils.concat(sourceText, actionText, targetText, periodSpan));
		mActivityItemTitleTextView.setMovementMethod(LinkMovementMethod.getInstance());
		mThumbnailImage.setUserData(activity.getSource(), 1, mViewTrackerConstant);
	}

	protected void renderTargetGroup(ActivityFeedGroup activityGroup) {
		ActivityFeedItem activity = activityGroup.getActivities().get(0);

		/**
		 * sourceText will get the source user's name in the link color
		 */
		SpannableString sourceText = SpannableUtils.createSpannableUsernameString(mContext, activity.getSource(), activity.getActivityId(), mLinkTextColor);

		/**
		 * actionText will get the verb, kept black by a ForegroundColorSpan
		 */
		SpannableString actionText = new SpannableString(" " + activity.getVerb() + " ");
		actionText.setSpan(new ForegroundColorSpan(Color.BLACK), 0, actionText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		/**
		 * targetText will get the target's name in the link color,
		 * as an item link or a user link
		 */
		SpannableString targetText = null;
		final ActivityTarget target = activity.getTarget();
		if (target.getDataType().equalsIgnoreCase(TARGET_TYPE_ITEM)) {
			targetText = SpannableUtils.createSpannableItemString(mContext, target.getName(), target.getId() + "", activity.getActivityId(), mLinkTextColor);
		} else {
			targetText = SpannableUtils.createSpannableUsernameString(mContext, target.getName(), target.getId(), activity.getActivityId(), mLinkTextColor);
		}

		/**
		 * periodSpan will get "." to complete sentence in black
		 */
		SpannableString periodSpan = SpannableUtils.createBlackSpannableString(".");

		mActivityItemTitleTextView.setText(TextUtils.concat(sourceText, actionText, targetText, periodSpan));
		mActivityItemTitleTextView.setMovementMethod(LinkMovementMethod.getInstance());

		/**
		 * The thumbnail shows the target, not the source user
		 */
		final User user = User.createUserForCircularPersonView(target.getId(), null, null, target.getImageUrl(), target.getName());
		mThumbnailImage.setUserData(user, 1, mViewTrackerConstant);
	}

	/**
	 * Runs from the constructor before a subclass's own fields are set, so an override must return
	 * a resource id without reading them.
	 */
	protected int getLayoutResourceId() {
		return R.layout.activity_info;
	}

	/**
	 * A new task per call is needed because an AsyncTask instance can execute only once; the write
	 * happens off the main thread and this returns before it ends.
	 */
	protected void updateActivity(ActivityFeedItem activity) {
		new ContentProviderTask().execute(activity);
	}

	private class ContentProviderTask extends AsyncTask<ActivityFeedItem, Void, Void> {
		/**
		 * Gson set to keep null fields and name them in upper camel case; it is only handed to
		 * getContentValues.
		 */
		Gson gson = new GsonBuilder().serializeNulls().setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE).create();

		public ContentProviderTask() {
		}

		@Override
		protected Void doInBackground(ActivityFeedItem... params) {
			ActivityFeedItem activity = params[0];

			Uri uri = ActivityTable.CONTENT_URI;
			ContentValues cv = activity.getContentValues(gson);
			// Matching is by target id, so every activity row sharing this target receives the
			// same values, not only this activity's row.
			String where = "target_id=?";
			String[] whereArgs = new String[] { String.valueOf(activity.getTarget().getId()) };

			mContext.getContentResolver().update(uri, cv, where, whereArgs);

			// Both signals follow the update so anything reloading on them reads the new values;
			// the notification goes to the group table URI.
			mContext.getContentResolver().notifyChange(ActivityGroupTable.CONTENT_URI, null);
			EventBus.getDefault().post(new ActivityGroupModifiedEvent(activity.getActivityGroupId()));

			return null;
		}
	}

	/**
	 * Goes through setGenericData, which gets no user object or tracker constant, unlike
	 * setUserData in the render methods.
	 */
	protected void loadThumbnailImage(ActivityFeedItem activity) {
		loadThumbnailImage(activity.getSource().getImageUrl());
	}

	protected void loadThumbnailImage(String imageURL) {
		mThumbnailImage.setGenericData(imageURL, "");
	}
}
