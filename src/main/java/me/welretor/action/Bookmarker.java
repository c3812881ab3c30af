/*
 * Toggles the user's favorite on one item. The constructor snapshots from the user cache whether
 * the item was favorite and waitlisted, and executeNetworkRequest creates or deletes the favorite
 * on the server based on that snapshot. The asynchronous callback then writes the cache: the
 * flipped state on success, the snapshot on server error, nothing when there is no network. Cache
 * writes also set or cancel agenda reminders and notify content observers, and the optional
 * listener hears of each outcome. Because the snapshot never changes, calling
 * executeNetworkRequest again repeats the same request.
 */
package me.welretor.action;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;

import java.io.Serializable;

import me.welretor.WelreTorApplication;
import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.alarm.AgendaAlarmService;
import me.welretor.analytics.MetricBuilder;
import me.welretor.api.ServerApi;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.network.NetworkRequestCallBack;
import me.welretor.api.services.ResponseException;
import me.welretor.cache.UserContextCacheImpl;
import me.welretor.db.tables.ItemTable;
import me.welretor.model.Item;
import me.welretor.model.ItemFavorite;
import me.welretor.ui.phone.ItemDetailsFragmentActivity;
import me.welretor.ui.util.UIUtils;

public class Bookmarker implements Serializable {

    private Bookmarker() {
    }

    private Item mItem;
    private String mItemId;
    private BookmarkerListener mListener;
    private boolean mIsFavoriteInitially;
    private boolean mIsWaitlistedInitially;

    /**
     * Performs bookmark transactions for the given item.
     */
    public Bookmarker(@Nullable Item item, @NonNull String itemId) {
        // Read once here; every later decision uses these values, not the live cache.
        mIsFavoriteInitially = UserContextCacheImpl.getInstance().isFavorite(itemId);
        mIsWaitlistedInitially = UserContextCacheImpl.getInstance().isWaitlisted(itemId);
        mItem = item;
        mItemId = itemId;
    }

    public void addListener(BookmarkerListener listener) {
        // Only one listener is kept; a second call replaces the first.
        mListener = listener;
    }

    public void removeListener() {
        mListener = null;
    }

    public void executeNetworkRequest() {
        String userId = StateManager.getUserId(WelreTorApplication.getInstance());
        // Calls the API. Connects asynchronously. Will notify us when done.
        if (!mIsFavoriteInitially) {
            // The item was not a favorite at construction, so this request favorites it; otherwise
            // the favorite is deleted.
            ServerApi.createFavorite(userId, mItemId, new BookmarkNetworkRequestCallback());
        } else {
            ServerApi.deleteFavorite(userId, mItemId, new BookmarkNetworkRequestCallback());
        }
    }

    /**
     * Updates the user favorite status cache on device.
     */
    public void cacheLocally(boolean isfavoriting, boolean isWaitlisted) {
        // Handles agenda items that need to communicate with the AlarmManager.
        if (mItem != null) {
            handleAgendaItem(isfavoriting);
        }

        // Both network outcomes route here; isWaitlisted matters only when favoriting, and the
        // delete branch ignores it.
        if (isfavoriting) {
            // If IS favoriting still favorite the item
            UserContextCacheImpl.getInstance().storeFavorite(mItemId, isWaitlisted);
        } else {
            // If IS NOT favoriting still unfavorite the item
            UserContextCacheImpl.getInstance().deleteFavorite(mItemId);
        }
        ContentResolver resolver = WelreTorApplication.getInstance().getContentResolver();
        // Observers of the item table are told the favorite state changed, whichever branch ran.
        resolver.notifyChange(ItemTable.CONTENT_URI, null);

        if (mListener != null) {
            mListener.onBookmarkLocalCacheSuccess();
        }
    }

    private void handleAgendaItem(boolean isFavorite) {
        // Only items with timings get reminders; items without them skip the alarm service and the
        // agenda notify.
        if ((mItem != null) && (mItem.hasItemTimings())) {
            // add/remove reminders
            if (isFavorite) {
                addReminder();
            } else {
                removeReminder();
            }

            // Notifies observers of the agenda for the item's list, since its reminders just
            // changed.
            Uri uri = ItemTable.buildAgendaUri(mItem.getListId(), null, null);
            Context context = WelreTorApplication.getInstance();
            context.getContentResolver().notifyChange(uri, null);
        }
    }

    private void removeReminder() {
        Context context = WelreTorApplication.getInstance();
        context.startService(AgendaAlarmService.createIntent(context, mItem,
                "CANCELSINGLE"));
    }


    private void addReminder() {
        Context context = WelreTorApplication.getInstance();
        context.startService(AgendaAlarmService.createIntent(context, mItem,
                "CREATESINGLE"));
    }

    private class BookmarkNetworkRequestCallback extends NetworkRequestCallBack<ItemFavorite> {

        @Override
        protected void handleResponse(ApiResponse<ItemFavorite> response) {
            handleNetworkSuccess(response);
        }

        @Override
        protected void handleServerError(ResponseException e) {
            handleError(e);
        }

        @Override
        protected void handleNoNetwork(ResponseException e) {
            // No cache write here, so the local state stays as it was before the request.
            if (mListener != null) {
                mListener.onBookmarkNoNetworkError(e);
            }
        }

    }

    private void handleNetworkSuccess(ApiResponse<ItemFavorite> response) {
        // check if user was waitlisted after bookmark API call
        boolean isWaitlisted = false;
        // A null response or value counts as not waitlisted, so success then caches the favorite
        // without the waitlist flag.
        if (response != null && response.getValue() != null && response.getValue().isWaitlisted()) {
            isWaitlisted = true;
            if (mItem != null) {
                // The notification needs the item's id and name, so it is skipped when only an id
                // was given.
                showAddedToWaitlistNotification();
            }
        }

        // track if user was waitlisted
        if (isWaitlisted) {
            trackAddedToWaitlist();
        }

        // IS favoriting is opposite state of if we are initially favorited
        cacheLocally(!mIsFavoriteInitially, isWaitlisted);
        if (mListener != null) {
            // Called after cacheLocally, so the listener receives onBookmarkLocalCacheSuccess
            // first.
            mListener.onBookmarkNetworkSuccess(response != null ? response.getValue() : null);
        }
    }

    private void handleError(ResponseException error) {
        // IS favoring is same state as if we are initially favorited
        // isWaitlisted is same state as if we are initially waitlisted
        cacheLocally(mIsFavoriteInitially, mIsWaitlistedInitially);
        if (mListener != null) {
            // As on success, the listener has already received onBookmarkLocalCacheSuccess from
            // cacheLocally.
            mListener.onBookmarkNetworkError(error);
        }
    }

    private void trackAddedToWaitlist() {
        MetricBuilder.create()
                .setMetricType("checkpoint")
                .setIdentifier("waitlistSuccess").addMetadata("ItemId", mItemId)
                .track();
    }

    private void showAddedToWaitlistNotification() {
        Context context = WelreTorApplication.getInstance();
        Intent intent = ItemDetailsFragmentActivity.createItemDetailsIntentWithNotificationTracking(
                mItem.getId(), context, 0);
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context)
                        .setContentTitle(
                                context.getString(R.string.waitlist_joined_dialog_title))
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setAutoCancel(true)
                        .setSmallIcon(R.drawable.bookmark_white)
                        .setColor(UIUtils.getPrimaryColor(context))
                        .setLargeIcon(
                                BitmapFactory.decodeResource(context.getResources(),
                                        R.drawable.icon))
                        .setContentIntent(
                                PendingIntent.getActivity(context, Integer.parseInt(mItem.getId()),
                                        intent,
                                        PendingIntent.FLAG_UPDATE_CURRENT
                                                | PendingIntent.FLAG_ONE_SHOT))
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(
                                context.getString(R.string.waitlist_joined_dialog_description,
                                        mItem.getName())));

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The item id must parse as an int; it is both the PendingIntent request code and the
        // notification id, so for item "42" a later waitlist notification for the same item
        // replaces the earlier one rather than stacking.
        notificationManager.notify(Integer.parseInt(mItem.getId()), builder.build());
    }

    /**
     * Listen to network request results
     */
    public interface BookmarkerListener {
        /**
         * Only called after successful bookmark if it exists
         */
        void onBookmarkNetworkSuccess(@Nullable ItemFavorite itemFavorite);

        /**
         * Called when the local cache was updated
         */
        void onBookmarkLocalCacheSuccess();

        /**
         * No network was available to make network request
         */
        void onBookmarkNoNetworkError(ResponseException error);

        /**
         * Server (or whatever) error encountered during network request (not NetworkNotAvailable)
         */
        void onBookmarkNetworkError(ResponseException error);
    }
}
