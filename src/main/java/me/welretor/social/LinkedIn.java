/*
 * Runs LinkedIn's OAuth 1.0a sign-in and then fetches the signed-in member's profile. One signpost
 * consumer holds the key, the secret and whichever token was last obtained, and every step reads
 * or updates it, so calls must come in order: getAuthorizeURL, then getAccessToken with the
 * verifier from the callback, then getLinkedInId. Each of these starts an AsyncTask and blocks the
 * calling thread on get() until the background network call ends. Failures are logged rather than
 * thrown from the task, so callers get null, or an empty response for the profile fetch.
 */
package me.welretor.social;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.ExecutionException;

import me.welretor.model.LinkedInResponse;
import me.welretor.util.CrashReportUtils;
import me.welretor.util.DDLog;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;
import oauth.signpost.exception.OAuthNotAuthorizedException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * LinkedIn social service
 **/
public class LinkedIn extends BaseSocialProvider{
	
	private static final String TAG = LinkedIn.class.getSimpleName();

	/**
	 * The field selector asks for id, names, positions, picture URLs and the public profile URL,
	 * and format=json makes the body parseable by Gson into LinkedInResponse.
	 */
	private static final String API_LINKEDIN_PEOPLE = "https://api.linkedin.com/v1/people/~:(id,first-name,last-name,positions,picture-url,picture-urls::(original),public-profile-url)?format=json";
	
	private CommonsHttpOAuthProvider mOAuthProvider;
	private CommonsHttpOAuthConsumer mOAuthConsumer;
	private String mCallbackUrl;
	/**
	 * Set to true by getAccessToken and cleared only through the setter, so callers must reset it
	 * themselves.
	 */
	private boolean gettingAccessToken = false;
	/**
	 * LinkedIn constructor
	 * @param key the LinkedIn api key
	 * @param secret  the LinkedIn secret
	 * @param requestUrl LinkedIn request url
	 * @param accessUrl  LinkedIn access url
	 * @param Url LinkedIn authorize url
	 * @param callbackUrl LinkedIn callback url
	 */
	public LinkedIn(String key, String secret, String requestUrl, String accessUrl, String Url, String callbackUrl){
		// The consumer starts with only key and secret; the request and access steps later store
		// their tokens on this same object.
		mOAuthConsumer = new CommonsHttpOAuthConsumer(key, secret);
		mOAuthProvider = new CommonsHttpOAuthProvider(requestUrl, accessUrl, Url);
		mCallbackUrl = callbackUrl;  
	}
	
	/**
	 * Return the LinkedIn authorize URL
	 * @param context
	 * @return
	 * @throws java.util.concurrent.ExecutionException
	 * @throws InterruptedException
	 */
	public String getAuthorizeURL(final Context context) throws InterruptedException, ExecutionException {
		String token = null;
		// The task returns the authorization URL from retrieveRequestToken, or null if any OAuth
		// exception was caught in the background.
		token	= new RequestTokenTask().execute().get();
		return token;
	}
	
	/**
	 * Returns LinkedIn access tokens
	 * @param oauth_verifier LinkedIn verifier
	 * @return
	 * @throws InterruptedException 
	 * @throws ExecutionException 
	 * @throws OAuthCommunicationException 
	 * @throws OAuthExpectationFailedException 
	 * @throws OAuthNotAuthorizedException 
	 * @throws OAuthMessageSignerException 
	 */
	public AccessToken getAccessToken(String oauth_verifier) throws OAuthMessageSignerException, OAuthNotAuthorizedException, OAuthExpectationFailedException, OAuthCommunicationException, InterruptedException, ExecutionException {
		// The flag is raised before the exchange and stays true even if the exchange fails.
		this.gettingAccessToken = true;
		AccessToken accessToken = null;
		// Yields null when the verifier exchange throws, because the task creates the AccessToken
		// only after retrieveAccessToken succeeds.
		accessToken = new AccessTokenTask().execute(oauth_verifier).get();
		return accessToken;
	}

	/**
	 * Returns LinkedIn ID
	 * @return
	 * @throws InterruptedException
	 * @throws ExecutionException
	 */
	public LinkedInResponse getLinkedInId() throws InterruptedException, ExecutionException {
		LinkedInResponse response = null;
		// On any caught exception the task returns the freshly constructed empty LinkedInResponse
		// instead of null.
		response = new FetchLinkedInIDTask().execute().get();
		return response;
	}
	
	/**
	 * Returns LinkedIn consumer token
	 * @return
	 */
	public String getToken() {
		return mOAuthConsumer.getToken();
	}

	
	/**
	 * Returns LinkedIn consumer token secret
	 * @return
	 */
	public String getTokenSecret() {
		return mOAuthConsumer.getTokenSecret();
	}

	public String getCallbackUrl() {
		return mCallbackUrl;
	}
	

	/**
	 * Joins lines with no separator, which is harmless for JSON. On a read error it logs and
	 * returns whatever was read so far, and the reader is then left unclosed.
	 */
	public String read(InputStream in) {
	    StringBuilder sb = new StringBuilder();
	    try {
	        BufferedReader r = new BufferedReader(new InputStreamReader(in));
	        for (String line = r.readLine(); line != null; line = r.readLine()) {
	            sb.append(line);
	        }
	        r.close();
	    } catch (Exception e) {
	    	DDLog.e(TAG, e.getLocalizedMessage(), e);
	    }
	    return sb.substring(0);
	}
	
	private class FetchLinkedInIDTask extends AsyncTask<Void, Void, LinkedInResponse> {
		
		@Override
		protected LinkedInResponse doInBackground(Void... unused) {
			LinkedInResponse linkedInResponse = new LinkedInResponse();

			try {	
				HttpGet request = new HttpGet(API_LINKEDIN_PEOPLE);
				// Signing uses the access token stored on the consumer, so this request is valid
				// only after getAccessToken has succeeded.
				mOAuthConsumer.sign(request);
				HttpClient httpClient = new DefaultHttpClient();
				HttpResponse response = httpClient.execute(request);
				InputStream in = response.getEntity().getContent();
				String responseData = read(in);
				Gson gson = new Gson();
				linkedInResponse = gson.fromJson(responseData, LinkedInResponse.class);
			} catch (OAuthMessageSignerException e) {
				CrashReportUtils.reportException(e);
				DDLog.e(TAG, "Error: ", e );
			} catch (OAuthExpectationFailedException e) {
				CrashReportUtils.reportException(e);
				DDLog.e(TAG, "Error: ", e );
			} catch (OAuthCommunicationException e) {
				CrashReportUtils.reportException(e);
				DDLog.e(TAG, "Error: ", e );
			} catch (ClientProtocolException e) {
				CrashReportUtils.reportException(e);
				DDLog.e(TAG, "Error: ", e );
			} catch (IOException e) {
				CrashReportUtils.reportException(e);
				DDLog.e(TAG, "Error: ", e );
			} catch (Exception e) {
				CrashReportUtils.reportException(e);
				DDLog.e(TAG, "Error: ", e );
			}

			return linkedInResponse;
		}
	}  
	
	private class AccessTokenTask extends AsyncTask<String, Void, AccessToken> {
		
		@Override
		protected AccessToken doInBackground(String... parameters) {
			// The verifier is the single argument passed to execute by getAccessToken.
			String oauth_verifier = parameters[0];
			AccessToken accessToken = null;
			try {
				// On success signpost replaces the consumer's token and secret with the access
				// pair, which the next two lines copy into the result.
				mOAuthProvider.retrieveAccessToken(mOAuthConsumer, oauth_verifier);
				accessToken = new AccessToken();
				accessToken.setToken(mOAuthConsumer.getToken());
				accessToken.setSecret(mOAuthConsumer.getTokenSecret());
			} catch (Exception e) {
				DDLog.e(TAG, e.getLocalizedMessage(), e);
			}
			return accessToken;
		}
		
		@Override
		protected void onPostExecute(AccessToken accessToken) {
			//nothing to do here
		}
	} 
	
	private class RequestTokenTask extends AsyncTask<Void, Void, String> {
		
		@Override
		protected String doInBackground(Void... unused) {
			String authUrl = null;
			try {
				// Stores the request token on the consumer and returns the URL the user must open;
				// the callback URL tells LinkedIn where to redirect with the verifier.
				authUrl = mOAuthProvider.retrieveRequestToken(mOAuthConsumer, mCallbackUrl);  
			} catch (OAuthMessageSignerException e) {
				DDLog.e(TAG, e.getLocalizedMessage(), e);
			} catch (OAuthNotAuthorizedException e) {
				DDLog.e(TAG, e.getLocalizedMessage(), e);
			} catch (OAuthExpectationFailedException e) {
				DDLog.e(TAG, e.getLocalizedMessage(), e);
			} catch (OAuthCommunicationException e) {
				DDLog.e(TAG, e.getLocalizedMessage(), e);
			}  
			return authUrl;
		}
		
		@Override
		protected void onPostExecute(String result) {
			//nothing to do here
		}
	}

	public boolean isGettingAccessToken() {
		return gettingAccessToken;
	}

	public void setGettingAccessToken(boolean gettingAccessToken) {
		this.gettingAccessToken = gettingAccessToken;
	}  
}
