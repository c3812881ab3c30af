/*
 * List adapter that shows the check-in as row 0 and the comments as rows 1 to n, so every comment
 * index is the row position minus one. Two view types keep a recycled header from being bound as a
 * comment, and the reverse. A comment row joins the author's name as a link span, the comment text
 * with one span added for each metadata tag in turn, and the creation time when there is one.
 */
package me.welretor.ui;

import android.content.Context;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import me.welretor.R;
import me.welretor.model.CheckinComment;
import me.welretor.model.activityfeed.ActivityFeedItem;
import me.welretor.model.activityfeed.MetadataTag;
import me.welretor.ui.util.UIUtils;
import me.welretor.util.DateUtils;
import me.welretor.util.MetadataTagHelper;
import me.welretor.util.SpannableUtils;
import me.welretor.views.CircularPersonView;
import me.welretor.views.activityfeed.CheckinInfoHeaderView;

/**
 * The check-in screen's list: first the check-in itself (who, where, note, photo, likes), then each comment with
 * its author, text (mentions and hashtags as links) and time. {@link #getItem(int)} gives the comment of a row
 * (none for the check-in row).
 */
public class CheckinDetailsAdapter extends BaseAdapter {

    private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_COMMENT = 1;

    private final Context mContext;
    private final ActivityFeedItem mActivityFeedItem;
    private final String mViewTrackerConstant;
    private final List<CheckinComment> mComments;
    private final int mLinkColor;

    public CheckinDetailsAdapter(Context context, ActivityFeedItem activityFeedItem, String viewTrackerConstant) {
        mContext = context;
        mActivityFeedItem = activityFeedItem;
        mViewTrackerConstant = viewTrackerConstant;
        // A null comment list becomes empty, so the count is 1 and only the check-in row is shown.
        mComments = activityFeedItem.getComments() != null ? activityFeedItem.getComments() : new ArrayList<CheckinComment>();
        mLinkColor = UIUtils.getPrimaryColor(context);
    }

    @Override
    public int getCount() {
        // One extra row for the check-in: 3 comments give 4 rows.
        return 1 + mComments.size();
    }

    @Override
    public CheckinComment getItem(int position) {
        // Position 2 maps to comment index 1; the check-in row has no comment and gives null.
        return position == 0 ? null : mComments.get(position - 1);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Must agree with the values getItemViewType returns (0 and 1), so that ListView hands
        // back only a view of the same type as convertView.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? VIEW_TYPE_HEADER : VIEW_TYPE_COMMENT;
    }

    @Override
    public boolean isEnabled(int position) {
        // The check-in row cannot be clicked or selected; comment rows can.
        return position > 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (position == 0) {
            // The instanceof check guards the cast; any other view is replaced by a new header.
            CheckinInfoHeaderView header = convertView instanceof CheckinInfoHeaderView
                    ? (CheckinInfoHeaderView) convertView : new CheckinInfoHeaderView(mContext, null);
            header.setInfo(mActivityFeedItem, true, mViewTrackerConstant);
            return header;
        }
        // Thanks to the view types, a non-null convertView here is a comment row inflated from
        // this same layout.
        View view = convertView != null ? convertView
                : LayoutInflater.from(mContext).inflate(R.layout.checkin_comment_list_item, parent, false);
        bindComment(view, getItem(position));
        return view;
    }

    private void bindComment(View view, CheckinComment comment) {
        CircularPersonView userImage = (CircularPersonView) view.findViewById(R.id.checkin_comment_list_item_user_image);
        TextView textView = (TextView) view.findViewById(R.id.checkin_comment_list_item_text);
        TextView timeView = (TextView) view.findViewById(R.id.checkin_comment_list_item_time);

        userImage.setUserData(comment.getUser(), CircularPersonView.TYPE_ATTENDEE, mViewTrackerConstant);

        // With no user the name is empty, and the text starts with the separating space.
        CharSequence userName = comment.getUser() != null
                ? SpannableUtils.createSpannableUsernameString(mContext, comment.getUser().createFullUserNameString(),
                comment.getUser().getId(), mActivityFeedItem.getActivityId(), mLinkColor)
                : "";
        SpannableString commentText = new SpannableString(comment.getComments() != null ? comment.getComments() : "");
        if (comment.getMetadataTags() != null) {
            for (MetadataTag metadataTag : comment.getMetadataTags()) {
                // Each tag wraps the result of the previous one, so the spans of all tags build up
                // on the same text.
                commentText = new MetadataTagHelper(metadataTag).createMetadataTagSpannableString(mContext, commentText, mLinkColor);
            }
        }
        textView.setText(TextUtils.concat(userName, " ", commentText));
        // setMovementMethod makes the TextView focusable and clickable so that link spans can be
        // tapped; the three calls after it turn that off again so that taps outside the links
        // still reach the list row.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setFocusable(false);
        textView.setClickable(false);
        textView.setLongClickable(false);

        // A comment without a creation time has its time view hidden, so a recycled row keeps no
        // stale time.
        if (comment.getCreated() != null) {
            timeView.setVisibility(View.VISIBLE);
            timeView.setText(DateUtils.getDisplayTimeForActivityFeed(comment.getCreated()));
        } else {
            timeView.setVisibility(View.GONE);
        }
    }
}
