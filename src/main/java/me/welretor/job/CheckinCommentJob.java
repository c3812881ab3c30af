/*
 * Queues a create or delete of a check-in comment. onAdded applies the change to the in-memory
 * activity feed item at once, and onRun sends it to the server once the queue has a network. Every
 * local change ends by handing mActivityFeedItem to UpdateActivityFeedItemTask. Jobs in the
 * "checkincomment_action" group run one at a time, and a run that throws is not retried.
 */
package me.welretor.job;

import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import java.util.ArrayList;
import java.util.List;

import me.welretor.WelreTorApplication;
import me.welretor.StateManager;
import me.welretor.api.ServerApi;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.network.NetworkRequestCallBack;
import me.welretor.api.services.ResponseException;
import me.welretor.events.ApiSyncStatus;
import me.welretor.image.Utils;
import me.welretor.model.CheckinComment;
import me.welretor.model.activityfeed.ActivityFeedItem;
import me.welretor.views.activityfeed.UpdateActivityFeedItemTask;

public class CheckinCommentJob extends Job {

    private String mActivityId;
    private CheckinComment mComment;
    private boolean mIsCreate;
    private ActivityFeedItem mActivityFeedItem;

    /**
     * isCreate picks the direction for both onAdded and onRun. The current user is stamped on the
     * comment here, before it is shown or sent.
     */
    public CheckinCommentJob(String actvityId, CheckinComment comment, boolean isCreate, ActivityFeedItem item) {
        super(new Params(Priority.HIGH).requireNetwork().persist().groupBy("checkincomment_action"));
        mActivityId = actvityId;
        mComment = comment;
        mIsCreate = isCreate;
        mActivityFeedItem = item;
        mComment.setUser(StateManager.getUser(WelreTorApplication.getInstance()));
    }

    @Override
    public void onAdded() {
        // locally add comment, ui will handle displaying it as 'not synced' or whatever

        if(Utils.isNetworkConnected(WelreTorApplication.getInstance())){
            // This state only records whether a network was seen when the job was queued; the
            // request itself still waits for onRun.
            mComment.setSyncState(ApiSyncStatus.SYNCING);
        }
        else{
            mComment.setSyncState(ApiSyncStatus.NOT_SYNCED);
        }
        if (mIsCreate){
            addCommentLocally();
        }
        else{
            deleteCommentLocally();
        }
    }

    @Override
    public void onRun() throws Throwable {
        if (mIsCreate){
            ServerApi.createComment(mActivityId, mComment, new NetworkRequestCallBack<CheckinComment>(){
                @Override
                protected void handleResponse(ApiResponse<CheckinComment> response) {
                    // The server's copy replaces the local one, so later steps use its fields
                    // rather than the ones built on the device.
                    mComment = response.getValue();
                    mComment.setSyncState(ApiSyncStatus.SYNC_COMPLETE);
                    addCommentLocally();

                }

                @Override
                protected void handleServerError(ResponseException error) {
                    super.handleServerError(error);
                    // The comment list is left as onAdded set it, and the feed item is pushed
                    // again as it stands.
                    updateCheckin();


                }
            });
        }

        else {
            // Deleting uses the comment's id, so the comment must be one the server already knows.
            ServerApi.deleteComment(mActivityId, mComment.getId(), new NetworkRequestCallBack<Void>(){
                @Override
                protected void handleResponse(ApiResponse<Void> response) {

                }

                @Override
                protected void handleServerError(ResponseException error) {
                    super.handleServerError(error);

                    updateCheckin();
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

    //------------ local updates


    private void addCommentToActivityFeedItem() {
        // A missing list is replaced, so setComments always receives a non-null list holding the
        // new comment.
        List<CheckinComment> commentList = mActivityFeedItem.getComments();
        if (commentList == null){
            commentList = new ArrayList<CheckinComment>();
        }
        commentList.add(mComment);
        mActivityFeedItem.setComments(commentList);

    }

    private void deleteCommentFromActivityFeedItem() {
        List<CheckinComment> commentList = mActivityFeedItem.getComments();
        if (commentList != null) {
            // remove matches by CheckinComment.equals and drops only the first match. A null list
            // is written back unchanged as null.
            commentList.remove(mComment);
        }
        mActivityFeedItem.setComments(commentList);

    }







    //----------- updates


    private void deleteCommentLocally() {

        deleteCommentFromActivityFeedItem();
        updateCheckin();
    }

    private void addCommentLocally() {

        addCommentToActivityFeedItem();
        updateCheckin();
    }



    private void updateCheckin() {
        // The whole feed item is pushed, so the task sees every comment change made to it so far.
        UpdateActivityFeedItemTask task = new UpdateActivityFeedItemTask(WelreTorApplication.getInstance(), mActivityFeedItem);
        task.execute();

    }

}
