/*
 * Keeps an in-memory map of the user's recorded actions (likes, favorites, follows, show-ups, poll
 * answers, ratings, satisfaction responses), mirrored from the user sync content provider table.
 * Lookups read only the map. Each store or delete changes the map at once and then writes to the
 * provider in an AsyncTask, so the map runs ahead of the database until that task has run. A
 * content observer on the table and onUpdate both call refreshCache, whose LoaderTask rebuilds the
 * map from a query and then tells the registered listeners.
 */
package me.welretor.cache;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.welretor.WelreTorApplication;
import me.welretor.db.tables.UserSyncTable;
import me.welretor.image.Utils;
import me.welretor.model.ItemRating;
import me.welretor.model.User;
import me.welretor.model.UserAction;
import me.welretor.model.UserSyncAction;
import me.welretor.model.activityfeed.ActivityFeedItem;
import me.welretor.ui.itemlists.UtilCursor;
import me.welretor.util.DDLog;
import me.welretor.util.LogUtils;

/**
 * User Context Cache implementation.
 */
public class UserContextCacheImpl implements UserContextCache {
    private static final String TAG = LogUtils.getTag(UserContextCacheImpl.class);

    private static UserContextCache mInstance;
    /**
     * Shared parser that turns rating metadata into JSON and back.
     */
    private static Gson gson = Utils.createGsonParser();

    // State for both initial boot and refresh
    private boolean mInitialized = false;

    private Context mContext;
    /**
     * Keyed by getKey(type, mappingId), so the map holds at most one action per type and id. It is
     * a concurrent map because the loader thread clears and refills it while other callers read
     * it.
     */
    private Map<String, UserSyncAction> mUserSyncActions;
    /**
     * Each listener is told after every finished refresh.
     */
    private List<UserContextCacheListener> mListeners;

    /**
     * Retrieves singleton instance for UserContextCache.
     * @return UserContextCache singleton instance.
     */
    public static UserContextCache getInstance() {
        // The instance is created on the first call; the constructor registers the observer and
        // starts the first load.
        if (mInstance == null) {
            mInstance = new UserContextCacheImpl();
        }
        return mInstance;
    }

    /**
     * Construct and initialize the UserContextCache singleton.
     */
    private UserContextCacheImpl() {

        mContext = WelreTorApplication.getInstance();
        mUserSyncActions = new ConcurrentHashMap<>(64, .9f, 8);
        mListeners = new ArrayList<>();

        // The second argument (true) makes changes to descendant URIs of the user sync URI reach
        // the observer as well.
        mContext.getContentResolver()
                .registerContentObserver(UserSyncTable.CONTENT_URI, true, new UserContextContentObserver(this));

        // Until this first load finishes, isInitialized returns false and every lookup finds
        // nothing.
        refreshCache();
    }

    /**
     * Notified when the user context has changed
     */
    @Override
    public void onUpdate() {
        refreshCache();
    }

    /**
     * Refreshes the cache after a data change
     */
    @Override
    public void refreshCache() {
        // Returns at once; the map is rebuilt on a background thread, and listeners hear about it
        // in onPostExecute.
        new LoaderTask().execute();
    }

    /**
     * Add a UserContextCacheListener
     * @param l
     */
    @Override
    public void addListener(UserContextCacheListener l) {
        mListeners.add(l);
    }

    /**
     * Remove a UserContextCacheListener
     * @param l
     */
    @Override
    public void removeListener(UserContextCacheListener l) {
        // addListener does not reject duplicates, and this removes only one registration of l.
        if (mListeners.contains(l)) {
            mListeners.remove(l);
        }
    }

    @Override
    public boolean isLiked(ActivityFeedItem feedItem) {
        return getLike(feedItem) != null;
    }

    @Override
    public void storeLike(String checkinId) {
        UserSyncAction action = new UserSyncAction();
        action.setType(UserAction.LIKE);
        action.setMappingId(checkinId);
        // The cache is updated before the insert task starts, so isLiked returns true at once,
        // before the row reaches the database.
        addToCache(getKey(UserAction.LIKE, checkinId), action);
        new StoreActionTask().execute(action);
    }

    @Override
    public void deleteLike(String checkinId) {
        UserSyncAction action = new UserSyncAction();
        action.setType(UserAction.LIKE);
        action.setMappingId(checkinId);
        // The entry leaves the cache at once; the row is deleted later on the background task.
        deleteFromCache(getKey(UserAction.LIKE, checkinId));
        new DeleteActionTask().execute(action);
    }

    @Override
    public void storeFavorite(String itemId, boolean isWaitlisted) {
        UserSyncAction action = new UserSyncAction();
        action.setType(UserAction.FAVORITE);
        action.setMappingId(itemId);
        // The waitlist flag lives on the favorite action. Storing again with the same item id
        // replaces the earlier entry, and with it the flag.
        action.setIsWaitlisted(isWaitlisted);
        addToCache(getKey(UserAction.FAVORITE, itemId), action);
        new StoreActionTask().execute(action);
    }

    @Override
    public void deleteFavorite(String itemId) {
        UserSyncAction action = new UserSyncAction();
        action.setType(UserAction.FAVORITE);
        action.setMappingId(itemId);
        deleteFromCache(getKey(UserAction.FAVORITE, itemId));
        new DeleteActionTask().execute(action);
    }

    @Override
    public boolean isFavorite(ActivityFeedItem activity) {
        return getFavorite(activity) != null;
    }

    @Override
    public boolean isFavorite(String itemId) {
        return getFavorite(itemId) != null;
    }

    @Override
    public boolean isWaitlisted(String itemId) {
        UserSyncAction userSyncAction = getFavorite(itemId);
        // Returns false both for items that are not favorites and for favorites stored without the
        // waitlist flag.
        return userSyncAction != null && userSyncAction.getIsWaitlisted();
    }


    @Override
    public List<String> getFavoriteItemIds() {
        // Scans every cached action, so it costs time in proportion to the map size; the order
        // follows the map's iteration.
        List<String> ids = new ArrayList<>();
        for (UserSyncAction action : mUserSyncActions.values()) {
            if (action.getType() == UserAction.FAVORITE) {
                ids.add(action.getMappingId());
            }
        }
        return ids;
    }

    @Override
    public boolean isFollowing(String userId) {
        return getFollowing(userId) != null;
    }

    @Override
    public boolean isFollowing(ActivityFeedItem activity) {
        return getFollowing(activity) != null;
    }

    @Override
    public void storeFollowing(String userId, UserSyncCompleteCallback userSyncCompleteCallback) {
        UserSyncAction action = new UserSyncAction();
        action.setType(UserAction.FOLLOWING);
        action.setMappingId(userId);
        addToCache(getKey(UserAction.FOLLOWING, userId), action);
        // The callback fires only after the insert has returned, so callers can wait for the
        // database and not just the cache.
        new StoreActionTask(userSyncCompleteCallback).execute(action);
    }

    @Override
    public void deleteFollowing(String userId, UserSyncCompleteCallback userSyncCompleteCallback) {
        UserSyncAction action = new UserSyncAction();
        action.setType(UserAction.FOLLOWING);
        action.setMappingId(userId);
        deleteFromCache(getKey(UserAction.FOLLOWING, userId));
        new DeleteActionTask(userSyncCompleteCallback).execute(action);
    }

    @Override
    public boolean hasShownupForItem(String itemId) {
        return getUserAction(UserAction.SHOWUP, itemId) != null;
    }

    @Override
    public void storeShowup(String itemId) {
        UserSyncAction action = new UserSyncAction();
        action.setType(UserAction.SHOWUP);
        action.setMappingId(itemId);
        addToCache(getKey(UserAction.SHOWUP, itemId), action);
        new StoreActionTask().execute(action);
    }

    @Override
    public boolean hasAnsweredPoll(String pollId) {
        return getUserAction(UserAction.POLL, pollId) != null;
    }

    @Override
    public String getPollAnswerOptionId(String pollId) {
        // Returns the option id stored as metadata by storePollAnswer, or null when the poll has
        // no answer.
        return getUserAction(UserAction.POLL, pollId) != null ? getUserAction(UserAction.POLL, pollId).getMetadata() : null;
    }

    @Override
    public void storePollAnswer(String pollId, String pollOptionId) {
        UserSyncAction action = new UserSyncAction();
        action.setType(UserAction.POLL);
        action.setMappingId(pollId);
        action.setMetadata(pollOptionId);
        addToCache(getKey(UserAction.POLL, pollId), action);
        new StoreActionTask().execute(action);
    }

    @Override
    public boolean hasRated(String itemId) {
        return getUserAction(UserAction.RATING, itemId) != null;
    }

    @Override
    public ItemRating getRating(String itemId) {
        ItemRating rating = null;
        UserSyncAction action = getUserAction(UserAction.RATING, itemId);
        if (action != null) {
            // Metadata holds the JSON written by storeRating. It is parsed on every call, so each
            // caller gets a new ItemRating.
            rating = gson.fromJson(action.getMetadata(), ItemRating.class);
        }
        return rating;
    }

    @Override
    public void storeRating(String itemId, ItemRating rating) {
        UserSyncAction action = new UserSyncAction();
        action.setType(UserAction.RATING);
        action.setMappingId(itemId);
        action.setMetadata(gson.toJson(rating));
        addToCache(getKey(UserAction.RATING, itemId), action);
        new StoreActionTask().execute(action);
    }

    @Override
    public void deleteRating(String itemId) {
        UserSyncAction action = new UserSyncAction();
        action.setType(UserAction.RATING);
        action.setMappingId(itemId);
        deleteFromCache(getKey(UserAction.RATING, itemId));
        new DeleteActionTask().execute(action);
    }

    @Override
    public boolean hasRatedSatisfaction(long satisfactionId) {
        // Satisfaction ids are stored and looked up as decimal strings; for example, id 42 is kept
        // under mapping id "42".
        return getUserAction(UserAction.SATISFACTION_RESPONSE, Long.toString(satisfactionId)) != null;
    }

    @Override
    public String getSatisfactionResponse(long satisfactionId) {
        return getUserAction(UserAction.SATISFACTION_RESPONSE, Long.toString(satisfactionId)) != null ? getUserAction(UserAction.SATISFACTION_RESPONSE, Long.toString(satisfactionId)).getMetadata() : null;
    }

    @Override
    public void storeSatisfactionResponse(long satisfactionId, int response) {
        UserSyncAction action = new UserSyncAction();
        action.setType(UserAction.SATISFACTION_RESPONSE);
        action.setMappingId(Long.toString(satisfactionId));
        // The response is kept as its decimal string, and getSatisfactionResponse returns that
        // string as it is.
        action.setMetadata(Integer.toString(response));
        addToCache(getKey(UserAction.SATISFACTION_RESPONSE, Long.toString(satisfactionId)), action);
        new StoreActionTask().execute(action);
    }

    @Override
    public void deleteSatisfactionResponse(long satisfactionId) {
        UserSyncAction action = new UserSyncAction();
        action.setType(UserAction.SATISFACTION_RESPONSE);
        action.setMappingId(Long.toString(satisfactionId));
        deleteFromCache(getKey(UserAction.SATISFACTION_RESPONSE, Long.toString(satisfactionId)));
        new DeleteActionTask().execute(action);
    }

    @Override
    public boolean isInitialized() {
        // Becomes true after the first load that reads every row, and stays true after later loads
        // even if they fail.
        return this.mInitialized;
    }

    /**
     * Retrieves a user action from the in-memory cache
     * @param key
     * @return UserSyncAction, if exists, null otherwise
     */
    private UserSyncAction getFromCache(String key) {
        return mUserSyncActions.get(key);
    }

    private void addToCache(String key, UserSyncAction action) {
        // Replaces any earlier action stored under the same type and id.
        mUserSyncActions.put(key, action);
    }

    private void deleteFromCache(String key) {
        if (mUserSyncActions.containsKey(key)) {
            mUserSyncActions.remove(key);
        }
    }

    /**
     * Retrieves a user action from the in-memory cache
     * @param type
     * @param mappingId
     * @return UserSyncAction, if exists, null otherwise
     */
    private UserSyncAction getUserAction(UserAction type, String mappingId) {
        String key = getKey(type, mappingId);
        return getFromCache(key);
    }

    /**
     * Retrieves a user 'like' from the in-memory cache
     * @param feedItem
     * @return UserSyncAction, if exists, null otherwise
     */
    private UserSyncAction getLike(ActivityFeedItem feedItem) {
        return getLike(feedItem.getMappingId());
    }

    /**
     * Retrieves a user 'like' from the in-memory cache
     * @param checkinId
     * @return UserSyncAction, if exists, null otherwise
     */
    private UserSyncAction getLike(String checkinId) {
        return getUserAction(UserAction.LIKE, checkinId);
    }

    /**
     * Retrieves a user 'favorite' from the in-memory cache
     * @param activity
     * @return UserSyncAction, if exists, null otherwise
     */
    private UserSyncAction getFavorite(ActivityFeedItem activity) {
        // Favorites are keyed by the feed item's target id, while likes use the feed item's own
        // mapping id.
        return getUserAction(UserAction.FAVORITE, activity.getTarget().getId());
    }

    /**
     * Retrieves a user 'favorite / schedule item' from the in-memory cache
     * @param itemId
     * @return UserSyncAction, if exists, null otherwise
     */
    private UserSyncAction getFavorite(String itemId) {
        return getUserAction(UserAction.FAVORITE, itemId);
    }

    /**
     * Retrieves a user 'following' from the in-memory cache
     * @param activity
     * @return UserSyncAction, if exists, null otherwise
     */
    private UserSyncAction getFollowing(ActivityFeedItem activity) {
        return getUserAction(UserAction.FOLLOWING, activity.getTarget().getId());
    }

    /**
     * Retrieves a user 'following' from the in-memory cache
     * @param user
     * @return UserSyncAction, if exists, null otherwise
     */
    private UserSyncAction getFollowing(User user) {
        return getUserAction(UserAction.FOLLOWING, user.getUserId());
    }

    /**
     * Retrieves a user 'following' from the in-memory cache
     * @param userId
     * @return UserSyncAction, if exists, null otherwise
     */
    private UserSyncAction getFollowing(String userId) {
        return getUserAction(UserAction.FOLLOWING, userId);
    }

    private String getKey(UserAction type, String id) {
        // Locale.US keeps the digits ASCII; ordinal 2 with id "abc" gives "2_abc". Keys depend on
        // the order in which the enum is declared.
        return String.format(Locale.US, "%d_%s", type.ordinal(), id);
    }

    /**
     * Loader task responsible for iterating over the user sync table and caching off the user actions
     * in-memory for quick lookup.
      */
    private class LoaderTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {

            // Reads every user sync row with the query's projection, with no filter or sort.
            final Cursor cursor = mContext.getContentResolver().query(UserSyncTable.CONTENT_URI,
                    UtilCursor.IUserSyncQuery.PROJECTION, null, null, null);

            if (cursor != null) {
                try {
                    // The map is cleared only once a non-null cursor arrives. While the loop runs,
                    // readers may see it empty or partly refilled.
                    mUserSyncActions.clear();
                    // On an empty cursor, moveToFirst leaves it after the last row, so the loop
                    // runs zero times and the map ends up empty.
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        UserSyncAction action = new UserSyncAction(cursor);
                        mUserSyncActions.put(getKey(action.getType(), action.getMappingId()), action);
                        cursor.moveToNext();
                    }
                    // Set only after every row was read without an exception.
                    mInitialized = true;
                } catch (Exception e) {
                    // An error while reading a row is logged and leaves the initialized flag
                    // unchanged; rows read before the error stay in the map.
                    DDLog.e(TAG, e.getLocalizedMessage(), e);
                } finally {
                    cursor.close();
                }
            }

            return null;
        }

        /**
         * Notifies all listeners once the cache refresh has completed
         * @param o
         */
        @Override
        protected void onPostExecute(Void o) {
            // Runs on the main thread after every load, including ones that failed or got a null
            // cursor.
            for (UserContextCacheListener listener : UserContextCacheImpl.this.mListeners) {
                listener.userContextCacheUpdated();
            }
        }
    }

    /**
     * Async task responsible for storing a user action in local db
     */
    private class StoreActionTask extends AsyncTask<UserSyncAction, Void, Void> {

        private UserSyncCompleteCallback userSyncCompleteCallback;

        StoreActionTask() {
        }

        StoreActionTask(UserSyncCompleteCallback userSyncCompleteCallback) {
            this.userSyncCompleteCallback = userSyncCompleteCallback;
        }

        @Override
        protected Void doInBackground(UserSyncAction... params) {
            // Only the first action passed is written.
            UserSyncAction action = params[0];
            mContext.getContentResolver().insert(UserSyncTable.CONTENT_URI, action.getContentValues());
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // The callback, if one was given, runs on the main thread after the insert call has
            // returned.
            super.onPostExecute(aVoid);

            if (userSyncCompleteCallback != null) {
                userSyncCompleteCallback.onCompleted();
            }
        }
    }

    /**
     * Async task responsible for deleting a user action from the local db
     */
    private class DeleteActionTask extends AsyncTask<UserSyncAction, Void, Void> {

        private UserSyncCompleteCallback userSyncCompleteCallback;

        DeleteActionTask() {
        }

        DeleteActionTask(UserSyncCompleteCallback userSyncCompleteCallback) {
            this.userSyncCompleteCallback = userSyncCompleteCallback;
        }

        @Override
        protected Void doInBackground(UserSyncAction... params) {
            UserSyncAction action = params[0];
            // The row is found through a URI built from the type and mapping id, so the metadata
            // plays no part in the delete.
            mContext.getContentResolver().delete(UserSyncTable.createDeleteUri(action.getType(), action.getMappingId()), null, null);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            if (userSyncCompleteCallback != null) {
                userSyncCompleteCallback.onCompleted();
            }
        }
    }

    /**
     * Interface for use of an async completion callback
     */
    public interface UserSyncCompleteCallback {
        /**
         * Called on the main thread from onPostExecute of the store or delete task, after the
         * provider call has returned.
         */
        void onCompleted();
    }

}
