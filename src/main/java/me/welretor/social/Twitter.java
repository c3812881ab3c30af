/*
 * Drives a Twitter OAuth sign-in through the signpost library, then reads the signed-in user's
 * screen name. The constructor builds one consumer and one provider that every later call shares,
 * and the consumer ends up holding the tokens. Calls must go in order: first getRequestToken for
 * the authorization URL, then isCallingCallbackUrl or retrievePinCode to get the verifier, then
 * retrieveAccessToken, and only after that getToken, getTokenSecret or getScreenName.
 */
package me.welretor.social;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.welretor.util.CrashReportUtils;
import me.welretor.util.DDLog;
import me.welretor.util.LogUtils;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;
import oauth.signpost.exception.OAuthNotAuthorizedException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class Twitter extends BaseSocialProvider{
	
	private static final String TAG = LogUtils.getTag(Twitter.class);
    private CommonsHttpOAuthProvider provider;
    private CommonsHttpOAuthConsumer consumer;
    private String callbackUrl;
    private String authorizeUrl;
    /**
     * Holds the last authorization URL; a failed getRequestToken leaves the earlier value here and
     * returns it.
     */
    private String id;
    
    /**
     * Twitter constructor
     * 
     * @param consumerKey
     * @param consumerSecret
     * @param requestUrl
     * @param accessUrl
     * @param authorizeUrl
     * @param callbackUrl If the OAuth client cannot assume a web browser, this has to be set to null (or empty).
     */
    public Twitter(String consumerKey, String consumerSecret, String requestUrl, String accessUrl, String authorizeUrl, String callbackUrl) {
        this.authorizeUrl = authorizeUrl;
        // Empty and null both become null, which selects out-of-band PIN mode for isInCallbackMode
        // and the request-token task.
        this.callbackUrl = callbackUrl == null || "".equals(callbackUrl) ? null : callbackUrl;
        this.consumer = new CommonsHttpOAuthConsumer(consumerKey, consumerSecret);
        this.provider = new CommonsHttpOAuthProvider(requestUrl, accessUrl, authorizeUrl);
    }

    public String getAuthorizeUrl() {
        return this.authorizeUrl;
    }
    
    public String getCallbackUrl() {
        return this.callbackUrl;
    }
    
    public boolean isInCallbackMode() {
        return this.callbackUrl != null;
    }
    
    /**
     * In callback mode, checks whether the browsed URL is the callback URL
     * carrying both the OAuth token and the verifier.
     * 
     * @param currentUrl
     * @return
     */
    public boolean isCallingCallbackUrl(String currentUrl)
    {
        if (!isInCallbackMode())
        {
            return false;
        }
        
        // All three tests must hold, and the parameter names are matched case-insensitively, so a
        // callback URL lacking either parameter returns false.
        boolean isCalling = (currentUrl.startsWith(this.callbackUrl)) &&
                            (currentUrl.toLowerCase(Locale.US).contains("oauth_token")) &&
                            (currentUrl.toLowerCase(Locale.US).contains("oauth_verifier"));
        
        return isCalling;
    }

    /**
     * Retrieves the request token and returns the authorization URL,
     * blocking until the background task finishes.
     * 
     * @return
	 * @param context
     */
    public String getRequestToken(final Context context){

    	try {
			// get() makes the calling thread wait for the task, whose result is the authorization
			// URL or null if the provider call failed.
			id = new TwitterRequestTokenTask().execute().get();
		} catch (InterruptedException e) {
			CrashReportUtils.reportException(e);
			DDLog.e(TAG,e.getMessage(),e);
		} catch (ExecutionException e) {
			CrashReportUtils.reportException(e);
			DDLog.e(TAG,e.getMessage(),e);
			Logger.getLogger(this.getClass().getName()).log(Level.WARNING, "Error retrieving token.", e);
		}
		return id;
    }
    
    public String getVerifierQueryParameter() {
        return "oauth_verifier";
    }
    
    /**
     * Retrieve the access token with the pin code, a synchronous method that should be run in an AsyncTask or else NetworkOnMainThreadException is thrown.
     * For more information see OAuthProvider.retrieveAccessToken()
     * 
     * @param pinCode
     */
    public void retrieveAccessToken(String pinCode) throws OAuthMessageSignerException, OAuthNotAuthorizedException, OAuthExpectationFailedException, OAuthCommunicationException
    {
    	try { 
	        // The pin is used as the OAuth verifier; on success the shared consumer holds the
	        // access token and secret that the getters and getScreenName read.
	        this.provider.retrieveAccessToken(this.consumer, pinCode);
    	} catch (Exception e) {
    		CrashReportUtils.reportException(e);
			DDLog.e(TAG,e.getMessage(),e);
			throw e;
    	}
    }
    
    public String getToken() {
        return this.consumer.getToken();
    }
    
    public String getTokenSecret() {
        return this.consumer.getTokenSecret();
    }

	/**
	 * Fetches the screen name of the authenticated user.
	 * 
	 * @return the screen name, or null on failure
	 */
	public String getScreenName() {
	    String screen_name = null;
		Twitter.PartnerUser user;
        try {
			//need to sign request
			String url2 = "https://api.twitter.com/1.1/account/verify_credentials.json";
			// Signing a String appends the OAuth parameters to the URL as query parameters, using
			// the access token held by the consumer.
			url2 = this.consumer.sign(url2);
			HttpGet request = new HttpGet(url2);
			HttpClient httpClient = new DefaultHttpClient();
			HttpResponse response = httpClient.execute(request);
			InputStream is = response.getEntity().getContent();
			Gson gson = new Gson();
			// Any network, parse or empty-body error falls into the catch, so the method yields
			// null.
			user = gson.fromJson(new InputStreamReader(is), Twitter.PartnerUser.class);
			
			screen_name = user.screen_name;
        } catch (Exception e) {
        	CrashReportUtils.reportException(e);
			DDLog.e(TAG,e.getMessage(),e);
			screen_name = null;
		}
		return screen_name;
	}
	
    public String retrievePinCode(final String data) {
        String pin = null;

        // Matches the digits inside the kbd/code markup of the authorization page, allowing
        // whitespace around them; for that wrapper around " 1234567 ", this first pass returns the
        // whole element.
        Pattern p = Pattern.compile("<kbd aria-labelledby=\"code-desc\"><code>\\s*[0-9]+\\s*</code></kbd>");   
        Matcher m = p.matcher(data);

        m.find();

        // When the markup is absent, find has no match and group() throws IllegalStateException to
        // the caller.
        pin = m.group();
        // The second pass keeps only the first run of digits, so the example above gives 1234567.
        p = Pattern.compile("[0-9]+");
        m = p.matcher(pin);
        m.find();
        pin = m.group();
        
        return pin;
    }

    class TwitterRequestTokenTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            String redirUrl = null;

            try {
                // The callback URL asks the provider to redirect there after approval; "oob" asks
                // for a PIN shown on the page, which retrievePinCode extracts.
                if (isInCallbackMode()) {
                    redirUrl = provider.retrieveRequestToken(consumer, callbackUrl);
                }
                else {
                    redirUrl = provider.retrieveRequestToken(consumer, "oob");
                }
            } catch (Exception e) {
            	CrashReportUtils.reportException(e);
    			DDLog.e(TAG,e.getMessage(),e);
            }

            // Exceptions are swallowed here, so a failed request reaches getRequestToken as a null
            // URL.
            return redirUrl;
        }

        @Override
        protected void onProgressUpdate(Void... progress) {
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onPostExecute(String redirUrl) {
        }
    }
    
    /**
     * Gson fills these fields by matching JSON keys to field names, so screen_name must keep that
     * exact spelling.
     */
    public static class PartnerUser {
    	String name;
    	String screen_name;
    }
}
