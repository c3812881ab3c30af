package me.welretor.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.api.ServerApi;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.network.NetworkRequestProgressDialogCallback;
import me.welretor.api.services.ResponseException;
import me.welretor.image.Utils;

/**
 * Shown when a guest tries something only signed-in users may do and the event has no registration: the guest may
 * log out (on the server, then locally) and sign in with an account.
 */
public class GuestModeLogoutAlertDialog extends AlertDialog.Builder {

    public GuestModeLogoutAlertDialog(final Context context) {
        super(context);
        setTitle(R.string.guest_mode_logout_title);
        setMessage(R.string.guest_mode_logout_message);
        setPositiveButton(R.string.guest_mode_logout_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                logout(context);
            }
        });
        // A null listener lets the negative button simply close the dialog.
        setNegativeButton(R.string.settings_logout_confirm_no, null);
    }

    private void logout(final Context context) {
        String deviceId = StateManager.getPushRegistrationId(context);
        // Both the result and the error path log out locally, so a failed server call still signs
        // the guest out on this device.
        ServerApi.logout(deviceId, new NetworkRequestProgressDialogCallback<Boolean>(context, R.string.logging_out) {
            @Override
            public void onResult(ApiResponse<Boolean> response) {
                Utils.logout(context);
            }

            @Override
            public void onError(ResponseException exception) {
                Utils.logout(context);
            }
        });
    }
}
