/*
 * Sends a message about an item and reports progress on the EventBus as JobStatusEvents. SYNCING
 * is posted when the run starts, then SYNC_COMPLETE or ERROR comes from the callback. The job
 * shares the "follower_action" group with FollowerJob, so the queue runs these jobs and follow
 * changes one at a time. Nothing is stored locally, so there is nothing to undo.
 */
package me.welretor.job;

import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import de.greenrobot.event.EventBus;

import me.welretor.api.ServerApi;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.network.NetworkRequestCallBack;
import me.welretor.api.services.ResponseException;
import me.welretor.events.ApiSyncStatus;
import me.welretor.model.ItemMessage;

public class RequestMeetingJob extends Job {

    public static final String FOLLOWER_ACTION = "follower_action";
    public String mItemId;
    public String mBody;


    public RequestMeetingJob(String itemId, String body) {

        super(new Params(Priority.HIGH).requireNetwork().persist().groupBy(FOLLOWER_ACTION));
        mItemId = itemId;
        mBody = body;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        EventBus.getDefault().post(new JobStatusEvent(ApiSyncStatus.SYNCING, this));

        ServerApi.sendMessage(mItemId, mBody, new NetworkRequestCallBack<ItemMessage>() {
            @Override
            protected void handleResponse(ApiResponse<ItemMessage> response) {
                // RequestMeetingJob.this is needed because a plain this here is the callback, not
                // the job.
                EventBus.getDefault().post(new JobStatusEvent(ApiSyncStatus.SYNC_COMPLETE, RequestMeetingJob.this));
            }

            @Override
            protected void handleServerError(ResponseException error) {
                super.handleServerError(error);
                EventBus.getDefault().post(new JobStatusEvent(ApiSyncStatus.ERROR, RequestMeetingJob.this));
            }
        });
    }

    @Override
    protected void onCancel() {

    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        return false;
    }
}
