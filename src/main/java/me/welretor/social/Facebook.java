/*
 * Holds one Facebook app's settings and the user's access token. The constructor builds the
 * authorize URL from a format template. retrieveAccessToken pulls the token out of the redirect
 * URL's fragment. getId then asks the Graph API "me" endpoint for the user's id on an AsyncTask,
 * but waits for the result, so the caller gets the id synchronously.
 */
package me.welretor.social;

import android.os.AsyncTask;

import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import me.welretor.util.CrashReportUtils;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class Facebook extends BaseSocialProvider {

	private String facebookApplicationId;
	private String callbackUrl;
	private String facebookConsumerKey;
	private String facebookConsumerSecret;

	private String authorizeUrl;
	private String accessToken;

	public Facebook(String authorizeUrl, String appId, String callbackUrl, String consumerKey, String consumerSecret) {
		this.facebookApplicationId = appId;
		this.callbackUrl = callbackUrl;
		this.facebookConsumerKey = consumerKey;
		this.facebookConsumerSecret = consumerSecret;
		// The template must take two %s placeholders, filled with the app id and then the callback
		// URL, in that order.
		this.authorizeUrl = String.format(authorizeUrl, this.facebookApplicationId, this.callbackUrl);
	}

	public String getFacebookConsumerKey() {
		return facebookConsumerKey;
	}

	public String getFacebookConsumerSecret() {
		return facebookConsumerSecret;
	}

	public String getAuthorizeUrl() {
		return authorizeUrl;
	}

	public String getCallbackUrl() {
		return callbackUrl;
	}

	/**
	 * Example: "cb#access_token=abc&expires=60" splits on '#' to the fragment
	 * "access_token=abc&expires=60". The first '&' piece is "access_token=abc", and its value
	 * after '=' is "abc". A URL without '#', or a first parameter without '=', throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public void retrieveAccessToken(String callbackCallingUrl) {
		String[] urlFragment = callbackCallingUrl.split("#");
		// The token is the value of the first parameter in the URL fragment
		accessToken = urlFragment[1].split("&")[0].split("=")[1];
	}

	public String getAccessToken() {
		return this.accessToken;
	}

	public String getId() {
		String verifyUrl = "https://graph.facebook.com/me?access_token=" + this.accessToken;
		String s = null;
		try {
			// get() blocks the calling thread until the background request ends. If the wait is
			// interrupted or the task fails, s stays null.
			s = new FaceBookUserIdTask().execute(verifyUrl).get();
		} catch (InterruptedException e) {
			CrashReportUtils.reportException(e);
			Logger.getLogger(getClass().getName()).log(Level.WARNING, "Error retrieving id.", e);
		} catch (ExecutionException e) {
			CrashReportUtils.reportException(e);
			Logger.getLogger(getClass().getName()).log(Level.WARNING, "Error retrieving id.", e);
		}
		return s;
	}

	/**
	 * Inner class so it can be created from getId. It returns the parsed id, or null on any
	 * failure.
	 */
	class FaceBookUserIdTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... url) {
			try {
				HttpGet httpget = new HttpGet(url[0]);
				HttpClient httpclient = new DefaultHttpClient();
				HttpResponse httpResponse = httpclient.execute(httpget);
				InputStream in = httpResponse.getEntity().getContent();
				Gson gson = new Gson();
				// Gson fills only the id field and ignores the rest of the JSON.
				PartnerUser partnerUser = gson.fromJson(new InputStreamReader(in), PartnerUser.class);
				return partnerUser.id;
			} catch(Exception e) {
				CrashReportUtils.reportException(e);
				Logger.getLogger(getClass().getName()).log(Level.WARNING, "Error retrieving id.", e);
				return null;
			}
		}
	}

	public static class PartnerUser {
		String id;
	}

}
