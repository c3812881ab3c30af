/*
 * Stops work tied to a previous event. clean cancels every queued Volley request, clears all of
 * the app's notifications, starts the agenda alarm service with a CANCEL intent and cancels cache
 * tasks. When an AgendaAlarmCanceledEvent reaches this instance on the EventBus, a background
 * thread deletes the event-updater rows and notifies the listener. It then unregisters from the
 * bus and drops the listener. The constructor injects CacheManager and registers on the bus, and
 * the instance stays registered until that thread finishes.
 */
package me.welretor.util;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

import de.greenrobot.event.EventBus;

import javax.inject.Inject;

import me.welretor.WelreTorApplication;
import me.welretor.alarm.AgendaAlarmService;
import me.welretor.api.network.EventQueueManager;
import me.welretor.cache.service.CacheManager;
import me.welretor.db.dao.DDProvider;
import me.welretor.events.AgendaAlarmEvents;

public class OldEventPlumber {

    private static final String TAG = LogUtils.getTag(OldEventPlumber.class);

    private Context mContext;
    private EventCleanerListener mEventCleanerListener;

    @Inject
    CacheManager mCacheManager;

    public interface EventCleanerListener {
        void onCleaningComplete();
    }

    private boolean isCleaningDb;

    /**
     * Injection runs here, so mCacheManager is set before clean needs it; the application context
     * must be a WelreTorApplication, or the cast fails.
     */
    public OldEventPlumber(@NonNull Context context, EventCleanerListener eventCleanerListener) {
        mEventCleanerListener = eventCleanerListener;
        mContext = context.getApplicationContext();
        ((WelreTorApplication) mContext).inject(this);

        EventBus.getDefault().register(this);
    }

    /**
     * The four cancellations run in turn on the calling thread; database deletion waits for the
     * alarm-cancelled event instead.
     */
    public void clean() {
        // cancel all pending network calls
        cancelPendingNetworkRequests();

        // cancel notification
        cancelNotificationFromOldEvent();

        // cancel pending agenda notifications
        cancelPendingAgendaNotifications();

        // cancel pending cache tasks
        cancelPendingCacheTask();
    }

    public void removeListener() {
        mEventCleanerListener = null;
    }

    /**
     * isCleaningDb is only ever set to true, so repeated events start at most one deletion thread
     * per instance.
     */
    public void onEvent(AgendaAlarmEvents.AgendaAlarmCanceledEvent agendaAlarmCanceledEvent) {
        if (!isCleaningDb) {
            isCleaningDb = true;
            cleanOldDB();
        }
    }

    private void cancelNotificationFromOldEvent() {
        NotificationManager notificationManager =
                (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // cancelAll clears every notification the app posted, not only those of the old event.
        notificationManager.cancelAll();
    }

    private void cancelPendingAgendaNotifications() {
        Intent service = AgendaAlarmService.createIntent(mContext, "CANCEL");
        mContext.startService(service);
    }

    private void cancelPendingNetworkRequests() {
        EventQueueManager eventQueueManager = EventQueueManager.getInstance(mContext);
        RequestQueue requestQueue = eventQueueManager.getRequestQueue();
        // The filter accepts every request, so the whole shared queue is cancelled.
        requestQueue.cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                return true;
            }
        });
    }

    private void cancelPendingCacheTask() {
        mCacheManager.cancelAllTask();
    }

    /**
     * The delete runs off the caller's thread. The listener is called only if the delete succeeds,
     * and the finally block unregisters and clears the listener either way, so the listener hears
     * at most once.
     */
    private void cleanOldDB() {
        Thread cleanDb = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (isCleaningDb) {
                        // Null selection and arguments delete every row at that content URI.
                        mContext.getContentResolver().delete(DDProvider.EventUpdater.CONTENT_URI, null, null);
                    }

                    if (mEventCleanerListener != null) {
                        mEventCleanerListener.onCleaningComplete();
                    }
                } catch (Exception e) {
                    DDLog.e(TAG, e.getMessage(), e);
                } finally {
                    stop();
                }
            }
        });

        cleanDb.start();
    }

    private void stop() {
        EventBus.getDefault().unregister(this);
        removeListener();
    }
}
