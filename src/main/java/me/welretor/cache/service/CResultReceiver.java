package me.welretor.cache.service;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

/**
 * A ResultReceiver whose results go to a Receiver that can be set and cleared
 * (so a fragment or activity that goes away is not called any more).
 */
public class CResultReceiver extends ResultReceiver {

    public interface Receiver {
        void onReceiveResult(int resultCode, Bundle resultData);
    }

    private Receiver mReceiver;

    public CResultReceiver(Handler handler) {
        super(handler);
    }

    public void setReceiver(Receiver receiver) {
        mReceiver = receiver;
    }

    public void clearReceiver() {
        mReceiver = null;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        // The receiver is copied to a local so that a clearReceiver() between the check and the
        // call cannot lead to a NullPointerException.
        Receiver receiver = mReceiver;
        // Results that arrive while no receiver is set are dropped, not kept for a later receiver.
        if (receiver != null) {
            receiver.onReceiveResult(resultCode, resultData);
        }
    }
}
