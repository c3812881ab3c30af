/*
 * Declares the in-memory view of the current user's own actions, with listener registration,
 * onUpdate for table changes and refreshCache for reloading. Each kind of action has a query and a
 * store method, and most kinds also a delete, keyed by item, user, poll or satisfaction id.
 */
package me.welretor.cache;

import java.util.List;

import me.welretor.model.ItemRating;
import me.welretor.model.activityfeed.ActivityFeedItem;

/**
 * In-memory view of the current user's own actions (likes, bookmarks, follows, check-ins, poll answers,
 * ratings, satisfaction answers), backed by the user sync table.
 */
public interface UserContextCache {

    /** The user sync table changed */
    void onUpdate();

    /** Reloads the cache from the database */
    void refreshCache();

    void addListener(UserContextCacheListener l);

    void removeListener(UserContextCacheListener l);

    boolean isInitialized();

    /**
     * Likes are checked against a feed item but stored and deleted by check-in id.
     */
    boolean isLiked(ActivityFeedItem feedItem);

    void storeLike(String checkinId);

    void deleteLike(String checkinId);

    void storeFavorite(String itemId, boolean isWaitlisted);

    void deleteFavorite(String itemId);

    boolean isFavorite(ActivityFeedItem activity);

    boolean isFavorite(String itemId);

    boolean isWaitlisted(String itemId);

    List<String> getFavoriteItemIds();

    boolean isFollowing(String userId);

    boolean isFollowing(ActivityFeedItem activity);

    /**
     * Unlike the other store and delete methods, following changes also take a
     * UserContextCacheImpl.UserSyncCompleteCallback.
     */
    void storeFollowing(String userId, UserContextCacheImpl.UserSyncCompleteCallback userSyncCompleteCallback);

    void deleteFollowing(String userId, UserContextCacheImpl.UserSyncCompleteCallback userSyncCompleteCallback);

    boolean hasShownupForItem(String itemId);

    void storeShowup(String itemId);

    boolean hasAnsweredPoll(String pollId);

    String getPollAnswerOptionId(String pollId);

    void storePollAnswer(String pollId, String pollOptionId);

    boolean hasRated(String itemId);

    ItemRating getRating(String itemId);

    void storeRating(String itemId, ItemRating rating);

    void deleteRating(String itemId);

    /**
     * Satisfaction entries use a long id and are stored as an int response, yet
     * getSatisfactionResponse returns a String.
     */
    boolean hasRatedSatisfaction(long satisfactionId);

    String getSatisfactionResponse(long satisfactionId);

    void storeSatisfactionResponse(long satisfactionId, int response);

    void deleteSatisfactionResponse(long satisfactionId);
}
