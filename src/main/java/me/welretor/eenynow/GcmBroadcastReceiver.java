/*
 * Takes the incoming broadcast, redirects its intent to GcmIntentService in this package and
 * starts that service through WakefulBroadcastReceiver. A wake lock then keeps the device awake
 * until the service calls completeWakefulIntent.
 */
package me.welretor.eenynow;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("GcmIntentService", "Onreceive");
        ComponentName comp = new ComponentName(context.getPackageName(),GcmIntentService.class.getName());
        Log.d("GcmIntentService", context.getPackageName());
        // setComponent changes the received intent and returns it, so the same extras reach the
        // service.
        startWakefulService(context, (intent.setComponent(comp)));
        setResultCode(Activity.RESULT_OK);
    }
}
