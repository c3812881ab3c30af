/*
 * Shows the notifications stored in the notifications content provider as a list, most recently
 * updated first. A cursor loader is restarted each time the view is created, and its cursor is
 * swapped into an inner CursorAdapter that binds each row's text, avatar, optional post image,
 * relative time and click handling. A sticky EventBus subscription held between onStart and onStop
 * keeps an unread count, and that count decides whether the clear-all menu item is shown. The
 * notifications manager is fetched from the host activity in onResume, so the clear-all action and
 * row clicks rely on resume having run first. A view metric with row counts is sent once, on the
 * first finished load.
 */
package me.welretor.notifications;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import de.greenrobot.event.EventBus;

import java.util.Date;

import me.welretor.EventConfigManager;
import me.welretor.R;
import me.welretor.analytics.MetricBuilder;
import me.welretor.db.tables.NotificationsTable;
import me.welretor.events.NotificationCountUpdateEvent;
import me.welretor.model.Admin;
import me.welretor.model.User;
import me.welretor.ui.BaseFragment;
import me.welretor.ui.BaseNavigationDrawerFragmentActivity;
import me.welretor.ui.itemlists.UtilCursor;
import me.welretor.views.CircularPersonView;
import me.welretor.views.SquareImageView;

import org.apache.commons.lang3.StringUtils;

public class NotificationFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Argument key for the unread count passed to getInstance; the first finished load reads it
     * back to work out the cleared count it tracks.
     */
    public static final String UNREAD_COUNT = "unread_count";
    /**
     * Identifies this fragment's cursor loader in its LoaderManager; restartLoader and the loader
     * callbacks below are tied to this ID.
     */
    private static final int NOTIFICATION_LOADER_ID = 127;
    private static final String LIST_SCROLL_POSITION = "notification_list_scroll_position";

    private ListView notificationsView;
    private NotificationAdapter notificationsAdapter;
    /**
     * Unread count that controls the clear-all item. Count events update it, and clear-all sets it
     * to zero. It starts at zero, so the item stays hidden until a count arrives, normally the
     * sticky event delivered on registration.
     */
    private int mNotificationCount;
    /**
     * List position as the first visible index followed by its top offset in pixels, applied by
     * setSelectionFromTop in onResume.
     */
    private int[] mCurrentScrollPositionArray;
    private Context mContext;
    private NotificationsManager mNotificationsManager;
    /**
     * Makes sure the view metric is sent only on the first onLoadFinished of this instance and not
     * on later reloads of the same loader.
     */
    private boolean isTracked = false;

    /**
     * The count goes into the fragment arguments rather than a field, so the framework keeps it
     * when it recreates the fragment.
     */
    public static NotificationFragment getInstance(int unReadCount) {
        NotificationFragment notificationFragment = new NotificationFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(UNREAD_COUNT, unReadCount);
        notificationFragment.setArguments(bundle);
        return notificationFragment;
    }

    /**
     * EventMainThread called when there is an update to a notification.
     * @param countUpdate the event carrying the new notification count
     */
    public void onEventMainThread(NotificationCountUpdateEvent countUpdate) {
        // EventBus calls this on the main thread for each count event, including the last sticky
        // one at registration. The isAdded guard keeps getActivity from being used while the
        // fragment is detached.
        if (isAdded()) {
            mNotificationCount = countUpdate.getCount();

            // Rebuilding the menu makes onPrepareOptionsMenu check the clear-all item against the
            // new count.
            getActivity().invalidateOptionsMenu();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The loader, the adapter, Picasso and the notification intents all use this cached
        // context. It is valid here because onCreate runs after the fragment is attached.
        mContext = getActivity();

        // Show the menu upon instantiating the fragment.  Will invoke onCreateOptionsMenu()
        setHasOptionsMenu(true);

        // Only a recreated fragment has a saved position; on first creation the array stays null
        // and onResume skips the scroll restore.
        if (savedInstanceState != null) {
            mCurrentScrollPositionArray = savedInstanceState.getIntArray(LIST_SCROLL_POSITION);
        }

    }

    @Override
    public void onStart() {
        super.onStart();

        // register for events, also receiving the latest sticky event
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Unregister for events using the default instance
        EventBus.getDefault().unregister(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.notifications, container, false);
        notificationsView = (ListView) view.findViewById(R.id.notifications_list);

        // Init the adapter
        notificationsAdapter = new NotificationAdapter(mContext, null, 0);
        // The adapter starts without a cursor, so the list shows its empty view until
        // onLoadFinished swaps data in.
        notificationsView.setAdapter(notificationsAdapter);

        // Set the empty view of the list
        notificationsView.setEmptyView(view.findViewById(android.R.id.empty));

        // Sets all views inside the ListView such that they will be able to receive focus
        notificationsView.setItemsCanFocus(true);

        // The title is set again every time the view is created, because the action bar is shared
        // with the host activity.
        setFlockActionBarTitle(R.string.notifications);
        getFlockActionBar().setDisplayShowTitleEnabled(true);

        // Starts the data loading call
        getLoaderManager().restartLoader(NOTIFICATION_LOADER_ID, null, this);

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.notifications_menu, menu);

        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {

        MenuItem menuItem = menu.findItem(R.id.menu_clear_all);

        // The item is only hidden here, never shown again. Invalidation re-inflates the menu from
        // the resource in onCreateOptionsMenu, so whether the item reappears once the count is
        // non-zero depends on that resource.
        if (menuItem != null && mNotificationCount == 0) {
            menuItem.setVisible(false);
        }

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The count is reset locally before the menu is invalidated, so the rebuilt menu hides the
        // item at once without waiting for a count event. This uses the manager obtained in
        // onResume.
        if (item.getItemId() == R.id.menu_clear_all) {
            // Clear all the notifications
            mNotificationCount = 0;
            mNotificationsManager.markAllNotificationAsRead();
            getActivity().supportInvalidateOptionsMenu();
            trackClearAllButton();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        // The manager is looked up again on every resume. The cast throws ClassCastException
        // unless the host is a BaseNavigationDrawerFragmentActivity.
        super.onResume();

        // Set the notification manager
        mNotificationsManager = ((BaseNavigationDrawerFragmentActivity) getActivity()).getNotificationsManager();

        // The restore needs both values, the index and the offset, so a shorter array is ignored.
        if (mCurrentScrollPositionArray != null && mCurrentScrollPositionArray.length >= 2) {
            notificationsView.setSelectionFromTop(mCurrentScrollPositionArray[0], mCurrentScrollPositionArray[1]);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaching the adapter drops the list's hold on it and its cursor when the view is torn
        // down. The null check covers a view that was never created.
        if (notificationsView != null) {
            notificationsView.setAdapter(null);
        }
    }

    @Override
    protected void trackFragmentView() {
        // Don't track for this fragment. Do it in onload via trackNotificationFragmentView because we need info from the cursor
    }

    @Override
    public String getViewTrackerConstant() {
        // The same identifier names the view metric and is passed to each avatar in bindView.
        return "notifications";
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putIntArray(LIST_SCROLL_POSITION, new int[]{});
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle data) {
        // No selection is given, so every row in the notifications table is loaded with the shared
        // projection, ordered by notification_updated descending.
        return new CursorLoader(mContext, NotificationsTable.CONTENT_URI, UtilCursor.INotificationQuery.PROJECTION, null, null, "notification_updated DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        // Worked example: with 12 rows and an unread argument of 5, Count is 12 and CountCleared
        // is 7; a null cursor tracks both as 0. The unread argument is used here, not
        // mNotificationCount.
        if (!isTracked) {
            trackNotificationFragmentView(data != null ? data.getCount() : 0, data != null ? data.getCount() - getArguments().getInt(UNREAD_COUNT) : 0);
            isTracked = true;
        }

        // swapCursor does not close the previous cursor; the loader owns and closes the cursors it
        // delivered.
        notificationsAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // We should have nothing else to set since we should have nothing left to display
    }

    /**
     * Sends a view metric carrying both counts under this fragment's tracker identifier.
     */
    private void trackNotificationFragmentView(int countDisplayed, int countCleared) {
        String identifier = this.getViewTrackerConstant();
        if (identifier != null) {
            MetricBuilder.create()
                    .setMetricType("view")
                    .addMetadata("Count", countDisplayed)
                    .addMetadata("CountCleared", countCleared)
                    .setIdentifier(identifier)
                    .track();
        }
    }

    private void trackClearAllButton() {
        // One action metric is sent for each clear-all tap.
        MetricBuilder.create()
                .setMetricType("action")
                .setIdentifier("notificationsClearAllButton")
                .track();
    }

    /**
     * An inner, non-static class, so rows can reach the fragment's context, manager, getActivity
     * and startActivity.
     */
    private class NotificationAdapter extends CursorAdapter {
        LayoutInflater inflater;

        public NotificationAdapter(Context context, Cursor c, int flags) {
            super(context, c, flags);
            // The inflater is created once from the adapter's context and reused for every new
            // row.
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
            // newView only inflates the row. All binding happens in bindView, which runs for new
            // and recycled rows alike, so each branch there sets the visibility it relies on.
            return inflater.inflate(R.layout.notification_list_item, viewGroup, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // The view model is final so the click listener below can use the row it was bound
            // with.
            final NotificationViewModel notification = new NotificationViewModel(cursor);
            Date updatedTime;

            TextView notificationTextView = (TextView) view.findViewById(R.id.notification_list_item_text);
            TextView timeTextView = (TextView) view.findViewById(R.id.notification_list_item_time);
            CircularPersonView iconView = (CircularPersonView) view.findViewById(R.id.notification_list_item_icon);
            SquareImageView postIconView = (SquareImageView) view.findViewById(R.id.notification_list_item_post_image);
            View hiddenOverlayView = view.findViewById(R.id.notification_list_item_overlay);

            // See if the notification is hidden yet
            if (notification.isHidden()) {
                // Both branches set the overlay's visibility, because a recycled row may still
                // carry the previous notification's state.
                hiddenOverlayView.setVisibility(View.VISIBLE);
            } else {
                hiddenOverlayView.setVisibility(View.GONE);
            }

            // Check for a profile picture associated with the notification
            User user = notification.getSource();
            // A source with a non-blank user ID gets that user's avatar. Otherwise the event's
            // configured icon is used, if one is set.
            if (user != null && StringUtils.isNotBlank((user.getUserId()))) {
                iconView.setUserData(user, 1, getViewTrackerConstant());
            } else {
                // No profile pic so show the app icon
                Admin adminConfig = EventConfigManager.getInstance(getActivity()).getEventConfig();
                if (adminConfig != null && StringUtils.isNotBlank(adminConfig.getIcon())) {
                    iconView.setGenericData(adminConfig.getIcon(), null);
                }
            }

            // fit() makes Picasso size the image to the view's measured bounds before it is loaded
            // into it.
            if (StringUtils.isNotBlank(notification.getPostImageUrl())) {
                postIconView.setVisibility(View.VISIBLE);
                Picasso.with(mContext)
                        .load(notification.getPostImageUrl())
                        .fit()
                        .into(postIconView);
            } else {
                postIconView.setVisibility(View.GONE);
            }

            Admin eventConfig = EventConfigManager.getInstance(context).getEventConfig();
            // When no event config exists, an empty event name is passed to the text span.
            notificationTextView.setText(notification.getFullNotificationSpan(eventConfig != null ? eventConfig.getName() : "", context));

            // Set the updated time
            updatedTime = notification.getUpdated();
            if (updatedTime != null) {
                // Shows a span such as five minutes ago. MINUTE_IN_MILLIS is the smallest unit, so
                // spans shorter than a minute are not given in seconds.
                timeTextView.setText(DateUtils.getRelativeTimeSpanString(updatedTime.getTime(), System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS));
            }
            // The listener is replaced on each bind, so a recycled row opens and marks its current
            // notification.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Try and take the user to a route if we have that
                    Intent intentToLaunch = notification.getNotificationIntent(mContext);
                    // An activity is started only when an intent resolves, but the notification is
                    // marked read in either case.
                    if (intentToLaunch != null) {
                        startActivity(notification.getNotificationIntent(mContext));
                    }
                    mNotificationsManager.markNotificationAsRead(notification.getId());
                }
            });
        }
    }
}
