/*
 * Saves the current user's rating of an item. onAdded stores a local rating through the cache and
 * UpdateRatingTask, marked SYNCING or NOT_SYNCED, and onRun posts it to the server. A first rating
 * is held under a random temporary id until the server answers. On success that temporary entry is
 * removed and the server's rating is stored; on error any earlier rating is put back. Sync states
 * are kept per rating id through ApiSyncStateManager.
 */
package me.welretor.job;

import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import me.welretor.WelreTorApplication;
import me.welretor.StateManager;
import me.welretor.api.ServerApi;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.network.NetworkRequestCallBack;
import me.welretor.api.services.ResponseException;
import me.welretor.cache.UserContextCacheImpl;
import me.welretor.events.ApiSyncStatus;
import me.welretor.image.Utils;
import me.welretor.model.Item;
import me.welretor.model.ItemRating;
import me.welretor.model.User;
import me.welretor.model.UserAction;
import me.welretor.tasks.UpdateRatingTask;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;

public class RatingJob extends Job {

    public static final String RATING_ACTION = "rating_action";

    public String mItemId;
    public int mRating;
    public String mComments;
    public String mActivityId;
    public ItemRating mOldRating;
    public String mRatingId;
    public String mTempId;

    public RatingJob(String itemId, int rating, String comments, String activityId) {
        super(new Params(Priority.HIGH).requireNetwork().persist().groupBy(RATING_ACTION));

        mItemId = itemId;
        mRating = rating;
        mComments = comments;
        mActivityId = activityId;

        // This snapshot of the earlier rating is taken when the job is built and serves both the
        // id choice below and rollback.
        mOldRating = UserContextCacheImpl.getInstance().getRating(mItemId);

        // Exactly one of mRatingId and mTempId is set. An existing rating keeps its id; otherwise
        // a 20-character uppercase random id is generated. For a first rating mOldRating is null,
        // so mTempId is set and mRatingId stays null.
        if (mOldRating != null && StringUtils.isNotEmpty(mOldRating.getId())) {
            mRatingId = mOldRating.getId();
        } else {
            mTempId = RandomStringUtils.randomAlphanumeric(20).toUpperCase();
        }
    }

    @Override
    public void onAdded() {
        ItemRating rating = createItemRating();

        ApiSyncStatus syncStatus;
        if (Utils.isNetworkConnected(WelreTorApplication.getInstance())) {
            syncStatus = ApiSyncStatus.SYNCING;
        }
        else {
            syncStatus = ApiSyncStatus.NOT_SYNCED;
        }

        storeRating(rating, syncStatus);
    }

    @Override
    public void onRun() throws Throwable {
        ServerApi.createItemRating(mItemId, mRating, mComments, mActivityId, new NetworkRequestCallBack<ItemRating>() {
            @Override
            protected void handleResponse(ApiResponse<ItemRating> response) {
                // The temporary entry is removed first, so the stored server rating does not sit
                // beside it.
                deleteFakeRating();

                ItemRating rating = response.getValue();
                storeRating(rating, ApiSyncStatus.SYNC_COMPLETE);
            }

            @Override
            protected void handleServerError(ResponseException error) {
                // roll back
                rollback();
            }
        });
    }

    @Override
    protected void onCancel() {}

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        return false;
    }

    //------------ local updates

    private ItemRating createItemRating() {
        ItemRating rating = new ItemRating();

        Item item = new Item();
        item.setId(mItemId);

        rating.setItem(item);
        rating.setComments(mComments);
        rating.setRating(mRating);
        // This is null for a first rating, and storeRating then fills in mTempId.
        rating.setId(mRatingId);

        User user = new User();
        user.setId(StateManager.getUserId(WelreTorApplication.getInstance()));

        rating.setSource(user);

        return rating;
    }

    private void rollback() {
        // With no earlier rating there is nothing to restore, so only the temporary entry is
        // removed.
        if (mOldRating != null) {
            ItemRating rating = new ItemRating();
            rating.setRating(mOldRating.getRating());
            rating.setComments(mOldRating.getComments());

            Item item = new Item();
            item.setId(mItemId);

            rating.setItem(item);
            // The restored rating keeps the earlier server id, so it replaces the entry this job
            // changed.
            rating.setId(mRatingId);
            UserContextCacheImpl.getInstance().storeRating(mItemId, rating);

            storeRating(rating, ApiSyncStatus.SYNC_COMPLETE);
        }

        deleteFakeRating();
    }

    private void deleteFakeRating() {
        // Nothing happens when the rating already had a server id, because no temporary entry was
        // made.
        if (!StringUtils.isBlank(mTempId)) {
            ItemRating rating = createItemRating();
            rating.setId(mTempId);

            UserContextCacheImpl.getInstance().deleteRating(mItemId);
            // true is passed here, where storeRating passes false to UpdateRatingTask for the same
            // kind of rating object.
            UpdateRatingTask task = new UpdateRatingTask(WelreTorApplication.getInstance(), rating, true);
            task.execute();

            updateItemRatingSyncState(ApiSyncStatus.SYNC_COMPLETE, rating);
        }
    }

    private void storeRating(ItemRating rating, ApiSyncStatus syncStatus) {
        // For example, a first rating from createItemRating has a null id, so it is stored under
        // mTempId. A server reply that carries its own id keeps that id.
        if (StringUtils.isEmpty(rating.getId())) {
            rating.setId(mTempId);
        }

        UserContextCacheImpl.getInstance().storeRating(mItemId, rating);

        UpdateRatingTask updateRatingTask = new UpdateRatingTask(WelreTorApplication.getInstance(), rating, false);
        updateRatingTask.execute();

        updateItemRatingSyncState(syncStatus, rating);
    }

    private void updateItemRatingSyncState(ApiSyncStatus state, ItemRating rating) {
        // The state is keyed by rating id, so the temporary id and the server id are tracked as
        // separate entries.
        ApiSyncStateManager.updateItemSyncState(WelreTorApplication.getInstance(), UserAction.RATING, rating.getId(), state);
    }

}
