/*
 * Stores the signed-in user's identity and event in a private SharedPreferences file, then builds
 * support emails from those stored values rather than from the live session. Both the constructor
 * and showSupport refresh the stored identity first, so a request reflects the latest user and
 * event. When no user is signed in, the last stored identity is kept and still used. The request
 * body is read back from the preferences, padded with the app version and device model, and handed
 * to the email app through an email intent.
 */
package me.welretor.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.Toast;

import me.welretor.EventConfigManager;
import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.cloudconfig.CloudConfigSetting;
import me.welretor.image.Utils;
import me.welretor.model.Admin;
import me.welretor.model.User;
import me.welretor.ui.util.UIUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * The app's support channel: a support request is an email to the event's support address (setting SupportEmail,
 * else the app's {@code support_email_address}) that carries who is asking, from which event and which device.
 * <p>
 * Creating the helper registers the identity of the signed-in user for support (done when an event is chosen), so
 * that requests name the account even when asked for later.
 */
public class SupportAppHelper {

    private static final String TAG = Utils.getLoggerTag(SupportAppHelper.class);
    private static final String PREFS = "support_identity";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_NAME = "name";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_EVENT_ID = "event_id";
    private static final String KEY_EVENT_NAME = "event_name";

    /**
     * Application context, so the helper does not hold on to the activity it was created with.
     */
    private final Context mContext;

    public SupportAppHelper(Context context) {
        mContext = context.getApplicationContext();
        registerIdentity();
    }

    /**
     * Opens the user's email app on a support request.
     */
    public void showSupport(Activity activity) {
        // Refreshed before building the body, because the user or event may have changed since the
        // helper was created.
        registerIdentity();
        String supportEmail = CloudConfigFileManager.getSetting(activity, CloudConfigSetting.SUPPORT_EMAIL,
                activity.getString(R.string.support_email_address));
        String subject = activity.getString(R.string.support_request_subject, activity.getString(R.string.app_name));
        Intent intent = UIUtils.newEmailIntent(supportEmail, subject, buildRequestBody(), null);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // With no app able to handle the email intent, the user gets a short toast instead of
            // the request.
            DDLog.e(TAG, e.getMessage(), e);
            Toast.makeText(activity, R.string.no_email_client, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Without a signed-in user it returns early, leaving the previously stored identity untouched.
     * The email address falls back to the login username when the profile has none. commit()
     * writes the values synchronously.
     */
    private void registerIdentity() {
        User user = StateManager.getUser(mContext);
        if (user == null) {
            return;
        }
        Admin event = EventConfigManager.getInstance(mContext).getEventConfig();
        String email = StringUtils.isNotBlank(user.getEmailAddress()) ? user.getEmailAddress()
                : StateManager.getUsername(mContext);
        prefs().edit()
                .putString(KEY_USER_ID, user.getId())
                .putString(KEY_NAME, user.createFullUserNameString())
                .putString(KEY_EMAIL, email)
                .putString(KEY_EVENT_ID, event.getId())
                .putString(KEY_EVENT_NAME, event.getName())
                .commit();
    }

    private String buildRequestBody() {
        SharedPreferences prefs = prefs();
        // The two leading newlines leave room above the separator for the user to type their
        // question.
        StringBuilder body = new StringBuilder("\n\n-----\n");
        appendLine(body, "User", prefs.getString(KEY_NAME, null));
        appendLine(body, "Email", prefs.getString(KEY_EMAIL, null));
        appendLine(body, "User id", prefs.getString(KEY_USER_ID, null));
        appendLine(body, "Event", prefs.getString(KEY_EVENT_NAME, null));
        appendLine(body, "Event id", prefs.getString(KEY_EVENT_ID, null));
        // getVersionName returns null when the package cannot be found, and appendLine then leaves
        // the "App version" line out.
        appendLine(body, "App version", getVersionName());
        appendLine(body, "Device", Build.MODEL + " (" + Build.PRODUCT + "), Android " + Build.VERSION.RELEASE);
        return body.toString();
    }

    /**
     * Skips null or blank values, so the body never has a line with a label and no value.
     */
    private static void appendLine(StringBuilder body, String label, String value) {
        if (StringUtils.isNotBlank(value)) {
            body.append(label).append(": ").append(value).append('\n');
        }
    }

    private String getVersionName() {
        try {
            return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            DDLog.e(TAG, e.getMessage(), e);
            return null;
        }
    }

    private SharedPreferences prefs() {
        return mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
