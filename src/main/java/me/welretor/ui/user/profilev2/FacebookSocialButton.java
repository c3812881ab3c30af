/*
 * A Facebook button built on BaseSocialButton: it supplies the user id, connection flag, icon,
 * profile link and tracker name. Connecting and disconnecting go through a FacebookSessionManager
 * that the button creates with itself as the callback. The host must forward onActivityResult here
 * so the manager receives login results, and should call unRegisterFBCallback when it is finished
 * with the button. The manager reports back through updateUIState, which enables or disables the
 * button, and through updateFacebookUserId, which saves the new id on the user.
 */
package me.welretor.ui.user.profilev2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.AttributeSet;

import me.welretor.R;
import me.welretor.image.Utils;
import me.welretor.social.BaseSocialProvider;
import me.welretor.social.FacebookSessionManager;
import me.welretor.social.UpdateUserCallback;
import me.welretor.ui.phone.WebsiteFragmentActivity;

public class FacebookSocialButton extends BaseSocialButton implements FacebookSessionManager.FacebookCallback{
    
    /**
     * Created in the three-argument constructor, which both shorter constructors chain to, so it
     * is set for every instance.
     */
    private FacebookSessionManager	mFacebookSM;

    public FacebookSocialButton(Context context) {
        this(context, null);
    }

    public FacebookSocialButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FacebookSocialButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mFacebookSM = new FacebookSessionManager(context, this);
        
    }
    
    public void unRegisterFBCallback(){
    	mFacebookSM.clearFacebookSM();
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
    	// Every activity result is handed to the session manager, which matches the request code
    	// against its own login flow.
    	mFacebookSM.updateSessionData(requestCode, resultCode, data);
    }

	@Override
	public void updateFacebookUserId(String facebookUserId) {
		// This anonymous subclass only forwards to super. The update is sent with a null callback,
		// so nothing here reacts when the save completes.
		final BaseSocialProvider updateUserProvider = new BaseSocialProvider(){
			@Override
			public void updateUser(final String userField, final String userValue, final Context context, final UpdateUserCallback callback){
				super.updateUser(userField, userValue, context, callback);
			}
		};
		updateUserProvider.updateUser("FacebookUserId", facebookUserId, mContext, null);
		
	}
	
	@Override
	public void updateUIState(FacebookSessionManager.FacebookState state) {
		// Any state other than these two leaves the button as it is.
		if(state == FacebookSessionManager.FacebookState.READ_PERM_GRANTED){
			setEnabled();
		}else if(state == FacebookSessionManager.FacebookState.READ_PERM_REVOKED){
			setDisabled();
		}
	}

	@Override
    public String getUserId() {
        return mUser.getFacebookUserId();
    }

    @Override
    public boolean isConnected() {
        return mUser.isOAuthConnectedToFacebook();
    }

    @Override
    public int getDrawableRes() {
        return R.drawable.ic_facebook;
    }

    @Override
    public void disconnectAccount() {
    	
    	new AlertDialog.Builder(mContext)
    	.setIcon(android.R.drawable.ic_dialog_alert)
    	.setTitle(R.string.disconnect_facebook)
    	.setMessage(R.string.settings_logout_confirm_message)
    	.setPositiveButton(R.string.settings_logout_confirm_yes, new DialogInterface.OnClickListener() {
    	    @Override
    	    public void onClick(DialogInterface dialog, int which) {
    	    	// Runs only after the user confirms. The negative button has a null listener, so
    	    	// it just dismisses the dialog.
    	    	mFacebookSM.closeSession(true);
    	    }
    	})
    	.setNegativeButton(R.string.settings_logout_confirm_no, null)
    	.show();
    }

    @Override
    public void connectAccount() {
    	mFacebookSM.openSessionForRead();
    }

    @Override
    public void viewProfile() {
    	String url = Utils.createFacebookProfileUrl(mUser);
    	
    	// The URL is passed under "ARGS", the same key the LinkedIn button uses for its profile
    	// page.
    	Intent mFbIntent = new Intent(mContext, WebsiteFragmentActivity.class);
		mFbIntent.putExtra("ARGS", url);
		mContext.startActivity(mFbIntent);
    }

	@Override
	public String getNetworkTrackerConstant() {
		return "facebook";
	}
}
