/*
 * Records the user's answer to a satisfaction survey. onAdded stores the answer in the cache at
 * once, and onRun sends it to the server. Only a response whose value is TRUE keeps the answer.
 * False, a null value or a server error deletes the cached answer by its id.
 */
package me.welretor.job;

import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import me.welretor.api.ServerApi;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.network.NetworkRequestCallBack;
import me.welretor.api.services.ResponseException;
import me.welretor.cache.UserContextCacheImpl;

public class SatisfactionJob extends Job {

    public static final String SATISFACTION_ACTION = "satisfaction_action";
    public long mSatisfactionId;
    public int mRating;

    public SatisfactionJob(long satisfactionId, int rating) {
        super(new Params(Priority.HIGH).requireNetwork().persist().groupBy(SATISFACTION_ACTION));

        mSatisfactionId = satisfactionId;
        mRating = rating;
    }

    @Override
    public void onAdded() {
        // The answer is stored before the request so it shows at once, and rollback removes it if
        // the server refuses.
        storeSatisfactionResponse();
    }

    @Override
    public void onRun() throws Throwable {
        ServerApi.createSatisfactionResponse(mSatisfactionId, mRating, new NetworkRequestCallBack<Boolean>() {
            @Override
            protected void handleResponse(ApiResponse<Boolean> response) {
                // Boolean.TRUE.equals treats a null value as a refusal and cannot throw while
                // unboxing.
                if (Boolean.TRUE.equals(response.getValue())) {
                    // This writes the same id and rating again, leaving the cache as onAdded set
                    // it.
                    storeSatisfactionResponse();
                } else {
                    rollback();
                }
            }

            @Override
            protected void handleServerError(ResponseException error) {
                // roll back
                rollback();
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

    private void rollback() {
        UserContextCacheImpl.getInstance().deleteSatisfactionResponse(mSatisfactionId);
    }

    private void storeSatisfactionResponse() {
        UserContextCacheImpl.getInstance().storeSatisfactionResponse(mSatisfactionId, mRating);
    }
}
