/*
 * Lists a check-in's comments as rows of linked author name followed by the comment text. When
 * collapsed and longer than three, it shows the first comment, a tappable line with the hidden
 * count, then the last two comments; tapping that line opens the full comments screen.
 */
package me.welretor.views.activityfeed;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import me.welretor.R;
import me.welretor.model.CheckinComment;
import me.welretor.model.activityfeed.ActivityFeedItem;
import me.welretor.model.activityfeed.MetadataTag;
import me.welretor.ui.phone.CheckinCommentsFragmentActivity;
import me.welretor.ui.util.UIUtils;
import me.welretor.util.MetadataTagHelper;
import me.welretor.util.SpannableUtils;

public class CheckinCommentList extends LinearLayout {

	private static final int MORE_COMMENTS_INDEX = 1;
	private static final int COMMENT_LIMIT = 3;
	private Context mContext;
	private ViewGroup mCommentsList;
	protected int mLinkTextColor;

	public CheckinCommentList(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
		mLinkTextColor = UIUtils.getPrimaryColor(mContext);
		setOrientation(LinearLayout.HORIZONTAL);
		LayoutInflater layoutInflater = LayoutInflater.from(context);
		layoutInflater.inflate(R.layout.checkin_comment_list, this, true);
		mCommentsList = (ViewGroup) findViewById(R.id.checkin_comments);
	}

	public void setInfo(List<CheckinComment> checkinCommentList, final ActivityFeedItem activity, boolean isExpanded) {
		// Clearing first lets the same view be rebound without stacking rows from an earlier call;
		// the list must not be null.
		mCommentsList.removeAllViews();
		if (isExpanded || checkinCommentList.size() <= COMMENT_LIMIT) {
			addComments(checkinCommentList, activity);
		} else {
			// With MORE_COMMENTS_INDEX at 1, the top part is the first comment and the bottom part
			// the last two, so three show and size minus three are hidden: for 5 comments indexes
			// 0, 3 and 4 show and the count is 2; for 4, indexes 0, 2 and 3 show with the singular
			// text.
			final List<CheckinComment> topComments = checkinCommentList.subList(0, MORE_COMMENTS_INDEX);
			final List<CheckinComment> bottomComments = checkinCommentList.subList(checkinCommentList.size() - MORE_COMMENTS_INDEX - 1, checkinCommentList.size());
			addComments(topComments, activity);

			int diff = checkinCommentList.size() - COMMENT_LIMIT;
			final TextView additionalCount = (TextView) LayoutInflater.from(mContext).inflate(R.layout.checkin_comment_additional, null);
			String text;
			if (diff == 1) {
				text = mContext.getString(R.string.more_comments_singular);
			} else {
				text = mContext.getString(R.string.more_comments_plural, diff);
			}
			additionalCount.setText(text);
			additionalCount.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
			mCommentsList.addView(additionalCount);
			additionalCount.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = CheckinCommentsFragmentActivity.createIntent(mContext, activity, activity.getActivityId(), activity.getActivityGroupId(), false, false, true);
					mContext.startActivity(intent);
				}
			});
			addComments(bottomComments, activity);
		}
	}

	private void addComments(List<CheckinComment> checkinCommentList, ActivityFeedItem activity) {
		for (CheckinComment comment : checkinCommentList) {
			mCommentsList.addView(setInfo(comment, activity.getId()));
		}
	}

	/**
	 * Each tag helper takes the string returned by the previous one, so the spans of every tag
	 * build up on one SpannableString; a null tag list leaves the plain comment text.
	 */
	private ViewGroup setInfo(CheckinComment userComment, String activityId) {
		final ViewGroup commentLayout = (ViewGroup) LayoutInflater.from(mContext).inflate(R.layout.checkin_comment_inline, null);
		final Spannable sourceUserName = SpannableUtils.createSpannableUsernameString(mContext, userComment.getUser().createFullUserNameString(), userComment.getUser().getId(), activityId, mLinkTextColor);
		SpannableString commentSpannableString = new SpannableString(userComment.getComments());
		int primaryColor = UIUtils.getPrimaryColor(mContext);
		if (userComment.getMetadataTags() != null) {
			for (MetadataTag metadataTag : userComment.getMetadataTags()) {
				final MetadataTagHelper metadataTagHelper = new MetadataTagHelper(metadataTag);
				commentSpannableString = metadataTagHelper.createMetadataTagSpannableString(mContext, commentSpannableString, primaryColor);
			}
		}

		TextView text = ((TextView) commentLayout.findViewById(R.id.checkin_comment));
		// A plain space separates name and comment, and LinkMovementMethod lets the name and tag
		// spans take taps.
		text.setText(TextUtils.concat(sourceUserName, " ", commentSpannableString));
		text.setMovementMethod(LinkMovementMethod.getInstance());
		return commentLayout;
	}
}
