/*
 * Stand-in for com.google.android.gms.gcm.GoogleCloudMessaging (Google Play services GCM, not served by any
 * registry here, and GCM itself is shut down). Only the members the app calls: getInstance and register.
 * register answers a registration id as GCM does: one id per app install and sender, the same on every call,
 * made here from a random UUID kept in the stand-in's own preferences. Pushes are delivered to the app by sending
 * its GCM receiver the intent, as GCM would.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.Arrays;
import java.util.UUID;

public class GoogleCloudMessaging {

    private static final String PREFS = "gcm_standin";

    private final Context mContext;

    private GoogleCloudMessaging(Context context) {
        mContext = context.getApplicationContext();
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    /**
     * @return the registration id of this install for the given senders
     * @throws IllegalArgumentException when no sender is given, as GCM does
     */
    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IllegalArgumentException("No senderIds");
        }
        String[] senders = senderIds.clone();
        Arrays.sort(senders);
        String key = "regid_" + mContext.getPackageName() + "_" + Arrays.toString(senders);
        SharedPreferences prefs = mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        synchronized (GoogleCloudMessaging.class) {
            String registrationId = prefs.getString(key, null);
            if (registrationId == null) {
                registrationId = "APA91b" + UUID.randomUUID().toString().replace("-", "");
                prefs.edit().putString(key, registrationId).commit();
            }
            return registrationId;
        }
    }
}
