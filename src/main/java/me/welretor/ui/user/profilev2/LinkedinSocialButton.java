/*
 * A LinkedIn button built on BaseSocialButton: it supplies the user id, connection flag, icon,
 * profile link and tracker name. Unlike the Facebook button, it has no session manager. Connecting
 * opens WebOAuthActivity, and nothing in this class is notified when that activity returns.
 * Disconnecting asks for confirmation, deletes the stored LinkedIn token, and then redraws the
 * button from the user that the callback returns.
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

public class LinkedinSocialButton extends BaseSocialButton{

    public LinkedinSocialButton(Context context) {
        this(context, null);
    }

    public LinkedinSocialButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LinkedinSocialButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public String getUserId() {
        return mUser.getLinkedInId();
    }

    @Override
    public boolean isConnected() {
        return mUser.isOAuthConnectedToLinkedIn();
    }

    @Override
    public int getDrawableRes() {
        return R.drawable.ic_linkedin;
    }

    @Override
    public void disconnectAccount() {
    	
    	new AlertDialog.Builder(mContext)
    	.setIcon(android.R.drawable.ic_dialog_alert)
    	.setTitle(R.string.disconnect_linkedin)
    	.setMessage(R.string.settings_logout_confirm_message)
    	.setPositiveButton(R.string.settings_logout_confirm_yes, new DialogInterface.OnClickListener() {
    	    @Override
    	    public void onClick(DialogInterface dialog, int which) {
    	    	// Deletion is asynchronous, so the view only changes when the callback delivers
    	    	// the updated user.
    	    	BaseSocialProvider.deleteToken(mContext, OAuthPartner.LINKEDIN, new UpdateUserCallback(){
					@Override
					public void userUpdated(final User user) {
						// The cached user is replaced before updateView runs, so the redraw reads
						// the new connection state.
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
    	Intent intent = new Intent(mContext, WebOAuthActivity.class);
		intent.putExtra("MODE", 3);
		mContext.startActivity(intent);
    }

    @Override
    public void viewProfile() {
    	String linkedInProfileUrl = mUser.getLinkedInId();
    	
    	Intent mLinkedInIntent = new Intent(mContext, WebsiteFragmentActivity.class);
    	if(linkedInProfileUrl != null && linkedInProfileUrl.startsWith("http")){
    		mLinkedInIntent.putExtra("ARGS", linkedInProfileUrl);
    	}else{
    		mLinkedInIntent.putExtra("ARGS", Utils.createLinkedInProfileUrl(mUser));
    	}
		mContext.startActivity(mLinkedInIntent);
    }

	@Override
	public String getNetworkTrackerConstant() {
		return "linkedIn";
	}
}
