/*
 * Drains the offline lead queue one lead at a time on the IntentService worker thread.
 * onHandleIntent takes the queue and connectivity manager from the application, then executeNext
 * peeks the next lead, sleeps until its try-next stamp if needed, and hands it to a LeadTask with
 * this service as callback. onSuccess and onTaskFailed write the outcome back through an update
 * action and clear or set isRuning, which gates the loop. Progress is broadcast as ApiSyncEvent on
 * the default EventBus.
 */
package me.welretor.util.offline;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import de.greenrobot.event.EventBus;

import java.util.List;

import me.welretor.WelreTorApplication;
import me.welretor.StateManager;
import me.welretor.api.services.ResponseException;
import me.welretor.events.ApiSyncEvent;
import me.welretor.events.ApiSyncStatus;
import me.welretor.model.Lead;
import me.welretor.util.DDLog;

/**
 * A service that execute all cached offline tasks.
 */
public class CacheBoundService extends IntentService implements TaskCallback {

    private static final String TAG = "CacheBoundService";

    private static final long ONE_MIN = 60 * 1000L;

    private LeadTaskQueueHelper leadTaskQueue;

    private Handler handler;

    private NetworkConnectivityManager connectivityManager;

    public static final int HANDLER_KEY = 102;

    /**
     * True while a lead task is outstanding or while waiting for the network; executeNext neither
     * starts nor continues while it is set.
     */
    private boolean isRuning;

    private boolean isSleeping = false;

    public CacheBoundService() {
        super(CacheBoundService.class.getSimpleName());
    }

    public boolean isSleeping() {
        return isSleeping;
    }

    public void setSleeping(boolean sleeping) {
        isSleeping = sleeping;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        leadTaskQueue = WelreTorApplication.getInstance().provideLeadTaskQueue();
        connectivityManager = WelreTorApplication.getInstance().getConnectivityManager();
        executeNext();
    }

    @Override
    public void onSuccess(Object response, Object taskObject) {
        /**
         * Update Local DB with server response
         */
        Lead successLead = (Lead) taskObject;
        // The response list must hold at least one lead, the server's version. The temp id is
        // copied from the queued lead so the local row keyed by temp id is the one updated and
        // removed.
        Lead responseLead = ((List<Lead>) response).get(0);
        responseLead.setSynced(true);
        responseLead.setTempId(successLead.getTempId());
        updateLeadInDb(responseLead, true);
        leadTaskQueue.remove(responseLead);
        isRuning = false;
    }

    @Override
    public void onTaskFailed(Exception e, Object taskObject) {
        Lead lead = (Lead) taskObject;
        if (e instanceof ResponseException) {
            int errorCode = ((ResponseException) e).getErrorCode();
            // Error code 1000 takes the wait-for-network branch: the lead is stored as neither
            // synced nor syncing with shouldSync false, and isRuning stays true so no other lead
            // is tried. Failures that are not ResponseException change nothing.
            if (errorCode == 1000) {
                //wait for network
                isRuning = true;
                startMonitoringNetwork();
                EventBus.getDefault().postSticky(new ApiSyncEvent(ApiSyncStatus.NO_NETWORK));
                lead.setSynced(false);
                lead.setSyncing(false);
                updateLeadInDb(lead, false);
            } else {
                // Any other server error schedules a retry: the count rises and the next try time
                // moves out by the back-off, so peek, ordered by try time, reaches other leads
                // first.
                isRuning = false;
                lead.setNumberOFRetries(lead.getNumberOFRetries() + 1);
                long tryNextStamp = System.currentTimeMillis() + gettryNextTime(lead.getNumberOFRetries());
                lead.setTryNextStamp(tryNextStamp);
                lead.setSynced(false);
                lead.setSyncing(false);
                updateLeadInDb(lead, true);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * After syncLead the loop goes on only if a callback has already cleared isRuning by the time
     * execute returns; otherwise it ends after one lead. NOTHING_TO_SYNC is posted only when the
     * queue is empty.
     */
    private void executeNext() {
        if (!StateManager.isLoggedIn(WelreTorApplication.getInstance()) || isRuning) {
            return;
        }

        Lead lead = leadTaskQueue.peek();

        while (lead != null && !isRuning) {
            if (lead.getTryNextStamp() <= System.currentTimeMillis()) {
                syncLead(lead);
            } else {
                try {
                    isSleeping = true;
                    Thread.sleep(lead.getTryNextStamp() - System.currentTimeMillis());
                    syncLead(lead);
                } catch (InterruptedException e) {
                    isSleeping = false;
                    DDLog.e(TAG, e.getLocalizedMessage(), e);
                    syncLead(lead);
                }
            }
            lead = leadTaskQueue.peek();
        }

        if (lead == null) {
            EventBus.getDefault().post(new ApiSyncEvent(ApiSyncStatus.NOTHING_TO_SYNC));
        }
    }

    private void syncLead(Lead lead) {
        EventBus.getDefault().post(new ApiSyncEvent(ApiSyncStatus.SYNCING));
        // Drops any sticky status such as NO_NETWORK so new subscribers don't see a stale one.
        EventBus.getDefault().removeStickyEvent(ApiSyncEvent.class);
        LeadTask leadTask = new LeadTask(lead);
        // Marking the lead as syncing keeps peek, which skips rows with lead_is_syncing set, from
        // returning it again.
        lead.setSynced(false);
        lead.setSyncing(true);
        updateLeadInDb(lead, true);
        isRuning = true;
        leadTask.execute(this);
    }

    /**
     * Doubles per retry: 1 retry waits 2 minutes, 3 wait 8, 5 wait 32; from 6 on it is a flat 30
     * minutes.
     */
    private long gettryNextTime(int numRetries) {
        if (numRetries > 5) {
            return 30 * ONE_MIN;
        } else {
            return (long) (ONE_MIN * (Math.pow(2, numRetries)));
        }
    }

    private void startMonitoringNetwork() {
        // The handler is built once; each call registers it again and restarts listening, and it
        // unregisters itself once a message finds the state CONNECTED.
        if (handler == null) {
            handler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    if (msg.what == HANDLER_KEY) {
                        if (connectivityManager.getNetworkState() == NetworkConnectivityManager.State.CONNECTED) {
                            connectivityManager.unregisterHandler(handler);
                            DDLog.i("Offline", "network connected");
                        }
                        return true;
                    }
                    return false;
                }
            });
            connectivityManager.registerHandler(handler, HANDLER_KEY);
            connectivityManager.startListening(WelreTorApplication.getInstance());
        } else {
            connectivityManager.registerHandler(handler, HANDLER_KEY);
            connectivityManager.startListening(WelreTorApplication.getInstance());
        }
    }

    private void updateLeadInDb(Lead lead, boolean shouldSync) {
        LeadContentProviderAction updateLeadAction = new LeadContentProviderAction(this, LeadContentProviderAction.LeadContentProviderActionOperations.UPDATE);
        updateLeadAction.setShouldSync(shouldSync);
        updateLeadAction.execute(lead);
    }

}
