/*
 * Turns a failed API call's ResponseException into a user-facing reaction chosen by its error
 * code. Codes 115, 117 and 1400 log the user out, return to onboarding and show a session-expired
 * toast; 2000 opens profile creation; 2001 shows the guest logout dialog; any other code may show
 * the exception message as a long toast.
 */
package me.welretor.action;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import java.util.Locale;

import me.welretor.R;
import me.welretor.api.services.ResponseException;
import me.welretor.image.Utils;
import me.welretor.ui.OnboardingFlowActivity;
import me.welretor.ui.dialog.GuestModeLogoutAlertDialog;
import me.welretor.ui.linkedinprofileimporter.CreateProfileActivity;

import org.apache.commons.lang3.StringUtils;

public class ApiErrorHandler {
    Context mContext;

    public ApiErrorHandler(Activity context) {
        this.mContext = context;
    }

    public void onError(ResponseException e) {
        if(e.getErrorCode() == 115 || e.getErrorCode() == 117 || e.getErrorCode() == 1400){
            Intent intent = OnboardingFlowActivity.createIntent(mContext);
            // If onboarding is already in the task, CLEAR_TOP removes the activities above it
            // instead of stacking a new copy.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            Utils.logout(mContext);
            mContext.startActivity(intent);
            Toast.makeText(mContext, R.string.session_expired_please_login_again_, Toast.LENGTH_LONG).show();
        }
        else if(e.getErrorCode() == 2000){  // Please update your profile
            Intent intent = CreateProfileActivity.createProfileActivityIntent(mContext);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        } else if (e.getErrorCode() == 2001) {  // Guest User
            GuestModeLogoutAlertDialog guestModeLogoutDialog = new GuestModeLogoutAlertDialog(mContext);
            guestModeLogoutDialog.show();
        } else {
            // The message is shown only if it is not blank, does not contain "peer" in any letter
            // case, and the code is not 1000; for example, code 500 with the message "Peer
            // unverified" shows nothing.
            if (StringUtils.isNotBlank(e.getMessage()) && !e.getMessage().toLowerCase(Locale.US).contains("peer") && !(e.getErrorCode() == 1000)) {
                Toast.makeText(mContext, e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

}
