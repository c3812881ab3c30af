/*
 * Changes the signed-in user's social-network data on the server through ServerApi, with
 * progress-dialog callbacks showing the request state. The token paths (deleteToken, updateToken)
 * ignore the server's reply and fetch the user again by id through getUser. updateUser uses the
 * user the server returns. Every success path stores the user in the application, tells the
 * caller's callback, then posts a SocialNetworkStateUpdatedEvent on the default EventBus, in that
 * order.
 */
package me.welretor.social;

import android.content.Context;

import de.greenrobot.event.EventBus;

import java.util.HashMap;

import me.welretor.WelreTorApplication;
import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.api.ServerApi;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.model.v2.requests.OAuthTokenRequest;
import me.welretor.api.network.NetworkRequestProgressDialogCallback;
import me.welretor.api.services.ResponseException;
import me.welretor.events.SocialNetworkStateUpdatedEvent;
import me.welretor.model.OAuthPartner;
import me.welretor.model.User;

public abstract class BaseSocialProvider {

	public final static String FACEBOOK_USER_ID = "FacebookUserId";

	/**
	 * Static, so it needs no provider instance. The user is read before the request so its id is
	 * available when the reply arrives. On error nothing further runs, so the callback is not
	 * invoked.
	 */
	public static void deleteToken(final Context context, final OAuthPartner oauthPartner, final UpdateUserCallback callback){
		final User user = StateManager.getUser(context);
		ServerApi.deleteUserOAuthToken(oauthPartner, new NetworkRequestProgressDialogCallback<Boolean>(context, R.string.disconnecting_, R.string.disconnected_) {
			@Override
			public void onResult(ApiResponse<Boolean> response) {
				//Reload the user so the stored state is refreshed
				getUser(user.getId(), context, callback);
			}

			@Override
			public void onError(ResponseException response) {
			}
		});
	}

	/**
	 * Mirrors deleteToken, but with login progress texts. It also waits for the refetched user
	 * before reporting, and does nothing on error.
	 */
	public void updateToken(final Context context, final OAuthPartner oauthPartner, OAuthTokenRequest token, final UpdateUserCallback callback){
		final User user = StateManager.getUser(context);
		ServerApi.updateUserOAuthToken(oauthPartner, token, new NetworkRequestProgressDialogCallback<Boolean>(context, R.string.login_with_partner, R.string.login_successful) {

			@Override
			public void onResult(ApiResponse<Boolean> response) {
				//Reload the user so the stored state is refreshed
				getUser(user.getId(), context, callback);
			}

			@Override
			public void onError(ResponseException response) {

			}
		});
	}

	/**
	 * Sends a one-entry delta map {field: value}. A null value selects the logging-out texts for
	 * the dialog. Any other value selects the partner-login texts.
	 */
	public void updateUser(final String field, final String value, final Context context, final UpdateUserCallback callback){
		HashMap<String, String> userDelta = new HashMap<String, String>();
		userDelta.put(field, value);
		ServerApi.updateUser(userDelta, new NetworkRequestProgressDialogCallback<User>(context, value == null ? R.string.logging_out : R.string.login_with_partner, value == null ? R.string.logout : R.string.login_successful) {

			@Override
			public void onResult(ApiResponse<User> response) {
				((WelreTorApplication)context.getApplicationContext()).updateUser(response.getValue());
				// Unlike getUser, this path accepts a null callback.
				if(callback != null)
					callback.userUpdated(response.getValue());
				EventBus.getDefault().post(new SocialNetworkStateUpdatedEvent(response.getValue()));
			}

			@Override
			public void onError(ResponseException response) {
				// On failure a non-null callback receives null, so callers can tell failure from
				// success.
				if(callback != null)
					callback.userUpdated(null);
			}
		});
	}

	/**
	 * Shared refresh step for both token methods. The callback must be non-null here because it is
	 * called without a check.
	 */
	private static void getUser(String id, final Context context, final UpdateUserCallback callback){
		ServerApi.getUserById(id, new NetworkRequestProgressDialogCallback<User>(context, R.string.updating_results) {

			@Override
			public void onResult(ApiResponse<User> response) {
				((WelreTorApplication)context.getApplicationContext()).updateUser(response.getValue());
				callback.userUpdated(response.getValue());
				EventBus.getDefault().post(new SocialNetworkStateUpdatedEvent(response.getValue()));
			}

			@Override
			public void onError(ResponseException response) {

			}
		});
	}
}
