/*
 * Builds the tappable line naming who liked a check-in. When the cached state says the logged-in
 * user liked it, that user's like is moved to the front of the list. Below LIKE_LIMIT likes, each
 * liker becomes a name link, the logged-in user shown with the "you" string, with coloured commas
 * between. At LIKE_LIMIT or more, one count link opens a user list screen with every liker's id.
 * LinkMovementMethod is set so the spans receive taps.
 */
package me.welretor.views.activityfeed;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.cache.UserContextCacheImpl;
import me.welretor.model.LikeCheckIn;
import me.welretor.model.User;
import me.welretor.model.activityfeed.ActivityFeedItem;
import me.welretor.ui.phone.UsersFragmentActivity;
import me.welretor.ui.util.UIUtils;
import me.welretor.util.SpannableUtils;

public class CheckinLikeList extends LinearLayout {
    /**
     * With the strict comparison below, 9 likes are listed by name and 10 collapse into a count
     * link.
     */
    private static final int LIKE_LIMIT = 10;
    private TextView mUserList;
    protected User mLoggedInUser;
    protected int mLinkTextColor;
    private Context mContext;

    public CheckinLikeList(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        mLinkTextColor = UIUtils.getPrimaryColor(mContext);
        setOrientation(LinearLayout.HORIZONTAL);
        LayoutInflater.from(context).inflate(R.layout.checkin_like_list, this, true);
        mUserList = (TextView) findViewById(R.id.checkin_like_list_users);
        mLoggedInUser = StateManager.getUser(mContext);
    }

    public void setInfo(final ActivityFeedItem activity, final String viewTrackerConstant) {

        // This is the activity's own list, so the reordering below changes it in place; a null
        // list fails at the size check.
        List<LikeCheckIn> likeList = activity.getLikes();
        CharSequence listText = "";

        if (UserContextCacheImpl.getInstance().isLiked(activity)) {
            // userIndex stays -1 when no like matches, and 0 means the user is already first, so
            // only a positive index moves; for example, [A, B, Me] gives index 2 and becomes [Me,
            // A, B].
            int userIndex = -1, i = 0;
            for (LikeCheckIn like : likeList) {
                if (like.getUser().getId().equals(mLoggedInUser.getId())) {
                    userIndex = i;
                    break;
                }
                i++;
            }

            if (userIndex > 0) {
                likeList.add(0, likeList.remove(userIndex));
            }
        }


        if (likeList.size() < LIKE_LIMIT)  //show users who liked
        {
            for (int i = 0; i < likeList.size(); i++) {
                LikeCheckIn like = likeList.get(i);
                Spannable userSpanText;
                if (like.getUser().getId().equals(mLoggedInUser.getId())) {
                    userSpanText = SpannableUtils.createSpannableUsernameString(mContext, mContext.getString(R.string.you), like.getUser().getId(), viewTrackerConstant, mLinkTextColor);
                } else {
                    userSpanText = SpannableUtils.createSpannableUsernameString(mContext, like.getUser().createFullUserNameString(), like.getUser().getId(), viewTrackerConstant, mLinkTextColor);
                }

                // Commas go only before the second and later names.
                if (i > 0) {
                    SpannableString comma = new SpannableString(", ");
                    comma.setSpan(new ForegroundColorSpan(mLinkTextColor), 0, comma.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    listText = TextUtils.concat(listText, comma, userSpanText);
                } else {
                    listText = TextUtils.concat(listText, userSpanText);
                }
            }
        } else {
            List<String> userIds = new ArrayList<String>();
            for (LikeCheckIn like : likeList) {
                userIds.add(like.getUser().getId());
            }
            listText = createUserListSpan(userIds, mLinkTextColor);
        }

        mUserList.setText(listText);
        mUserList.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private SpannableString createUserListSpan(final List<String> userIds, final int linkColor) {

        // The count string is formatted with the number of collected ids, one for each like.
        SpannableString userListSpan = new SpannableString(getContext().getString(R.string.num_users_like, userIds.size()));

        // The span draws in the given colour with the default typeface and opens the full user
        // list on tap.
        ClickableSpan userListClick = new ClickableSpan() {
            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(linkColor);
                ds.setTypeface(Typeface.DEFAULT);
            }

            @Override
            public void onClick(View widget) {
                // The list captured when the span was built is passed to the user list screen.
                Intent intent = UsersFragmentActivity.createUserListIntent(getContext(), userIds);
                getContext().startActivity(intent);
            }
        };

        userListSpan.setSpan(userListClick, 0, userListSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return userListSpan;
    }
}
