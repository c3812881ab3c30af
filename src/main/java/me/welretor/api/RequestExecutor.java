/*
 * Sends GET, POST, PUT and DELETE calls to an API and turns response bodies into ApiResponse
 * objects through a caller-supplied BaseParser. Each request is authorized in one of two ways,
 * chosen by useOAuth. The first is OAuth signing with either the app key pair or the bundle key
 * pair, plus a user token chosen by SigningMethod. The second appends secretKey as a SecretKey
 * query parameter. Credentials and flags are instance state read when each request is built, so
 * the setters must run before the call. The do* methods get a stream from postStream, getStream or
 * deleteStream, each executing on a new DefaultHttpClient, and hand it to parse, which closes it
 * and turns failures into ResponseException.
 */
package me.welretor.api;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.zip.GZIPInputStream;

import me.welretor.WelreTorApplication;
import me.welretor.StateManager;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.impl.json.parsers.BaseParser;
import me.welretor.api.services.ResponseException;
import me.welretor.http.UploadProgressListener;
import me.welretor.image.Utils;
import me.welretor.model.GlobalUser;
import me.welretor.util.CrashReportUtils;
import me.welretor.util.DDLog;
import me.welretor.util.LogUtils;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;
import oauth.signpost.http.HttpParameters;
import oauth.signpost.http.HttpRequest;
import oauth.signpost.signature.AuthorizationHeaderSigningStrategy;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentProducer;
import org.apache.http.entity.EntityTemplate;
import org.apache.http.impl.client.DefaultHttpClient;

public class RequestExecutor {
	
	private static final boolean DEBUG = false;
	private static final String TAG = LogUtils.getTag(RequestExecutor.class);

	/**
	 * Number of chars written per chunk by the String entity, and so the size of each upload
	 * progress step.
	 */
	private static int POST_BUFFER_SIZE = 8192; // 8K
	
	/**
	 * OAuth token and secret used by signRequest for USER_PASSWORD_TOKEN, and only when userId is
	 * non-null.
	 */
	private String userId;
	private String passwordToken;
	/**
	 * Consumer key for app signing; with bundle signing it is instead sent as the applicationid
	 * parameter when non-null.
	 */
	private String appKey;
	/**
	 * Consumer secret when useOAuth is true; otherwise sent in plain form as the SecretKey query
	 * parameter.
	 */
	private String secretKey;
	/**
	 * Consumer key pair that replaces appKey/secretKey when isSignWithBundleKey is true.
	 */
	private String bundleId;
	private String bundleKey;
	/**
	 * Picks the OAuth path or the SecretKey path in each of the three request builders; false
	 * until set.
	 */
	private boolean useOAuth;
	private boolean isSignWithBundleKey;
	/**
	 * When true, authbypasstoken=true is added by the POST, PUT, GET and DELETE builders whatever
	 * the signing method.
	 */
	private boolean isSSO;
	
	/**
	 * Response header read by getStream; its value is taken as a number of seconds by
	 * handleBackOff.
	 */
	public static final String X_DDAPI_BACKOFF = "X-DDAPI-Backoff";
	public static final String X_DDAPI_VERSION = "x-ddapi-version";
	
	public RequestExecutor(String appKey, String secretKey) {
		this.appKey    = appKey;
		this.secretKey = secretKey;
	}
	
	public boolean isUseOAuth() {
		return useOAuth;
	}

	public void setUseOAuth(boolean useOAuth) {
		this.useOAuth = useOAuth;
	}

	public boolean isSignWithBundleKey() {
		return isSignWithBundleKey;
	}

	public void setSignWithBundle(boolean isSignWithBundleKey) {
		this.isSignWithBundleKey = isSignWithBundleKey;
	}

	/*
	 * Credentials
	 */
	public void setCredentials(String id, String passwordToken) {
		this.userId        = id;
		this.passwordToken = passwordToken;
	}
	
	public void setBundleCredentials(String bundleId, String bundleKey){
		this.bundleId = bundleId;
		this.bundleKey = bundleKey;
	}
	
	/**
	 * Defaults to a text/xml body, no progress listener and USER_PASSWORD_TOKEN signing.
	 */
	public ApiResponse doPost(BaseParser parser, String url, String data) throws ResponseException {
		return doPost(parser, url, data, "text/xml");
	}
	
	public ApiResponse doPost(BaseParser parser, String url, String data, String contentType) throws ResponseException {
		return doPost(parser, url, data, contentType, null, SigningMethod.USER_PASSWORD_TOKEN);
	}
	
	public ApiResponse doPut(BaseParser parser, String url, String data, String contentType) throws ResponseException {
		return doPut(parser, url, data, contentType, null, SigningMethod.USER_PASSWORD_TOKEN);
	}

	public ApiResponse doPost(BaseParser parser, String url, String data, String contentType, UploadProgressListener progressListener) throws ResponseException {
		return doPost(parser, url, data, contentType, progressListener, SigningMethod.USER_PASSWORD_TOKEN);
	}
	
	public ApiResponse doPost(BaseParser parser, String url, String data, String contentType, SigningMethod signingMethod) throws ResponseException {
		return doPost(parser, url, data, contentType, null, signingMethod);
	}
	
	public ApiResponse doPost(BaseParser parser, String url, String data, UploadProgressListener progressListener) throws ResponseException {
		return doPost(parser, url, data, "text/xml", progressListener);
	}
	
	/**
	 * The response is read into a String and re-encoded with the platform default charset before
	 * parsing, so the whole body is held in memory.
	 */
	public ApiResponse doPost(BaseParser parser, String url, byte[] data, String contentType, UploadProgressListener progressListener, SigningMethod signingMethod) throws ResponseException {		
		InputStream is = postStream(url, data, contentType, progressListener, signingMethod, false);
		String data2 = read(is);
		InputStream is2 = new ByteArrayInputStream(data2.getBytes());		
		return parse(parser, is2);
	}
	
	public ApiResponse doPost(BaseParser parser, String url, String data, String contentType, UploadProgressListener progressListener, SigningMethod signingMethod) throws ResponseException {		
		InputStream is = postStream(url, data, contentType, progressListener, signingMethod, false);
		String data2 = read(is);
		InputStream is2 = new ByteArrayInputStream(data2.getBytes());		
		return parse(parser, is2);
	}
	
	public ApiResponse doPut(BaseParser parser, String url, String data, String contentType, UploadProgressListener progressListener, SigningMethod signingMethod) throws ResponseException {		
		InputStream is = postStream(url, data, contentType, progressListener, signingMethod, true);
		String data2 = read(is);
		InputStream is2 = new ByteArrayInputStream(data2.getBytes());		
		return parse(parser, is2);
	}
	
	/**
	 * readLine drops line terminators, so a body "a\nb" comes back as "ab"; bytes are decoded with
	 * the platform default charset, and any failure, including a null stream, becomes a
	 * ResponseException.
	 */
	public String read(InputStream is) throws ResponseException {
		StringBuilder raw = new StringBuilder();

		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(is));
			String inputLine;

			while ((inputLine = in.readLine()) != null)
				raw.append(inputLine);

			in.close();
		} 
		catch (Exception e) {
			DDLog.e(TAG, e.getLocalizedMessage(), e);
			throw new ResponseException("Error in read " + e.getMessage());
		}
		
		return raw.substring(0).toString();
	}
	
	public ApiResponse doGet(BaseParser parser, String url, SigningMethod signingMethod) throws ResponseException {
		return doGet(parser, url, signingMethod, null);
	}
	
	/**
	 * A non-blank baseActionUrl is the key under which a backoff header is recorded; parse closes
	 * the stream afterwards.
	 */
	public ApiResponse doGet(BaseParser parser, String url, SigningMethod signingMethod, String baseActionUrl) throws ResponseException {		
		InputStream is = getStream(url, signingMethod, baseActionUrl);
			
		return parse(parser, is);
	}
	
	/**
	 * Returns the unparsed, possibly gzip-unwrapped body, so the caller owns closing it and
	 * judging success.
	 */
	public InputStream doGet(String url) throws ResponseException {		
		InputStream is = getStream(url, SigningMethod.USER_PASSWORD_TOKEN);
			
		return is;
	}
	
	public ApiResponse doDelete(BaseParser parser, String url) throws ResponseException {
		InputStream is = deleteStream(url, SigningMethod.USER_PASSWORD_TOKEN);
		String data2 = read(is);
		InputStream is2 = new ByteArrayInputStream(data2.getBytes());		
		return parse(parser, is2);
	}
	
	/**
	 * Sends an HTTP DELETE signed with the user token, the same request path as doDelete(parser,
	 * url).
	 */
	public ApiResponse doFlag(BaseParser parser, String url) throws ResponseException {
		InputStream is = deleteStream(url, SigningMethod.USER_PASSWORD_TOKEN);
		String data2 = read(is);
		InputStream is2 = new ByteArrayInputStream(data2.getBytes());		
		return parse(parser, is2);
	}
	
	/**
	 * Unlike the other DELETE overload, the live stream is parsed directly without buffering into
	 * a String.
	 */
	public ApiResponse doDelete(BaseParser parser, String url, SigningMethod signingMethod) throws ResponseException {
		InputStream is = deleteStream(url, signingMethod);
		return parse(parser, is);
	}

	/* 
	   OAuth
	   perform standard key sign
	*/
	public String signWithOAuth(String url, SigningMethod signingMethod) {
		String encoded = url;
		
		try {
			if (encoded.contains("?")) {
				encoded += "&";
			}
			else {
				encoded += "?";
			}
			
			encoded += "authbypasstoken=true";
			
			OAuthConsumer consumer;
			
			if (isSignWithBundleKey()) {
				consumer = new CommonsHttpOAuthConsumer(bundleId, bundleKey);
				encoded += "&isbundlecredentials=1";
				if(appKey != null) {
					encoded += "&applicationid=" + appKey;
				}
			} else {
				consumer = new CommonsHttpOAuthConsumer(appKey, secretKey);
			}
			
			// The token must be set before sign so it is included in the signature.
			signRequest(consumer, signingMethod);
			
			// Signpost's sign(String) returns the URL with the OAuth parameters added to its query
			// string.
			encoded = consumer.sign(encoded);
		} catch (OAuthMessageSignerException e) {
			DDLog.e(TAG, e.getLocalizedMessage(), e);
		} catch (OAuthExpectationFailedException e) {
			DDLog.e(TAG, e.getLocalizedMessage(), e);
		} catch (OAuthCommunicationException e) {
			DDLog.e(TAG, e.getLocalizedMessage(), e);
		}
					
		// If signing throws, the error is logged and the URL is returned with the added parameters
		// but unsigned.
		return encoded;
	}
	
	public String signWithOAuth(String url) {
		// Note this default uses the global user's token, while the request methods default to
		// USER_PASSWORD_TOKEN.
		return signWithOAuth(url, SigningMethod.GLOBAL_USER_PASSWORD_TOKEN);
	}

	public boolean isSSO() {
		return isSSO;
	}

	public void setSSO(boolean isSSO) {
		this.isSSO = isSSO;
	}
	/**
	 * Any failure ends in a ResponseException, and success is returned only when the parser yields
	 * a document whose isSuccess is true.
	 */
	protected ApiResponse parse(BaseParser parser, InputStream is) throws ResponseException {		
        ApiResponse doc = null;
        String errorMessage = "Something went wrong. Please Try again";
        int errorCode = 500;
        
		try {
			doc = parser.parse(is);

	        // A null document from the parser throws here and falls to the catch with the defaults
	        // of 500 and the generic message.
	        if (!doc.isSuccess()) {
	        	errorCode = doc.getErrorCode();
	        	errorMessage = doc.getMessage();
	        	// This exception is caught just below; errorCode and errorMessage are set first so
	        	// the server's code and message survive the rethrow.
	        	throw new ResponseException(doc.getMessage(), doc.getErrorCode());	           	
	        }
        } catch (Exception ex) {
        	// Massage the message and throw so we don't return a success on a failed parse
        	CrashReportUtils.reportException(ex);
        	// Every failure, including an unsuccessful document, is reported through
        	// CrashReportUtils before being rethrown.
        	throw new ResponseException(errorMessage, errorCode);
        }
        finally {
        	try {
        		// Closed in every case, so callers must not reuse the stream after parse.
        		is.close();
        	}
        	catch (IOException ioe) {
        		// Do nothing
        	}
        }
		
		return doc;
	}
	
	protected InputStream postStream(String url, String data, String contentType, boolean isPut) throws ResponseException {
		return postStream(url, data, contentType, null, SigningMethod.USER_PASSWORD_TOKEN, isPut);
	}
	
	protected InputStream postStream(String url, String data, String contentType, SigningMethod signingMethod, boolean isPut) throws ResponseException {
		return postStream(url, data, contentType, null, signingMethod, isPut);
	}
	
	/**
	 * The body is sent as UTF-8. An IOException maps to code 1000; any other failure gets a
	 * message with the URL and no explicit code.
	 */
	protected InputStream postStream(final String url, final String data, final String contentType, final UploadProgressListener uploadListener, SigningMethod signingMethod, boolean isPut) throws ResponseException {
		try {			
			HttpEntityEnclosingRequestBase post = createPostRequest(url, signingMethod, contentType, isPut);
			HttpEntity entity = createPostEntity(data, uploadListener);	
			post.setEntity(entity);
						
			return postRequest(post);
		} catch (IOException ioe) {
			throw new ResponseException("Error connecting to server (" + ioe.getMessage() + ")!", 1000);
		} catch (Exception e) {
			throw new ResponseException("Error in POST: " + e.getMessage() + " (url=" + url + ")");
		}
	}
	
	protected InputStream postStream(final String url, final byte[] data, final String contentType, final UploadProgressListener uploadListener, SigningMethod signingMethod, boolean isPut) throws ResponseException {
		try {			
			HttpEntityEnclosingRequestBase post = createPostRequest(url, signingMethod, contentType, isPut);
			HttpEntity entity = createPostEntity(data, uploadListener);
			post.setEntity(entity);
			
			return postRequest(post);		
		} catch (IOException ioe) {
			throw new ResponseException("Error connecting to server (" + ioe.getMessage() + ")!", 1000);
		} catch (Exception e) {
			CrashReportUtils.reportException(e);
			throw new ResponseException("Error in POST: " + e.getMessage() + " (url=" + url + ")");
		}
	}
	
	/**
	 * A new client is made per call, and the body is fully read and rebuffered before returning.
	 * The HTTP status is not checked, so error bodies also reach the parser, which decides
	 * success.
	 */
	private InputStream postRequest(HttpEntityEnclosingRequestBase post) throws ClientProtocolException, IOException, ResponseException {
	
		HttpClient httpclient = new DefaultHttpClient();			
		HttpResponse res = httpclient.execute(post);
		InputStream in = res.getEntity().getContent();
		String data2 = read(in);
		InputStream is2 = new ByteArrayInputStream(data2.getBytes());					
		
		return is2;
	}
	
	/**
	 * The OAuth branch adds parameters with '&', so the incoming url is expected to carry a query
	 * already.
	 */
	private HttpEntityEnclosingRequestBase createPostRequest(String url, SigningMethod signingMethod, final String contentType, boolean isPut) throws OAuthMessageSignerException, OAuthExpectationFailedException, OAuthCommunicationException {
		HttpEntityEnclosingRequestBase post;

		if (useOAuth) {
			final StringBuilder signatureBuilder = new StringBuilder();
			if(isSSO()|| signingMethod == SigningMethod.USER_PASSWORD_TOKEN)
				url += "&authbypasstoken=true";
				
			OAuthConsumer consumer;
			
			if (isSignWithBundleKey()) {
				consumer = new CommonsHttpOAuthConsumer(bundleId, bundleKey);
				url += "&isbundlecredentials=1";
				if(appKey != null) {					
					
					url += "&applicationid=" + appKey;
				}
			} else {
				consumer = new CommonsHttpOAuthConsumer(appKey, secretKey);
			}
			
			signRequest(consumer, signingMethod);
			
			// Captures the URL-encoded signature into signatureBuilder as a side effect while
			// still producing the normal header value.
			consumer.setSigningStrategy(new AuthorizationHeaderSigningStrategy() {
			    public String writeSignature(
			            String signature,
			            HttpRequest request,
			            HttpParameters requestParameters) {
					 
					 	try {
							signatureBuilder.append("oauth_signature=").append( URLEncoder.encode(signature, "UTF-8"));
						} 
					 	catch (UnsupportedEncodingException e) {
							CrashReportUtils.reportException(e);
							throw new RuntimeException(e);
						}
				
					return super.writeSignature(signature, request, requestParameters);
			    }
			});
			
			// This request only drives signing; the request actually sent is rebuilt below from
			// the URL.
			HttpEntityEnclosingRequestBase signedPost = (isPut) ? new HttpPut(url) : new HttpPost(url);
			consumer.sign(signedPost);		
			
			StringBuilder apiCallUrl = new StringBuilder(url.split("\\?")[0]);
			
			// After the split the prefix never holds '?', so '?' is what gets appended.
			if (!apiCallUrl.toString().contains("?")) {
				apiCallUrl.append("?");
			}
			else{
				apiCallUrl.append("&");
			}
			
			apiCallUrl.append(signatureBuilder);
			
			// Adds each parameter the consumer gathered while signing, so the signed values travel
			// in the query string rather than a header.
			for(String param:consumer.getRequestParameters().keySet()) {
				apiCallUrl.append("&");
				apiCallUrl.append(consumer.getRequestParameters().getAsQueryString(param));
			}
			
			post = (isPut) ? new HttpPut(apiCallUrl.toString()) : new HttpPost(apiCallUrl.toString());
			// The version header is added only on this OAuth path; the SecretKey path below sends
			// none.
			post.addHeader(X_DDAPI_VERSION, Utils.getAppVersion(WelreTorApplication.getInstance())); 
		} else {		
			String[] apiAndParams = url.split("\\?");
			url = apiAndParams[0];
			
			if (apiAndParams.length == 1) {
				post = (isPut) ? new HttpPut(url + "?SecretKey=" + secretKey) : new HttpPost(url + "?SecretKey=" + secretKey);
			} else {
				post = (isPut) ? new HttpPut(url + "?SecretKey=" + secretKey + "&" + apiAndParams[1]) : new HttpPost(url + "?SecretKey=" + secretKey + "&" + apiAndParams[1]);
			}				
		}

        // Set on both paths, so contentType reaches the server even when null.
        post.addHeader("Content-Type", contentType);
        return post;
	}
	
	/**
	 * Streams the String in chunks; 20000 chars are written as 8192, 8192 and 3616.
	 */
	protected HttpEntity createPostEntity(final String data, final UploadProgressListener uploadListener) {
		EntityTemplate entity = new EntityTemplate(
				new ContentProducer() {
					@Override
					public void writeTo(OutputStream outstream) throws IOException {
						Writer writer = new OutputStreamWriter(outstream, "UTF-8");
						char[] chars  = data.toCharArray();
						int currPos   = 0;
						int len       = chars.length;
						
						while (currPos < len) {
							int numUploaded = Math.min(POST_BUFFER_SIZE, chars.length - currPos);
							
							writer.write(chars, currPos, numUploaded);
							currPos += numUploaded;

							// Update listener -- if any
							if (uploadListener != null) {
								// The listener gets the size of each chunk, not a running total.
								uploadListener.onUploadTransferUpdate(numUploaded);
							}
						}
						
						// Flushes without closing, so the buffered chars reach the stream while
						// the stream itself stays with the HTTP client.
						writer.flush();						
					}
				});
		
		return entity;
	}
	
	protected HttpEntity createPostEntity(final byte[] data, final UploadProgressListener uploadListener) {
		return new ByteArrayEntity(data);
	}
	
	/**
	 * Sets the OAuth token on the consumer; with no token set, only the consumer key pair signs
	 * the request.
	 */
	protected void signRequest(OAuthConsumer consumer, SigningMethod signingMethod) {
		switch (signingMethod) {
	        case USER_PASSWORD_TOKEN:
	        	if (userId != null) {
	        		consumer.setTokenWithSecret(userId, passwordToken);
	        	}
	        	
	        	break;
		        
	        case GLOBAL_USER_PASSWORD_TOKEN:	        	
	        	// The global user is loaded from stored app state at signing time; if none is
	        	// stored, no token is set.
	        	GlobalUser user = StateManager.getGlobalUser(WelreTorApplication.getInstance());
	        	
	        	if (user != null) {
	        		consumer.setTokenWithSecret(user.getId(), user.getPasswordToken());
	        	}
	        	
	        	break;
	        	
	        default:
	        	break;
        }
	}

	/**
	 * Returns the live response stream, so the caller must close it; parse does this for the doGet
	 * overloads.
	 */
	protected InputStream getStream(String url, SigningMethod signingMethod, final String baseActionUrl) throws ResponseException {
		try {
			HttpGet get;
			final String baseUrl =  baseActionUrl;
						
			if (useOAuth) {
				
				// Unlike signWithOAuth, the bypass parameter here depends on isSSO or the signing
				// method.
				if(isSSO()|| signingMethod == SigningMethod.USER_PASSWORD_TOKEN){
					url += "&authbypasstoken=true";
				}
				
				OAuthConsumer consumer;
				
				if (isSignWithBundleKey()) {
					consumer = new CommonsHttpOAuthConsumer(bundleId, bundleKey);
					url += "&isbundlecredentials=1";
					if(appKey != null) {					
						url += "&applicationid=" + appKey;
					}
				} 
				else {
					consumer = new CommonsHttpOAuthConsumer(appKey, secretKey);
				}
				signRequest(consumer, signingMethod);
				
				url = consumer.sign(url);						
			
				get = new HttpGet(url);
			} else {
				String[] apiAndParams = url.split("\\?");
				url = apiAndParams[0];
				
				if (apiAndParams.length == 1) {
					get = new HttpGet(url + "?SecretKey=" + secretKey);
				} else {
					get = new HttpGet(url + "?SecretKey=" + secretKey + "&" + apiAndParams[1]);
				}				
			}

			// Gzip is requested, and the response is unwrapped below only when its
			// Content-Encoding says gzip.
			get.addHeader("Accept-Encoding", "gzip");
            get.addHeader(X_DDAPI_VERSION, Utils.getAppVersion(WelreTorApplication.getInstance()));   
			HttpClient httpclient = new DefaultHttpClient();
						
			HttpResponse res = httpclient.execute(get);
			
			// Backoff is recorded only when the caller supplied a non-blank action URL to key it
			// by.
			if(res.containsHeader(X_DDAPI_BACKOFF) && StringUtils.isNotBlank(baseActionUrl)){
				handleBackOff(res.getFirstHeader(X_DDAPI_BACKOFF), baseUrl);
			}
			
			InputStream in;			
			Header contentEncoding = res.getEntity().getContentEncoding();
			
			if (contentEncoding != null && "gzip".equalsIgnoreCase(contentEncoding.getValue())) {			
				in = new GZIPInputStream(res.getEntity().getContent());
			} else {
				in = res.getEntity().getContent();
			}
				
			return in;
		} catch (ConnectTimeoutException e) {
			DDLog.e(DDLog.DEFAULT_TAG, e.getMessage(), e);
			throw new ResponseException("Error connecting to server (" + e.getMessage() + ")!");
		} catch (UnknownHostException e) {
			DDLog.e(DDLog.DEFAULT_TAG, e.getMessage(), e);
			throw new ResponseException("No connection " + e.getMessage(), 1000);
		} catch (IOException e) {
			DDLog.e(DDLog.DEFAULT_TAG, e.getMessage(), e);
			throw new ResponseException("Error connecting to server (" + e.getMessage() + ")!");
		} catch (Exception e) {
			DDLog.e(DDLog.DEFAULT_TAG, e.getMessage(), e);
			throw new ResponseException("Error in GET: " + e.getMessage() + " (url=" + url + ")");
		}
	}
	
	protected InputStream getStream(String url, SigningMethod signingMethod) throws ResponseException {
		return getStream(url, signingMethod, null);
	}
	
	/**
	 * A header value of "30" registers endPoint as not to be called for 30 seconds; a blank value
	 * is ignored and a non-numeric one is only logged.
	 */
	private void handleBackOff(Header header, String endPoint){
		String value = header.getValue();
		if(StringUtils.isNotBlank(value)){
			try{
				long backOffInSeconds = Long.parseLong(value);
				WelreTorApplication.getInstance().getApiDoNotCallManager().addDoNotCall(endPoint, backOffInSeconds);
			}
			catch(Exception e){
				DDLog.e(TAG, e.getMessage(), e);
			}
		}
	}
	
	/**
	 * Builds the DELETE like createPostRequest: on the OAuth path the signature and signed
	 * parameters move into the query string, and otherwise the SecretKey path is used.
	 */
	protected InputStream deleteStream(String url, SigningMethod signingMethod) throws ResponseException {
		try {
			HttpDelete del;

			if (useOAuth) {
				final StringBuilder signatureBuilder = new StringBuilder();				
				
				if(isSSO() || signingMethod == SigningMethod.USER_PASSWORD_TOKEN)
					url +="&authbypasstoken=true";
				
				OAuthConsumer consumer;
				
				if (isSignWithBundleKey()) {
					consumer = new CommonsHttpOAuthConsumer(bundleId, bundleKey);
					url += "&isbundlecredentials=1";
					if(appKey != null) {					
						url += "&applicationid=" + appKey;
					}
				} else {
					consumer = new CommonsHttpOAuthConsumer(appKey, secretKey);
				}
				
				signRequest(consumer, signingMethod);
				
				consumer.setSigningStrategy(new AuthorizationHeaderSigningStrategy() {
				    public String writeSignature(
				            String signature,
				            HttpRequest request,
				            HttpParameters requestParameters) {
				
						 
						 	try {
								signatureBuilder.append("oauth_signature=").append( URLEncoder.encode(signature, "UTF-8"));
							} 
						 	catch (UnsupportedEncodingException e) {
								DDLog.e(DDLog.DEFAULT_TAG, e.getMessage(), e);
								throw new RuntimeException(e);
							}
					
						return super.writeSignature(signature, request, requestParameters);
				    }
				});				
				
				HttpDelete signedDel = new HttpDelete(url);
				consumer.sign(signedDel);		
				
				StringBuilder apiCallUrl = new StringBuilder(url.split("\\?")[0]);
				
				if (!apiCallUrl.toString().contains("?")) {
					apiCallUrl.append("?");
				}
				else{
					apiCallUrl.append("&");
				}
				
				apiCallUrl.append(signatureBuilder);
				
				for(String param:consumer.getRequestParameters().keySet()) {
					apiCallUrl.append("&");
					apiCallUrl.append(consumer.getRequestParameters().getAsQueryString(param));
				}
				
				// Unlike the POST path, the version header is added below for both branches.
				del = new HttpDelete(apiCallUrl.toString());
			} else {
				String[] apiAndParams = url.split("\\?");
				url = apiAndParams[0];
				
				if (apiAndParams.length == 1) {
					del = new HttpDelete(url + "?SecretKey=" + secretKey);
				} else {
					del = new HttpDelete(url + "?SecretKey=" + secretKey + "&" + apiAndParams[1]);
				}				
			}

			del.addHeader("Accept-Encoding", "gzip");
            del.addHeader(X_DDAPI_VERSION, Utils.getAppVersion(WelreTorApplication.getInstance()));       

			HttpClient httpclient = new DefaultHttpClient();
						
			HttpResponse res = httpclient.execute(del);

			InputStream in;
			
			Header contentEncoding = res.getEntity().getContentEncoding();

			if (contentEncoding != null && "gzip".equalsIgnoreCase(contentEncoding.getValue())) {
				in = new GZIPInputStream(res.getEntity().getContent());
			}
			else{
				in = res.getEntity().getContent();
			}
			
			return in;
		} catch (ConnectTimeoutException e) {
			DDLog.e(DDLog.DEFAULT_TAG, e.getMessage(), e);
			throw new ResponseException("Error connecting to server (" + e.getMessage() + ")!");
		} catch (IOException e) {
			DDLog.e(DDLog.DEFAULT_TAG, e.getMessage(), e);
			// Here every IOException, unknown host included, maps to code 1000; only a connect
			// timeout has no explicit code.
			throw new ResponseException("Error connecting to server (" + e.getMessage() + ")!", 1000);
		} catch (Exception e) {
			DDLog.e(DDLog.DEFAULT_TAG, e.getMessage(), e);
			throw new ResponseException("Error in GET: " + e.getMessage() + " (url=" + url + ")");
		}
	}
	
}
