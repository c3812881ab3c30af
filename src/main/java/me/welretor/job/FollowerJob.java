/*
 * Toggles whether the current user follows mUserId. The constructor reads the follow cache to
 * choose follow or unfollow, onAdded updates the cache first, and onRun sends the request. When
 * the cache reports completion, ConnectionsUpdateProviderTask runs with isFollowAction as its
 * direction. A server error flips isFollowAction and runs the opposite cache step, so the
 * connections task is told about the revert.
 */
package me.welretor.job;

import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import me.welretor.WelreTorApplication;
import me.welretor.api.ServerApi;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.network.NetworkRequestCallBack;
import me.welretor.api.services.ResponseException;
import me.welretor.cache.UserContextCacheImpl;
import me.welretor.model.User;
import me.welretor.ui.ConnectionsUpdateProviderTask;

public class FollowerJob extends Job {

    public FollowerJob(String userId) {
        super(new Params(Priority.HIGH).requireNetwork().persist().groupBy("follower_action"));

        mUserId = userId;
        // The direction is chosen once, when the job is built. The field declarations below are
        // initialized before this body runs, so they do not reset it.
        isFollowAction = !UserContextCacheImpl.getInstance().isFollowing(mUserId);
    }

    private boolean isFollowAction = false;
    private String mUserId;

    @Override
    public void onAdded() {
        // update stores then fire network call
        if(isFollowAction){
            addFollowing();
        }
        else{
            deleteFollowing();
        }    }

    @Override
    public void onRun() throws Throwable {
        if (isFollowAction){
            ServerApi.followUser(mUserId, new NetworkRequestCallBack<User>(){

                @Override
                protected void handleResponse(ApiResponse<User> response) {

                }

                @Override
                protected void handleServerError(ResponseException error) {
                    super.handleServerError(error);
                    // The flag is flipped before deleteFollowing, so the connections task started
                    // from its callback gets false, matching the removal.
                    isFollowAction = false;
                    deleteFollowing();

                }
            });


        } else {
            ServerApi.unFollowUser(mUserId, new NetworkRequestCallBack<User>(){

                @Override
                protected void handleResponse(ApiResponse<User> response) {
                }

                @Override
                protected void handleServerError(ResponseException error) {
                    super.handleServerError(error);
                    isFollowAction = true;
                    addFollowing();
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



    private void deleteFollowing() {
        UserContextCacheImpl.getInstance().deleteFollowing(mUserId, new UserContextCacheImpl.UserSyncCompleteCallback() {
            @Override
            public void onCompleted() {
                // This runs only after the cache reports the change done, so the task reads the
                // updated state.
                updateConnectionsData();
            }
        });

    }

    private void addFollowing() {
        UserContextCacheImpl.getInstance().storeFollowing(mUserId, new UserContextCacheImpl.UserSyncCompleteCallback() {
            @Override
            public void onCompleted() {
                updateConnectionsData();
            }
        });
    }

    private void updateConnectionsData(){
        // isFollowAction is read when the callback fires, not when the cache call started, so a
        // flip made on error is seen here.
        ConnectionsUpdateProviderTask connectionsTask = new ConnectionsUpdateProviderTask(WelreTorApplication.getInstance(), isFollowAction);
        connectionsTask.execute(mUserId);

    }
}
