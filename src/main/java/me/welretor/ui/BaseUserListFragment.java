/*
 * Binds attendee rows from a cursor, rebuilding a User for each row bound: the photo, the name, a
 * "title, company" line that is hidden when blank, and a follow button on every row but the
 * signed-in user's own. A tap on the follow button queues a FollowerJob, flips the button at once
 * from the cached following state and records a metric, without waiting for the job. A tap on a
 * row reads the user id column of the cursor at that position and opens that user's profile. Rows
 * are grouped by the last name column, but section headers are turned off.
 */
package me.welretor.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.TextView;

import javax.inject.Inject;

import me.welretor.R;
import me.welretor.WelreTorApplication;
import me.welretor.StateManager;
import me.welretor.analytics.MetricBuilder;
import me.welretor.cache.UserContextCacheImpl;
import me.welretor.job.ApiJobManager;
import me.welretor.job.FollowerJob;
import me.welretor.model.User;
import me.welretor.ui.itemlists.AbstractListView;
import me.welretor.ui.itemlists.UtilCursor;
import me.welretor.ui.phone.ProfileDisplayFragmentActivity;
import me.welretor.views.CircularPersonView;

import org.apache.commons.lang3.StringUtils;

/**
 * A list of attendees read with {@link UtilCursor.IUserDetailsQuery}: each row shows the photo, the name, the
 * title at the company and a follow button (not on the signed-in user's own row); a tap opens the profile.
 */
public abstract class BaseUserListFragment extends AbstractListView {

    /**
     * Set by the injection in onAttach; the follow click listener uses it, so it is null until the
     * fragment has been attached.
     */
    @Inject
    ApiJobManager mApiJobManager;

    @Override
    public void onAttach(android.app.Activity activity) {
        super.onAttach(activity);
        // Runs after super.onAttach and fills mApiJobManager before any row can be bound and
        // tapped.
        WelreTorApplication.getInstance().inject(this);
    }

    @Override
    protected View newViewImpl(Context context, Cursor cursor, ViewGroup parent) {
        return getActivity().getLayoutInflater().inflate(R.layout.user_list_item, parent, false);
    }

    @Override
    protected void getViewImpl(View view, Context context, Cursor cursor) {
        // Views are recycled, so the user is rebuilt from the cursor's current row on every bind
        // instead of being kept with the view.
        final User user = User.createUserFromCursor(cursor);

        CircularPersonView userImg = (CircularPersonView) view.findViewById(R.id.user_list_item_profile_image);
        TextView userName = (TextView) view.findViewById(R.id.user_list_item_text);
        TextView userDescription = (TextView) view.findViewById(R.id.user_list_item_description);
        final ImageButton followButton = (ImageButton) view.findViewById(R.id.user_list_item_follow_button);

        userImg.setUserData(user, 1, getViewTrackerConstant());
        userName.setText(user.getName());

        String description = createDescription(user);
        // isBlank is true for null, empty and whitespace-only text, so a user with neither title
        // nor company gets no empty description line.
        if (StringUtils.isBlank(description)) {
            userDescription.setVisibility(View.GONE);
        } else {
            userDescription.setVisibility(View.VISIBLE);
            userDescription.setText(description);
        }

        // StringUtils.equals accepts nulls, so a null user id matches a null signed-in id as well
        // and the button is hidden in that case too.
        if (StringUtils.equals(user.getUserId(), StateManager.getUserId(context))) {
            followButton.setVisibility(View.GONE);
        } else {
            followButton.setVisibility(View.VISIBLE);
            // The button's starting look comes from the cache, not from the cursor.
            updateFollowButton(followButton, UserContextCacheImpl.getInstance().isFollowing(user.getUserId()));
            followButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The new state is the opposite of what the cache holds at tap time. Example:
                    // the cache says false, so following is true, the button shows ic_following
                    // and is selected, and the metric records "on".
                    boolean following = !UserContextCacheImpl.getInstance().isFollowing(user.getUserId());
                    mApiJobManager.addJobInBackground(new FollowerJob(user.getUserId()));
                    updateFollowButton(followButton, following);
                    MetricBuilder.create()
                            .setMetricType("action")
                            .setIdentifier("followButton")
                            .addMetadata("View", getViewTrackerConstant())
                            .addMetadata("UserId", user.getUserId())
                            .addMetadata("ToggledTo", following ? "on" : "off")
                            .track();
                }
            });
        }
    }

    @Override
    protected void onItemSelection(AbsListView listView, View v, int position, long id) {
        // The adapter's item at a position is the cursor moved to that row, so the user id column
        // belongs to the tapped user.
        Cursor cursor = (Cursor) getAbstractAdapter().getItem(position);
        String userId = cursor.getString(UtilCursor.IUserDetailsQuery.USER_ID);
        Intent intent = ProfileDisplayFragmentActivity.createProfileActivityIntent(userId, getActivity());
        startActivity(intent);
    }

    @Override
    protected int getGroupColumn() {
        // Rows are grouped by last name, but isSectionEnabled returns false, so no section headers
        // are shown.
        return UtilCursor.IUserDetailsQuery.LAST_NAME;
    }

    @Override
    protected int getHeaderLayout() {
        return R.layout.list_section_separator;
    }

    @Override
    public boolean isSectionEnabled() {
        return false;
    }

    /**
     * @return "title, company" of the user, or what of it is known
     */
    protected static String createDescription(User user) {
        // Both parts present: title "T" and company "C" give "T, C". Otherwise the title is
        // returned if it is not blank, else the company, which may itself be blank or null; the
        // caller hides the line in that case.
        if (StringUtils.isNotBlank(user.getTitle()) && StringUtils.isNotBlank(user.getCompany())) {
            return user.getTitle() + ", " + user.getCompany();
        }
        return StringUtils.isNotBlank(user.getTitle()) ? user.getTitle() : user.getCompany();
    }

    private static void updateFollowButton(ImageButton followButton, boolean following) {
        // The image and the selected state are set together so that both always show the same
        // following state.
        followButton.setImageResource(following ? R.drawable.ic_following : R.drawable.ic_follow);
        followButton.setSelected(following);
    }
}
