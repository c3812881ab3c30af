/*
 * Twitter form of a social button. It takes the username, connection state, icon and tracking name
 * from mUser. Connect opens the OAuth web screen in Twitter mode. Disconnect asks for
 * confirmation, deletes the stored token, then redraws from the updated user. View-profile opens
 * the user's Twitter page in an in-app web screen.
 */
package me.welretor.ui.user.profilev2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.AttributeSet;

import me.welretor.R;
import me.welretor.WebOAuthActivity;
import me.welretor.image.Utils;
import me.welretor.model.OAuthPartner;
import me.welretor.model.User;
import me.welretor.social.BaseSocialProvider;
import me.welretor.social.UpdateUserCallback;
import me.welretor.ui.phone.WebsiteFragmentActivity;

public class TwitterSocialButton extends BaseSocialButton {

    public TwitterSocialButton(Context context) {
        super(context);
    }

    public TwitterSocialButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TwitterSocialButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

        @Override
    public String getUserId() {
        // Returns the Twitter username, not the app's user id.
        return mUser.getTwitterUserName();
    }

    @Override
    public boolean isConnected() {
        return mUser.isOAuthConnectedToTwitter();
    }

    @Override
    public int getDrawableRes() {
        return R.drawable.ic_twitter;
    }

    @Override
    public void disconnectAccount() {
        new AlertDialog.Builder(mContext)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.disconnect_twitter)
                .setMessage(R.string.settings_logout_confirm_message)
                .setPositiveButton(R.string.settings_logout_confirm_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Runs only on the positive button; the negative button just dismisses the
                        // dialog. The callback replaces mUser before updateView, so the redraw
                        // reads the updated connection state.
                        BaseSocialProvider.deleteToken(mContext, OAuthPartner.TWITTER, new UpdateUserCallback() {
                            @Override
                            public void userUpdated(User user) {
                                mUser = user;
                                updateView();
                            }
                        });
                    }
                })
                .setNegativeButton(R.string.settings_logout_confirm_no, null)
                .show();
    }

    @Override
    public void connectAccount() {
        // Nothing here updates mUser after connecting, so isConnected still reflects whatever
        // mUser holds.
        Intent intent = new Intent(mContext, WebOAuthActivity.class);
        // Twitter authentication mode
        intent.putExtra("MODE", 1);
        mContext.startActivity(intent);
    }

    @Override
    public void viewProfile() {
        // The URL is built from mUser and passed under "ARGS" to the web activity.
        String url = Utils.createTwitterProfileUrl(mUser);
        Intent mTwitterIntent = new Intent(mContext, WebsiteFragmentActivity.class);
        mTwitterIntent.putExtra("ARGS", url);
        mContext.startActivity(mTwitterIntent);
    }

    @Override
    public String getNetworkTrackerConstant() {
        return "twitter";
    }

}
