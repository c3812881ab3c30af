package me.welretor;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Follows the app's activities (registered by {@link WelreTorApplication}) to tell whether the app is in the
 * foreground: it is while at least one of its activities is started. Activities ask it in their onStop, after
 * their own stop has been counted, to know whether the app just went to the background.
 */
public class ActivityLifeCycleHandler implements Application.ActivityLifecycleCallbacks {

    /** The handler of the running application (a new application starts counting afresh). */
    private static volatile ActivityLifeCycleHandler sCurrent;

    private int mStartedActivities;

    public ActivityLifeCycleHandler() {
        // The latest handler replaces any earlier one, so a new application starts counting from
        // zero and isAppInForeground reads only its count.
        sCurrent = this;
    }

    /**
     * @return true while one of the app's activities is visible
     */
    public static boolean isAppInForeground() {
        ActivityLifeCycleHandler current = sCurrent;
        // False until a handler exists, so nothing counts as foreground before the application
        // registers one.
        return current != null && current.getStartedActivities() > 0;
    }

    /**
     * Synchronized like the callbacks, so a read from another thread sees the latest count.
     */
    private synchronized int getStartedActivities() {
        return mStartedActivities;
    }

    @Override
    public synchronized void onActivityStarted(Activity activity) {
        mStartedActivities++;
    }

    @Override
    public synchronized void onActivityStopped(Activity activity) {
        // Keeps the count from going below zero when stops outnumber the starts counted.
        if (mStartedActivities > 0) {
            mStartedActivities--;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // only started/stopped count for the foreground
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // only started/stopped count for the foreground
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // only started/stopped count for the foreground
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        // nothing to keep
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // only started/stopped count for the foreground
    }
}
