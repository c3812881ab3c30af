package me.welretor.job;

import com.path.android.jobqueue.Job;

import me.welretor.events.ApiSyncStatus;

/**
 * Posted on the EventBus by a job when its server call starts, succeeds or fails
 */
public class JobStatusEvent {

    public final ApiSyncStatus mApiSyncStatus;
    public final Job mJob;

    public JobStatusEvent(ApiSyncStatus apiSyncStatus, Job job) {
        mApiSyncStatus = apiSyncStatus;
        mJob = job;
    }

    @Override
    public String toString() {
        // Shows only the job's class name, or null when there is no job.
        return "JobStatusEvent{" + mApiSyncStatus + ", " + (mJob != null ? mJob.getClass().getSimpleName() : null) + "}";
    }
}
