/*
 * Fills a check-in header from one activity-feed item: the author's name with an "at target"
 * subtitle, an optional note, the first attached image, a timestamp, the likes row and the
 * author's avatar. The note block shows only when there is no image, so the two never appear
 * together. Each divider's visibility depends on which of note, comments and likes are present,
 * and the likes check runs last so it can hide the note divider again. Tapping the note opens the
 * comments screen, and tapping the image opens a full-screen gallery.
 */
package me.welretor.views.activityfeed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.List;

import me.welretor.R;
import me.welretor.image.Utils;
import me.welretor.model.Image;
import me.welretor.model.LikeCheckIn;
import me.welretor.model.User;
import me.welretor.model.activityfeed.ActivityFeedItem;
import me.welretor.ui.image.GalleryImageFragmentActivity;
import me.welretor.ui.phone.CheckinCommentsFragmentActivity;
import me.welretor.ui.util.UIUtils;
import me.welretor.util.DateUtils;
import me.welretor.util.MetadataTagListHelper;
import me.welretor.util.SpannableUtils;
import me.welretor.views.CircularPersonView;

public class CheckinInfoHeaderView extends LinearLayout {

	private CircularPersonView mUserImage;
	private ImageView mImage;
	private String mViewTrackerConstant;
	private Context mContext;
	private TextView mActivityItemSubtitleView;
	private TextView mActivityItemTitleTextView;
	protected int mLinkTextColor;
	private CheckinLikeList mLikeList;
	private TextView mDateText;
	private User mUser;
	private ActivityFeedItem mActivityFeedItem;
	private TextView mUserNoteTextView;
	private View mUserNoteTextViewDivider;
	private View mCheckinNotesDivider;

	public CheckinInfoHeaderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
		mLinkTextColor = UIUtils.getPrimaryColor(mContext);
		setOrientation(LinearLayout.HORIZONTAL);
		LayoutInflater layoutInflater = LayoutInflater.from(context);
		layoutInflater.inflate(R.layout.checkin_info_header, this, true);

		mActivityItemTitleTextView = (TextView) findViewById(R.id.activity_info_user_name_txt);
		mActivityItemSubtitleView = (TextView) findViewById(R.id.activity_info_subtitle);
		mUserNoteTextView = (TextView) findViewById(R.id.activity_info_userNote);
		mUserNoteTextViewDivider = findViewById(R.id.activity_info_usernote_divider);
		mUserImage = (CircularPersonView) findViewById(R.id.activity_info_userImg);
		mImage = (ImageView) findViewById(R.id.activity_info_image);
		mDateText = (TextView) findViewById(R.id.activity_info_timestamp);
		mLikeList = (CheckinLikeList) findViewById(R.id.checkin_like_list);
		mCheckinNotesDivider = findViewById(R.id.checkin_notes_divider);
	}

	public void setInfo(ActivityFeedItem activity, boolean isExpanded, String viewTrackerConstant) {
		this.mActivityFeedItem = activity;
		this.mUser = activity.getSource();
		this.mViewTrackerConstant = viewTrackerConstant;
		setactivityItemTitle(activity, mActivityItemTitleTextView, mActivityItemSubtitleView);
		final String userNote = activity.getNotes();
		// A non-null but empty note still shows the note block.
		if ((activity.getImages() == null || activity.getImages().isEmpty()) && userNote != null) {
			mCheckinNotesDivider.setVisibility(View.VISIBLE);
			mUserNoteTextView.setVisibility(View.VISIBLE);
			// Since && binds tighter than ||, this reads as non-empty comments or non-empty likes:
			// the divider appears only when something follows the note.
			if ((activity.getComments() != null && !activity.getComments().isEmpty()) ||
					activity.getLikes() != null && !activity.getLikes().isEmpty()) {
				mUserNoteTextViewDivider.setVisibility(View.VISIBLE);
			} else {
				mUserNoteTextViewDivider.setVisibility(View.GONE);
			}
			SpannableString commentSpannableString = new SpannableString(userNote);
			if (activity.getMetadataTags() != null) {
				final MetadataTagListHelper metadataTagHelper = new MetadataTagListHelper(activity.getMetadataTags());
				commentSpannableString = metadataTagHelper.createMetadataTagListSpannableString(mContext, commentSpannableString, UIUtils.getPrimaryColor(mContext));
			}
			mUserNoteTextView.setText(commentSpannableString);
			mUserNoteTextView.setMovementMethod(LinkMovementMethod.getInstance());
			mUserNoteTextView.setLinkTextColor(mLinkTextColor);
			mUserNoteTextView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Reads the field at tap time, so after a rebind it opens the newest item.
					mContext.startActivity(CheckinCommentsFragmentActivity.createIntent(mContext, mActivityFeedItem, mActivityFeedItem.getActivityId(), mActivityFeedItem.getActivityGroupId(), false));
				}
			});
		} else {
			mCheckinNotesDivider.setVisibility(View.GONE);
			mUserNoteTextView.setVisibility(View.GONE);
			mUserNoteTextViewDivider.setVisibility(View.GONE);
		}

		List<Image> listImage = activity.getImages();
		if (listImage != null && !listImage.isEmpty()) {
			mImage.setVisibility(View.VISIBLE);
			// Only the first image is shown. The full-scale URL is written back into the Image
			// object, so the item passed to the gallery and any later reader of that image see the
			// formatted URL.
			Image image = listImage.get(0);
			final String imageUrl = Utils.formatFullScaleImageSizeUrl(image.getUrl(), mContext);
			image.setUrl(imageUrl);
			mImage.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = GalleryImageFragmentActivity.createIntent(
							getContext(),
							imageUrl,
							mActivityFeedItem);
					// The context must be an Activity for the transition cast below.
					getContext().startActivity(intent);
					((Activity) getContext()).overridePendingTransition(
							R.anim.fast_fade_in, R.anim.fast_fade_out);

				}
			});
			// fit waits for the view to be measured and resizes the image to it, and centerInside
			// keeps its aspect ratio inside those bounds.
			Picasso.with(mContext).load(imageUrl).fit().centerInside().into(mImage);
		} else {
			mImage.setVisibility(View.GONE);
		}

		mDateText.setText(DateUtils.getDisplayTimeForActivityFeed(activity.getCreated()));
		final List<LikeCheckIn> likes = activity.getLikes();
		if (likes != null && !likes.isEmpty()) {
			mLikeList.setVisibility(View.VISIBLE);
			mLikeList.setInfo(activity, activity.getActivityId());
		} else {
			mLikeList.setVisibility(View.GONE);
			// With no likes and expanded, the note divider is hidden even if comments made it
			// visible above, and the image is given full width, wrapped height and zero margins in
			// place of its layout params.
			if (isExpanded) {
				mUserNoteTextViewDivider.setVisibility(View.GONE);
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				layoutParams.setMargins(0,0,0,0);
				mImage.setLayoutParams(layoutParams);
			}
		}

		mUserImage.setUserData(mUser, 1, mViewTrackerConstant);
	}

	/**
	 * The title links the source's full name using the item's getId(); the subtitle is built from
	 * R.string.activity_feed_at_item and the target, and is hidden when there is no target.
	 */
	private void setactivityItemTitle(ActivityFeedItem activity, TextView usernameTextView, TextView subtitleTextView) {
		/**
		 * sourceText will get the source user's name in black
		 */
		SpannableString sourceText = SpannableUtils.createSpannableUsernameString(mContext, activity.getSource().createFullUserNameString(), activity.getSource().getId(), activity.getId(), Color.BLACK);
		usernameTextView.setText(sourceText);
		usernameTextView.setMovementMethod(LinkMovementMethod.getInstance());
		if (activity.getTarget() != null) {
			final SpannableString linkedSubtitle = SpannableUtils.createActivityFeedSpan(mContext, activity, R.string.activity_feed_at_item, activity.getTarget());
			subtitleTextView.setText(linkedSubtitle);
			subtitleTextView.setVisibility(View.VISIBLE);
			subtitleTextView.setMovementMethod(LinkMovementMethod.getInstance());
		} else {
			subtitleTextView.setVisibility(View.GONE);
		}
	}
}
