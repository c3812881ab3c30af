/*
 * Toggles the current user's like on an activity feed item. The constructor reads the like cache
 * to decide between like and unlike, onAdded applies that to the cache and the item's like list at
 * once, and onRun sends the matching request. A server error undoes the local change by running
 * the opposite local step. Every local step ends by pushing the item through
 * UpdateActivityFeedItemTask.
 */
package me.welretor.job;

import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import me.welretor.WelreTorApplication;
import me.welretor.StateManager;
import me.welretor.api.ServerApi;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.network.NetworkRequestCallBack;
import me.welretor.api.services.ResponseException;
import me.welretor.cache.UserContextCacheImpl;
import me.welretor.events.ApiSyncStatus;
import me.welretor.model.LikeCheckIn;
import me.welretor.model.activityfeed.ActivityFeedItem;
import me.welretor.views.activityfeed.UpdateActivityFeedItemTask;

public class CheckinLikerJob extends Job {

    private ActivityFeedItem mActivityFeedItem;

    public CheckinLikerJob(ActivityFeedItem checkIn) {
        super(new Params(Priority.HIGH).requireNetwork().persist().groupBy("like_action"));

        mActivityFeedItem = checkIn;
        // The direction is fixed when the job is built and stays the same even if the cache
        // changes before the job runs.
        isLikeAction = !UserContextCacheImpl.getInstance().isLiked(mActivityFeedItem);
    }

    /**
     * Field initializers run before the constructor body, so this false does not overwrite the
     * value set in the constructor.
     */
    private boolean isLikeAction = false;

    @Override
    public void onAdded() {
        if(isLikeAction){
            addCurrentUserLike();
        }
        else{
            // remove like;
            deleteCurrentUserLike();
        }
        // SYNC_COMPLETE is posted as soon as the local change is made, before any request is sent.
        EventBus.getDefault().post(new JobStatusEvent(ApiSyncStatus.SYNC_COMPLETE, this));
    }

    @Override
    public void onRun() throws Throwable {
        if (isLikeAction){
            ServerApi.createLike(mActivityFeedItem.getActivityId(), new NetworkRequestCallBack<LikeCheckIn>(){

                @Override
                protected void handleResponse(ApiResponse<LikeCheckIn> response) {
                }

                @Override
                protected void handleServerError(ResponseException error) {
                    super.handleServerError(error);
                    // delete like in progress
                    deleteCurrentUserLike();
                }
            });


        } else {
            ServerApi.deleteLike(mActivityFeedItem.getActivityId(), new NetworkRequestCallBack<Void>(){

                @Override
                protected void handleResponse(ApiResponse<Void> response) {
                }

                @Override
                public void handleServerError(ResponseException error) {
                    // Reverting a failed unlike puts the like back with a newly built LikeCheckIn
                    // and stores it in the cache again.
                    addCurrentUserLike();
                }
            });

        }
    }

    @Override
    protected void onCancel() {
    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        return false;
    }


    // ---------- Local Updates


    private void addCurrentUserLike() {
        // The cache is keyed by the item's mapping id, while the server requests use its activity
        // id.
        UserContextCacheImpl.getInstance().storeLike(mActivityFeedItem.getMappingId());


        LikeCheckIn myLike = new LikeCheckIn();
        myLike.setCheckInId(mActivityFeedItem.getMappingId());
        myLike.setUser(StateManager.getUser(WelreTorApplication.getInstance()));
        myLike.setUserId(StateManager.getUserId(WelreTorApplication.getInstance()));
        // A null list is replaced with an empty one so the add below has a list to append to.
        if (mActivityFeedItem.getLikes() == null){
            List<LikeCheckIn> likeCheckins = new ArrayList<>();
            mActivityFeedItem.setLikes(likeCheckins);
        }
        mActivityFeedItem.getLikes().add(myLike);

        updateFeedData();
    }

    private void deleteCurrentUserLike() {
        UserContextCacheImpl.getInstance().deleteLike(mActivityFeedItem.getMappingId());

        List<LikeCheckIn> likes = mActivityFeedItem.getLikes();
        if (likes != null) {
            for (int i = 0; i < likes.size(); i++) {
                LikeCheckIn like = likes.get(i);
                // The match is made on the nested user's id, so each like in the list needs a
                // non-null user. The break stops the index loop right after the removal, so the
                // shifted indices are never read.
                if (like.getUser().getId().equals(StateManager.getUserId(WelreTorApplication.getInstance()))) {
                    likes.remove(i);
                    // note : this will only delete the first instance of an id,
                    // a better way could be to keep track of user id's
                    break;
                }
            }
        }

        updateFeedData();
    }


    private void updateFeedData() {
        UpdateActivityFeedItemTask task = new UpdateActivityFeedItemTask(WelreTorApplication.getInstance(), mActivityFeedItem);
        task.execute();
    }
}
