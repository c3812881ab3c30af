/*
 * Sends a message to a user and reports progress on the EventBus as JobStatusEvents. SYNCING is
 * posted when the run starts, then SYNC_COMPLETE or ERROR comes from the callback. Nothing is
 * changed locally, so there is nothing to undo on failure.
 */
package me.welretor.job;

import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import de.greenrobot.event.EventBus;

import me.welretor.api.ServerApi;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.model.v2.requests.UserMessage;
import me.welretor.api.network.NetworkRequestCallBack;
import me.welretor.api.services.ResponseException;
import me.welretor.events.ApiSyncStatus;

public class MailUserJob extends Job {

    public String mUserId;
    private String mMessage;

    public MailUserJob(String userId, String message) {
        super(new Params(Priority.HIGH).requireNetwork().persist().groupBy("mail_user_action"));

        mUserId = userId;
        mMessage = message;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        // This is posted in onRun, not onAdded, so SYNCING means the request is being made, not
        // only queued.
        EventBus.getDefault().post(new JobStatusEvent(ApiSyncStatus.SYNCING, this));
        ServerApi.mailUser(mUserId, mMessage, new NetworkRequestCallBack<UserMessage>(){

            @Override
            protected void handleResponse(ApiResponse<UserMessage> response) {
                // MailUserJob.this is needed because a plain this here is the callback; listeners
                // receive the job itself.
                EventBus.getDefault().post(new JobStatusEvent(ApiSyncStatus.SYNC_COMPLETE, MailUserJob.this));
            }

            @Override
            protected void handleServerError(ResponseException error) {
                super.handleServerError(error);
                EventBus.getDefault().post(new JobStatusEvent(ApiSyncStatus.ERROR, MailUserJob.this));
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
