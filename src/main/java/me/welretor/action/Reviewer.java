package me.welretor.action;

import android.content.Context;

import javax.inject.Inject;

import me.welretor.WelreTorApplication;
import me.welretor.job.ApiJobManager;
import me.welretor.job.RatingJob;

/**
 * Posts the user's rating and review of an item. The rating is stored at once on the device and sent to the
 * server by a {@link RatingJob}, which waits for the network and is rolled back if the server refuses it.
 */
public class Reviewer {

    @Inject
    ApiJobManager mApiJobManager;

    /**
     * The cast requires the context's application to be a WelreTorApplication. The injected fields
     * are filled from its object graph, before any post.
     */
    public Reviewer(Context context) {
        ((WelreTorApplication) context.getApplicationContext()).getObjectGraph().inject(this);
    }

    public void postReview(String itemId, int rating, String comment) {
        // The rating is queued on the job manager, not sent here. The last argument of the job
        // stays null.
        mApiJobManager.addJobInBackground(new RatingJob(itemId, rating, comment, null));
    }
}
