package me.welretor.util.offline;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;

import java.util.HashMap;
import java.util.Map;

import me.welretor.util.DDLog;

/**
 * Watches the device's connectivity. Handlers registered with a message code get that message each time the
 * connectivity changes (arg1 is the new {@link State} ordinal). When the network comes back, the offline task
 * queue (CacheBoundService) is started again so that leads captured offline are sent.
 */
public class NetworkConnectivityManager {

    private static final String TAG = "NetworkConnectivity";

    public enum State {
        UNKNOWN,
        CONNECTED,
        NOT_CONNECTED
    }

    /**
     * One message code per handler; registering the same handler again replaces its code.
     */
    private final Map<Handler, Integer> mHandlers = new HashMap<Handler, Integer>();
    private final ConnectivityBroadcastReceiver mReceiver = new ConnectivityBroadcastReceiver();
    private Context mContext;
    private boolean mListening;
    private State mState = State.UNKNOWN;

    /**
     * Without a context, getNetworkState returns the stored state, UNKNOWN, until startListening.
     */
    public NetworkConnectivityManager() {
    }

    public NetworkConnectivityManager(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Starts listening to connectivity changes; does nothing when already listening.
     */
    public synchronized void startListening(Context context) {
        if (!mListening) {
            // The context passed here replaces the one from the constructor.
            mContext = context.getApplicationContext();
            // Read at start, so the first broadcast is compared against the real state and not
            // UNKNOWN.
            mState = readState(mContext);
            IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            mContext.registerReceiver(mReceiver, filter);
            mListening = true;
        }
    }

    public synchronized void stopListening() {
        if (mListening) {
            mContext.unregisterReceiver(mReceiver);
            mListening = false;
        }
    }

    /**
     * @param handler the handler to notify of connectivity changes
     * @param what    the message code the handler is sent
     */
    public synchronized void registerHandler(Handler handler, int what) {
        // Registering does not start listening; startListening must be called separately.
        mHandlers.put(handler, what);
    }

    public synchronized void unregisterHandler(Handler handler) {
        mHandlers.remove(handler);
        // Removing the last handler also stops listening.
        if (mHandlers.isEmpty()) {
            stopListening();
        }
    }

    /**
     * @return the current state of the network, read from the system when possible
     */
    public synchronized State getNetworkState() {
        if (mContext != null) {
            return readState(mContext);
        }
        return mState;
    }

    private static State readState(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return State.UNKNOWN;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected() ? State.CONNECTED : State.NOT_CONNECTED;
    }

    private synchronized void onConnectivityChanged(Context context, Intent intent) {
        State previous = mState;
        // The broadcast's no-connectivity flag is taken as is, without asking the system.
        if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
            mState = State.NOT_CONNECTED;
        } else {
            mState = readState(context);
        }
        DDLog.i(TAG, "network state " + previous + " -> " + mState);

        // A copy is iterated, so handlers may register or unregister meanwhile without a
        // ConcurrentModificationException.
        for (Map.Entry<Handler, Integer> entry : new HashMap<Handler, Integer>(mHandlers).entrySet()) {
            // arg1 is the State ordinal, so receivers read State.values()[msg.arg1]; arg2 is
            // always 0.
            Message message = Message.obtain(entry.getKey(), entry.getValue(), mState.ordinal(), 0);
            entry.getKey().sendMessage(message);
        }

        // Restarts only on a change into CONNECTED, from UNKNOWN too. Repeated CONNECTED
        // broadcasts do not restart the queue.
        if (mState == State.CONNECTED && previous != State.CONNECTED) {
            // the offline queue stopped while waiting for the network: run it again
            context.startService(new Intent(context, CacheBoundService.class));
        }
    }

    private class ConnectivityBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts with other actions are ignored.
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                onConnectivityChanged(context, intent);
            }
        }
    }
}
