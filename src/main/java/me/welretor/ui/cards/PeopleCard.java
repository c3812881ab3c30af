/*
 * Renders a list card of users who either follow, or are followed by, a given user, and records
 * analytics for it. setup must be called first: it stores the card type and user id that the click
 * listeners and both tracking methods read later, sets the plural subtitle, and hands the list to
 * setData in the ListCardView parent. That parent then obtains each row through createRowView. Row
 * taps open that user's profile and the view-all link opens the connections screen; both report
 * through trackUserAction, whose identifier depends on the stored card type.
 */
package me.welretor.ui.cards;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.IntDef;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.ButterKnife;

import java.util.ArrayList;
import java.util.List;

import me.welretor.R;
import me.welretor.analytics.MetricBuilder;
import me.welretor.analytics.TrackerHelper;
import me.welretor.cache.UserContextCacheImpl;
import me.welretor.model.User;
import me.welretor.ui.ConnectionsTabFragment;
import me.welretor.ui.phone.ConnectionsFragmentActivity;
import me.welretor.ui.phone.ProfileDisplayFragmentActivity;
import me.welretor.views.CircularPersonView;

import org.apache.commons.lang3.StringUtils;

public class PeopleCard extends ListCardView<User> {

    // There are two types of People cards: people you follow (FOLLOWING_CARD) and people following you (FOLLOWERS_CARD)
    @IntDef({FOLLOWING_CARD, FOLLOWERS_CARD})
    public @interface PeopleCardType {}

    /**
     * Values allowed by PeopleCardType; the tracking switches in this class map any value other
     * than FOLLOWING_CARD to the follower identifiers.
     */
    public static final int FOLLOWING_CARD = 0;
    public static final int FOLLOWERS_CARD = 1;

    private @PeopleCardType int mPeopleCardType;
    private String mUserId;

    public PeopleCard(Context context) {
        this(context, null);
    }

    public PeopleCard(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PeopleCard(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Must run before the card is used, since clicks and tracking read the fields stored here. The
     * subtitle uses the list size, so an empty list gets the zero-quantity form of the people
     * plural, and data must not be null because size() is called on it.
     */
    public void setup(List<User> data, String viewTrackerConstant, @PeopleCardType int peopleCardType, String userId) {
        mPeopleCardType = peopleCardType;
        mUserId = userId;

        // "View all" opens the opposite connections tab
        switch (mPeopleCardType) {
            // The literal page ids 1 and 0 are passed as ConnectionsTabFragment tab ids; a card
            // type outside both cases sets no view-all listener here.
            case FOLLOWING_CARD:
                setViewAllOnClickListener(createConnectionOnClickListener(1));
                break;
            case FOLLOWERS_CARD:
                setViewAllOnClickListener(createConnectionOnClickListener(0));
                break;
        }

        mSubtitleMessage = getResources().getQuantityString(R.plurals.people, data.size(), data.size());

        setData(data, viewTrackerConstant);
    }


    @Override
    public View createRowView(final User user, final int pos) {
        View headerView = inflate(mContext, R.layout.user_list_item, null);

        CircularPersonView userImg = (CircularPersonView)ButterKnife.findById(headerView, R.id.user_list_item_profile_image);
        TextView userName = (TextView)ButterKnife.findById(headerView, R.id.user_list_item_text);
        TextView userDescription = (TextView)ButterKnife.findById(headerView, R.id.user_list_item_description);
        ImageButton followButton = (ImageButton)ButterKnife.findById(headerView, R.id.user_list_item_follow_button);

        // Rows hide the follow button and let the name wrap over any number of lines.
        followButton.setVisibility(View.GONE);
        userName.setMaxLines(Integer.MAX_VALUE);

        userImg.setUserData(user, 1, getViewTrackerConstant());

        userName.setText(user.getName());
        userDescription.setText(user.getCompany());

        // A null, empty or whitespace-only company hides the description line so it takes no
        // space; otherwise the line is set visible explicitly.
        if (StringUtils.isBlank(user.getCompany())) {
            userDescription.setVisibility(View.GONE);
        } else {
            userDescription.setVisibility(View.VISIBLE);
        }

        headerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent profileIntent = ProfileDisplayFragmentActivity.createProfileActivityIntent(user.getUserId(), getContext());
                getContext().startActivity(profileIntent);
                // Passing a non-null row index makes trackUserAction report this as an item
                // action.
                trackUserAction(user.getUserId(), pos);
            }
        });

        return headerView;
    }


    @Override
    public void trackCardImpression() {
        String identifier = null;

        switch(mPeopleCardType) {
            case FOLLOWING_CARD:
                identifier = "followingCard";
                break;
            default:
                identifier = "followerCard";
                break;
        }

        String usersMetadataKey = mPeopleCardType == FOLLOWING_CARD ? "Followings" : "Followers";

        List<TrackerHelper.TrackedUser> usersToTrack = new ArrayList<TrackerHelper.TrackedUser>();

        for (int i=0; i<mNumRows; i++) {
            User user = mData.get(i);

            boolean isFollowing = UserContextCacheImpl.getInstance().isFollowing(user.getUserId());

            usersToTrack.add(new TrackerHelper.TrackedUser(user.getUserId(), i, isFollowing, StringUtils.isNotBlank(user.getImageUrl())));
        }

        MetricBuilder.create()
            .setMetricType("impression")
            .setIdentifier(identifier)
            .addMetadata(usersMetadataKey, usersToTrack)
            .addMetadata("Count", mNumRows)
            .addMetadata("Total", mData.size())
            .track();
    }


    private View.OnClickListener createConnectionOnClickListener(final @ConnectionsTabFragment.IdConnectionsTabs int pageId) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mUserId goes through String.valueOf, so a null id is passed as the text null.
                mContext.startActivity(ConnectionsFragmentActivity.createConnectionsActivityIntent(String.valueOf(mUserId), mContext, pageId));
                // A null item id and null row index make trackUserAction report a viewAll action.
                trackUserAction(null, null);
            }

        };
    }

    /**
     * Picks the identifier from the card type, and sets Type to item when rowIndex is given or
     * viewAll when it is null; ItemId and Index are passed through as received, so both may be
     * null.
     */
    private void trackUserAction(String itemId, Integer rowIndex) {
        String identifier = null;

        switch(mPeopleCardType) {
            case FOLLOWING_CARD:
                identifier = "followingButton";
                break;
            default:
                identifier = "followerButton";
                break;
        }

        MetricBuilder.create()
            .setMetricType("action")
            .setIdentifier(identifier)
            .addMetadata("Type", rowIndex != null ? "item" : "viewAll")
            .addMetadata("ItemId", itemId)
            .addMetadata("Index", rowIndex != null ? rowIndex : null)
            .addMetadata("View", getViewTrackerConstant())
            .track();
    }
}
