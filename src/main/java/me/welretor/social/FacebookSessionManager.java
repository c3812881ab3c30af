/*
 * Drives the Facebook SDK Session through two stages: email read permission, then publish_actions.
 * With publish permission it posts a status or a photo. Outcomes go to a FacebookCallback as
 * FacebookState values plus the Facebook user id. Work that must wait for a permission is pushed
 * onto a stack of PendingAction values. handlePendingAction replays it after the user id is
 * fetched or publish permission arrives, and any error or exception clears the stack. The context
 * is cast to Activity, so it must be one.
 */
package me.welretor.social;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Stack;

import me.welretor.util.DDLog;

import org.apache.commons.lang3.StringUtils;

public class FacebookSessionManager {
	private ProgressDialog mProgress;
	private final String TAG = "FacebookSessionManager";
	private Context mContext;
	private FacebookCallback mFBCallback;

	/**
	 * Raw stack of PendingAction values, used last-in first-out: the newest entry is replayed
	 * first.
	 */
	private Stack pendingActions;
	private static String PUBLISH_PERM = "publish_actions";
	private static String READ_PERM = "email";

	private static String PHOTO_STREAM = "me/photos";
	private static String FEED_STREAM = "me/feed";

	private static String NAME = "name";
	private static String MESSAGE = "message";
	private static String URL = "url";
	private static String ID = "id";

	/**
	 * mMessage and mPhotoUri hold a deferred post's content until POST_STATUS_UPDATE is replayed.
	 */
	private String mMessage = null;
	private Uri mPhotoUri = null;

	private enum PendingAction {
		NONE, POST_PHOTO, POST_STATUS_UPDATE, GET_POST_PERMISSION
	}

	/**
	 * While false, publishToFacebook without permission reports errors instead of deferring the
	 * post.
	 */
	private boolean mStackPublishPendingAction = false;

	public FacebookSessionManager(Context mContext, FacebookCallback callBack) {
		this.mContext = mContext;
		this.mFBCallback = callBack;
		pendingActions = new Stack();
	}

	/**
	 * Hands the login activity's result to the active session. That is what lets the session's
	 * status callbacks run.
	 */
	public void updateSessionData(final int requestCode, final int resultCode, Intent data) {
		Session session = Session.getActiveSession();
		if (session != null) {
			session.onActivityResult((Activity)mContext, requestCode, resultCode, data);
		}
	}
	/**
	 * With clearSession true, the cached token is also wiped. Either way the callback gets a null
	 * id and READ_PERM_REVOKED.
	 */
	public void closeSession(boolean clearSession) {
		if (clearSession) {
			Session session = getActiveSession();
			if (session != null)
				session.closeAndClearTokenInformation();
		}
		updateFBUserIdCallback(null);
		updateUICallback(FacebookState.READ_PERM_REVOKED);
	}

	/**
	 * With no usable session, opens one asking for email and allowing the login UI. An opened
	 * session reports READ_PERM_GRANTED and fetches the id at once. A session that is neither
	 * closed nor opened is left alone.
	 */
	public void openSessionForRead() {
		Session session = getActiveSession();
		if (session == null || session.isClosed()) {
			List<String> permissions = new ArrayList<String>();
			permissions.addAll(getBasicPerm());
			Session.openActiveSession((Activity) mContext, true, permissions, basicPermCallback);
		} else if (session != null && session.isOpened()) {
			updateUICallback(FacebookState.READ_PERM_GRANTED);
			getFacebookUserID();
		}
	}

	/**
	 * Without read permission, it pushes GET_POST_PERMISSION and starts the read flow. Once the
	 * user id arrives, handlePendingAction pops that entry and comes back here. Without publish
	 * permission, it either opens a new session for publishing or asks the existing one for more
	 * permissions. It detaches basicPermCallback first so that only newPublishPermCallback handles
	 * the token update.
	 */
	public void openSessionForPublish() {
		Session session = getActiveSession();
		if (!checkPermGranted(READ_PERM)) {
			pendingActions.push(PendingAction.GET_POST_PERMISSION);
			openSessionForRead();
		} else if (!checkPermGranted(PUBLISH_PERM)) {
			if (session == null) {
				List<String> permissions = new ArrayList<String>();
				permissions.addAll(getPermissionToPublish());
				Session.openActiveSession((Activity) mContext, true, permissions,
						newPublishPermCallback);
			} else {
				List<String> permissions = new ArrayList<String>();
				permissions.addAll(getPermissionToPublish());
				session.removeCallback(basicPermCallback);
				Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest((Activity) mContext, permissions);
				newPermissionsRequest.setCallback(newPublishPermCallback);
				session.requestNewPublishPermissions(newPermissionsRequest);
			}
		} else if (session != null) {
			updateUICallback(FacebookState.PUBLISH_PERM_GRANTED);
		}
	}

	/**
	 * Posts only when a session exists and holds publish_actions. Otherwise it either defers the
	 * post or reports failure, depending on mStackPublishPendingAction.
	 */
	public void publishToFacebook(String message, Uri photoUri) {
		Session session = getActiveSession();
		if (session == null || !checkPermGranted(PUBLISH_PERM)) {
			if (mStackPublishPendingAction){
				openSessionForPublish();
				// Pushed after openSessionForPublish, so it sits above any GET_POST_PERMISSION
				// that call pushed, and is popped first.
				pendingActions.push(PendingAction.POST_STATUS_UPDATE);
				mMessage = message;
				mPhotoUri = photoUri;
			}
			else
			{
				// Reports two states in order: first the token state, then the failed post.
				updateUICallback(FacebookState.ERROR_CLEAR_TOKEN);
				updateUICallback(FacebookState.POST_TO_FACEBOOK_ERROR);
			}
		} else {
			Request requestAccess = null;
			//Check if photo exist. If photo exist, message is text description for the photo.
			if (photoUri != null) {
				File fileToUpload = new File(photoUri.getPath());
				try
				{
					requestAccess = new Request();
					requestAccess = Request.newUploadPhotoRequest(session,
							fileToUpload, publishCallback);
					Bundle params = requestAccess.getParameters();
					if (message != null) {
						params.putString(NAME, message);
					}
					requestAccess.setParameters(params);
				}
				catch (FileNotFoundException f)
				{
					DDLog.e(TAG, "File not found for upload");
					updateUICallback(FacebookState.POST_TO_FACEBOOK_ERROR);
					return;
				}
			} else {
				// Text-only posts go to me/feed as the "message" parameter.
				Bundle params = new Bundle();
				params.putString(MESSAGE, message);
				requestAccess = new Request(session, FEED_STREAM, params,
						HttpMethod.POST, publishCallback);
			}
			if (requestAccess != null) {
				// Runs asynchronously. The outcome arrives in publishCallback.
				Request.executeBatchAsync(requestAccess);
			}
		}
	}

	/**
	 * Dropping the callback silences every later report, since each report checks for null.
	 */
	public void clearFacebookSM()
	{
		mFBCallback = null;
	}

	/**
	 * Falls back to a session rebuilt from the cached token, without showing UI. A closed session
	 * counts as none, so the result is either null or a session that is not closed.
	 */
	private Session getActiveSession()
	{
		Session session = Session.getActiveSession();
		if (session == null) {
			session = Session.openActiveSessionFromCache(mContext);
		}
		if (session != null && session.isClosed()) {
			session = null;
		}
		return session;
	}

	/**
	 * The id is reported only if the session is still the active one when the reply comes, so
	 * stale replies are ignored. Response errors are handled either way. Without a session the
	 * callback gets a null id.
	 */
	private void getFacebookUserID() {
		final Session session = getActiveSession();
		if (session != null) {
			Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {

				@Override
				public void onCompleted(GraphUser user, Response response) {
					if (session == Session.getActiveSession()) {
						if (user != null) {
							DDLog.d(TAG, "Got the user object : " + user.getId() + user.getFirstName());
							updateFBUserIdCallback(user.getId());
							handlePendingAction();
						}
					}
					if (response.getError() != null) {
						handleError(response.getError());
					}
				}
			});
			Request.executeBatchAsync(request);
		} else {
			updateFBUserIdCallback(null);
		}
	}

	/**
	 * Success needs a graph object whose "id" is a non-blank String. For example, {"id":"123_456"}
	 * succeeds, while {"id":""} or a missing graph object reports POST_TO_FACEBOOK_ERROR.
	 */
	private Request.Callback publishCallback = new Request.Callback() {
		public void onCompleted(Response response) {
			if (mProgress != null) {
				mProgress.dismiss();
			}

			if ((response.getError() != null) || (response.getGraphObject()==null)) {
				if (response.getError() != null) {
					handleError(response.getError());
				}
				updateUICallback(FacebookState.POST_TO_FACEBOOK_ERROR);
			} else {
				Object facebookObjId =  response.getGraphObject().getProperty(ID);
				if ((facebookObjId !=null) && (facebookObjId instanceof String) && (!StringUtils.isBlank((String) facebookObjId)))
				{
					updateUICallback(FacebookState.POST_TO_FACEBOOK_SUCCESS);
				}
				else
				{
					updateUICallback(FacebookState.POST_TO_FACEBOOK_ERROR);
				}
			}
		}
	};

	/**
	 * Unlike getActiveSession, this does not discard closed sessions. It returns false when no
	 * session can be found.
	 */
	private Boolean checkPermGranted(String Permission) {
		Boolean perm = false;
		Session session = Session.getActiveSession();
		if (session == null) {
			session = Session.openActiveSessionFromCache(mContext);
		}
		if (session != null) {
			perm = session.isPermissionGranted(Permission);
		}
		return perm;
	}

	private List<String> getPermissionToPublish() {
		return Arrays.asList(PUBLISH_PERM);
	}

	private List<String> getBasicPerm() {
		return Arrays.asList(READ_PERM);
	}

	/**
	 * An exception reports ERROR and clears pending work. An opened session becomes the active
	 * one, reports READ_PERM_GRANTED and fetches the user id, whose reply replays pending actions.
	 * All other states are ignored.
	 */
	private Session.StatusCallback basicPermCallback = new Session.StatusCallback() {

		@Override
		public void call(Session session, SessionState state, Exception ex) {
			if (ex != null) {
				updateUICallback(FacebookState.ERROR);
				handleException(ex);
				DDLog.e(TAG, "Facebook BasicPerm exception : " + ex.toString());
			} else if (session != null && session.isOpened()) {
				// Successfully connected to Facebook, most likely the user accepted permission request
				Session.setActiveSession(session);
				updateUICallback(FacebookState.READ_PERM_GRANTED);
				getFacebookUserID();
			}
		}
	};

	/** Facebook callback for the publish permission request. */
	private Session.StatusCallback newPublishPermCallback = new Session.StatusCallback() {

		@Override
		public void call(Session session, SessionState state, Exception ex) {
			// Fails on an exception, or on a token update that still lacks publish_actions,
			// meaning the request was declined. The exception may be null here, which
			// handleException tolerates.
			if (ex != null
					|| (state == SessionState.OPENED_TOKEN_UPDATED && session != null
					&& session.isOpened() && !checkPermGranted(PUBLISH_PERM))) {
				updateUICallback(FacebookState.ERROR);
				if (ex != null) {
					DDLog.e(TAG, "Facebook PublishPerm exception : " + ex.toString());
				}
				handleException(ex);
			} else if (session != null && session.isOpened() && state == SessionState.OPENED_TOKEN_UPDATED) {
				// Successfully connected to Facebook, most likely the user accepted permission request
				updateUICallback(FacebookState.PUBLISH_PERM_GRANTED);
				handlePendingAction();
			}
		}
	};

	public enum FacebookState {
		READ_PERM_GRANTED,
		READ_PERM_REVOKED,
		PUBLISH_PERM_GRANTED,
		POST_TO_FACEBOOK_SUCCESS,
		POST_TO_FACEBOOK_ERROR,
		ERROR_CLEAR_TOKEN,
		ERROR_THROTTLE_ERROR,
		ERROR_SERVER_REJECT,
		ERROR
	}

	/**
	 * The null check lets clearFacebookSM detach the UI without affecting the session flow.
	 */
	private void updateUICallback(FacebookState state) {
		if (mFBCallback != null)
		{
			mFBCallback.updateUIState(state);
		}
	}

	private void updateFBUserIdCallback(String fbID) {
		if (mFBCallback != null)
		{
			mFBCallback.updateFacebookUserId(fbID);
		}
	}

	/**
	 * A null id means no session is available or the session was closed.
	 */
	public static interface FacebookCallback {
		void updateUIState(FacebookState state);
		void updateFacebookUserId(String fbID);
	}

	/**
	 * The exception is unused. Clearing the stack keeps deferred work from replaying after a
	 * failure.
	 */
	private void handleException(Exception ex) {
		pendingActions.clear();
	}

	/**
	 * Only the permission and authentication categories report ERROR_CLEAR_TOKEN. The other
	 * categories report nothing from here, leaving the caller to report its own failure state.
	 */
	private void handleError(FacebookRequestError error) {
		pendingActions.clear();
		switch (error.getCategory()) {
			case PERMISSION:
				updateUICallback(FacebookState.ERROR_CLEAR_TOKEN);
				break;
			case AUTHENTICATION_RETRY:
				updateUICallback(FacebookState.ERROR_CLEAR_TOKEN);
				break;
			case AUTHENTICATION_REOPEN_SESSION:
				updateUICallback(FacebookState.ERROR_CLEAR_TOKEN);
				break;
			case SERVER:
				break;
			case THROTTLING:
				break;
			case BAD_REQUEST:
				break;
			case CLIENT:
				break;
			case OTHER:
				break;
			default:
				break;
		}
	}

	/**
	 * Pops the top entry, or uses NONE when the stack is empty, and runs it. It then recurses
	 * while entries remain, including any pushed by the action just run. For example,
	 * [GET_POST_PERMISSION, POST_STATUS_UPDATE] replays the post first, then the permission
	 * request.
	 */
	private void handlePendingAction() {
		PendingAction previouslyPendingAction = PendingAction.NONE;
		if (!pendingActions.isEmpty()) {
			previouslyPendingAction = (PendingAction)pendingActions.pop();
		}
		switch (previouslyPendingAction) {
			case POST_STATUS_UPDATE: {
				publishToFacebook(mMessage, mPhotoUri);
				break;
			}
			case GET_POST_PERMISSION: {
				openSessionForPublish();
				break;
			}
		}
		if (!pendingActions.isEmpty()) {
			handlePendingAction();
		}
	}
}
