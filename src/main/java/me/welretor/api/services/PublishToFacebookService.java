/*
 * Publishes a message and an optional photo to Facebook from a started service. onStartCommand
 * keeps one callback and one FacebookSessionManager across starts, reads the message and photo URI
 * placed by createIntent, and asks the manager to publish. The manager reports states to CallBack,
 * which posts each as a FacebookPublishStatusEvent. Depending on the state it then closes the
 * session, turns off pushing to Facebook and shows an error, or stops the service. onDestroy
 * clears the manager.
 */
package me.welretor.api.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.widget.Toast;

import de.greenrobot.event.EventBus;

import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.events.FacebookPublishStatusEvent;
import me.welretor.social.FacebookSessionManager;

public class PublishToFacebookService extends Service {

    public static final String ITEM_MESSAGE_KEY = "message";
    public static final String IMAGE_URL_KEY = "imageUrl";

    private static final String TAG = PublishToFacebookService.class.getSimpleName();

    private CallBack mCallback;
    private FacebookSessionManager mFacebookSM;
    private String mMessage;
    private Uri mPhotoUri = null;
    private Context mContext;

    public static Intent createIntent(Context context, String message, Uri photoUri){
        Intent intent = new Intent(context, PublishToFacebookService.class);
        intent.putExtra(ITEM_MESSAGE_KEY, message);
        // Uri is Parcelable, so it is stored as a parcelable extra and read back with
        // getParcelableExtra.
        intent.putExtra(IMAGE_URL_KEY, photoUri);
        return intent;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The application context is kept because it outlives this service and is reused for the
        // manager and toasts.
        mContext = getBaseContext().getApplicationContext();
        if(mCallback == null){
            mCallback = new CallBack();
        }

        if(mFacebookSM == null){
            mFacebookSM = new FacebookSessionManager(mContext, mCallback);
        }

        mMessage = intent.getStringExtra(ITEM_MESSAGE_KEY);
        mPhotoUri = (Uri) intent.getParcelableExtra(IMAGE_URL_KEY);
        mFacebookSM.publishToFacebook(mMessage, mPhotoUri);

        // The service is not recreated after the system kills it, unless new start intents are
        // pending.
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is used only through startService.
        return null;
    }

    @Override
    public void onDestroy() {
        mFacebookSM.clearFacebookSM();
        super.onDestroy();
    }

    private class CallBack implements FacebookSessionManager.FacebookCallback {

        @Override
        public void updateUIState(FacebookSessionManager.FacebookState state) {
            EventBus.getDefault().post(new FacebookPublishStatusEvent(state));
            // For ERROR_CLEAR_TOKEN the session is closed but stopSelf is not called on this
            // branch.
            if(state == FacebookSessionManager.FacebookState.ERROR_CLEAR_TOKEN){
                mFacebookSM.closeSession(true);
            } else if (state == FacebookSessionManager.FacebookState.POST_TO_FACEBOOK_ERROR){
                StateManager.setPushToFacebook(mContext, false);
                showErrorMessageAndQuit(getResources().getString(R.string.post_failed_facebook));
            } else {
                // Every state other than the two error states stops the service.
                stopSelf();
            }
        }

        @Override
        public void updateFacebookUserId(String userId) {

        }
    }

    /**
     * Stops the service after queueing the toast, which was built with the application context.
     */
    private void showErrorMessageAndQuit(final String msg){
        Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
        stopSelf();
    }
}
