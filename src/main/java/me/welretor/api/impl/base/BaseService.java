/*
 * Builds request URLs for the service API and passes HTTP calls to a shared RequestExecutor,
 * giving subclasses one place for URL assembly, Gson setup and response parsers. The create*Url
 * methods start the query string with "?allowhtml=true" and finish with appendAppVersion, so the
 * append* helpers, which each prefix their parameter with "&", can be chained onto their result.
 * ServiceInfo and RequestExecutor arrive through the IBaseService setters and must both be set
 * before any URL or request method runs, because those methods use them without a null check. Each
 * parser pairs an anonymous TypeToken subclass with the v2 JSON parsing methods of BaseJsonParser.
 */
package me.welretor.api.impl.base;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.List;

import me.welretor.WelreTorApplication;
import me.welretor.StateManager;
import me.welretor.api.RequestExecutor;
import me.welretor.api.SigningMethod;
import me.welretor.api.impl.json.parsers.BaseJsonParser;
import me.welretor.api.impl.json.parsers.BaseParser;
import me.welretor.api.services.ResponseException;
import me.welretor.http.UploadProgressListener;
import me.welretor.image.Utils;
import me.welretor.model.Image;
import me.welretor.model.Item;
import me.welretor.util.DDLog;
import me.welretor.util.ISO8601;

public class BaseService implements IBaseService {


	public static final String CONTENT_TYPE_JPEG = "image/jpeg";
	public static final String CONTENT_TYPE_JSON = "Application/JSON";
	/**
	 * Carries out every do* call below; it is set only by setRequestsExecutor.
	 */
	private RequestExecutor requestsExecutor;
	/**
	 * Supplies the base URLs and application key read by the create*Url methods.
	 */
	private ServiceInfo serviceInfo;

	@Override
	public void setServiceInfo(ServiceInfo support) {
		this.serviceInfo = support;
	}

	@Override
	public void setRequestsExecutor(RequestExecutor requestsExecutor) {
		this.requestsExecutor = requestsExecutor;
	}

	/**
	 * A value of -1 for page or count leaves that parameter out, and page is always written before
	 * count: page 2 and count 20 give url + "&page=2&count=20", while page -1 and count 20 give
	 * url + "&count=20".
	 */
	protected String appendPageAndCount(final String url, final int count,
		final int page) {
			String updatedUrl;
			if (page != -1) {
				updatedUrl = url + "&page=" + page;
				if (count != -1) {
					updatedUrl = updatedUrl + "&count=" + count;
				}
			} else {
				if (count != -1) {
					updatedUrl = url + "&count=" + count;
				} else {
					updatedUrl = url;
				}
			}

			return updatedUrl;
	}

	/**
	 * A null activityId returns the URL unchanged.
	 */
	protected String appendActivityId(final String url, final String activityId) {
		if (activityId != null) {
			return url + "&activityid=" + activityId;
		} else {
			return url;
		}
	}

	/**
	 * The value is appended without URL encoding, and a null value is written as the text "null"
	 * by string concatenation.
	 */
	protected String appendPackageType(final String url, final String packageType) {
		return url + "&packageType=" + packageType;
	}

	/**
	 * As in appendPackageType, the value is not URL-encoded.
	 */
	protected String appendType(final String url, final String type) {
		return url + "&type=" + type;
	}

	/**
	 * Reads the sync time that StateManager stores under apiGroup, in milliseconds as taken by
	 * Date, and appends it as an ISO 8601 modifiedSince parameter; a stored value of -1 returns
	 * the URL unchanged.
	 */
	protected String appendModifiedSince(String url, String apiGroup) {
		final long modifiedSince = StateManager.getAPISyncTime(
			WelreTorApplication.getInstance()
					.getApplicationContext(), apiGroup);
		if (modifiedSince != -1) {
			final Date modifiedDate = new Date(modifiedSince);
			if (modifiedDate != null) {
				url += "&modifiedSince="
						+ ISO8601.fromDate(modifiedDate);
			}
		}
		return url;
	}

	/**
	 * Keywords are UTF-8 URL-encoded, so a space becomes "+"; if encoding fails, the error is
	 * logged and null is returned in place of a URL.
	 */
	protected String appendSearchQuery(final String url,
		final String keywords) {
			String combinedUrl = null;
			try {
				combinedUrl = url + "&q="
						+ URLEncoder.encode(keywords, "utf-8");
			} catch (final UnsupportedEncodingException u) {
				DDLog.e("Could not encode keywords!", u.getMessage(), u);
			}
			return combinedUrl;
	}

	/**
	 * The action is joined into the format pattern and the application key fills its placeholders,
	 * so "apps/%s/info" becomes apiV2Url + "/apps/KEY/info?allowhtml=true" before the version is
	 * added.
	 */
	protected String createApplicationV2Url(String actionUrl) {
		String url = String.format(serviceInfo.getApiV2Url() + "/" + actionUrl + "?allowhtml=true",
				serviceInfo.getApplicationKey());

		return appendAppVersion(url);
	}

	/**
	 * Uses the v1 base URL; args fill the placeholders in actionUrl, and any other % in the base
	 * URL or action is also read by String.format.
	 */
	protected String createUrl(String actionUrl, Object... args) {
		String url = String.format(serviceInfo.getApiUrl() + "/" + actionUrl + "?allowhtml=true", args);
		return appendAppVersion(url);
	}


	/**
	 * Uses "&" or "?" for allowhtml depending on whether actionUrl already holds a query, then
	 * formats only when args is non-null; a caller passing (Object) null still gets a one-element
	 * array, so formatting runs and the unused argument is ignored.
	 */
	protected String createApiV2Url(String actionUrl, Object... args) {
		String url = serviceInfo.getApiV2Url() + "/" + actionUrl;
		if (actionUrl.contains("?")) {
			url += "&allowhtml=true";
		} else {
			url += "?allowhtml=true";
		}
		if (args != null) {
			url = String.format(url, args);
		}

		return appendAppVersion(url);

	}

	/**
	 * Every URL built here ends with binaryVersion set to the app version; later append* calls add
	 * their parameters after it.
	 */
	protected String appendAppVersion(String url) {
		String appVersion = Utils.getAppVersion(WelreTorApplication.getInstance());
		url += "&binaryVersion=" + appVersion;
		return url;
	}

	/**
	 * UPPER_CAMEL_CASE maps a Java field such as firstName to the JSON key FirstName; each call
	 * returns a new builder, so a caller can add settings without affecting others.
	 */
	protected GsonBuilder createPostGsonBuilder() {
		return new GsonBuilder()
				.setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE);
	}

	protected Gson createPostGson() {
		return this.createPostGsonBuilder().create();
	}

	/**
	 * This overload sends raw bytes with a progress listener and always signs with
	 * USER_PASSWORD_TOKEN; the executor takes contentType before the listener, so the argument
	 * order differs from this signature.
	 */
	protected ApiResponse doPost(BaseParser baseParser, String actionUrl, byte[] requestBody, UploadProgressListener progressListener, String contentType) throws ResponseException {
		return requestsExecutor.doPost(baseParser, actionUrl,  requestBody, contentType, progressListener, SigningMethod.USER_PASSWORD_TOKEN);
	}

	/**
	 * Passes no signing method, leaving the choice to the executor's own overload.
	 */
	protected ApiResponse doPost(BaseParser baseParser, String actionUrl, String requestBody, String contentType) throws ResponseException {
		return requestsExecutor.doPost(baseParser, actionUrl,  requestBody, contentType);
	}
	
	protected ApiResponse doPost(BaseParser baseParser, String actionUrl, String requestBody, String contentType, SigningMethod signingMethod) throws ResponseException {
		return requestsExecutor.doPost(baseParser, actionUrl,  requestBody, contentType, signingMethod);
	}

	protected ApiResponse doPut(BaseParser baseParser, String actionUrl, String requestBody, String contentType) throws ResponseException {
		return requestsExecutor.doPut(baseParser, actionUrl, requestBody, contentType);
	}

	/**
	 * GETs without a signing-method argument use USER_PASSWORD_TOKEN.
	 */
	protected ApiResponse doGet(BaseParser bassParser, String actionUrl) throws ResponseException {
		return requestsExecutor.doGet(bassParser, actionUrl, SigningMethod.USER_PASSWORD_TOKEN);
	}

	/**
	 * The executor receives the two URLs split around the signing method: base first, then signing
	 * method, then action.
	 */
	protected ApiResponse doGet(BaseParser baseParser, String baseActionUrl, String actionUrl) throws ResponseException {
		SigningMethod signingMethod = SigningMethod.USER_PASSWORD_TOKEN;
		return requestsExecutor.doGet(baseParser, baseActionUrl, signingMethod, actionUrl);
	}
	protected ApiResponse doGet(BaseParser baseParser, String actionUrl, SigningMethod signingMethod) throws ResponseException
	{
		return requestsExecutor.doGet(baseParser, actionUrl, signingMethod);
	}

	/**
	 * Passes no signing method, so the executor's own default applies.
	 */
	protected ApiResponse doDelete(BaseParser baseParser, String actionUrl2) throws ResponseException {
		return requestsExecutor.doDelete(baseParser, actionUrl2);
	}

	protected ApiResponse doDelete(BaseParser baseParser, String actionUrl, SigningMethod signingMethod) throws ResponseException {
		return requestsExecutor.doDelete(baseParser, actionUrl, signingMethod);
	}

	protected Gson getV2JsonSerializer() {
		return getV2JsonSerializerBuilder().create();
	}

	/**
	 * Uses the same naming policy as createPostGsonBuilder, plus a date pattern applied to Date
	 * fields when writing and parsing.
	 */
	protected GsonBuilder getV2JsonSerializerBuilder() {
		return new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE).setDateFormat("yyyy-MM-dd'T'HH:mm.SZ'Z'");
	}

	protected Gson getV2NullJsonSerializer() {
		return getV2NullJsonSerializerBuilder().create();
	}

	/**
	 * serializeNulls writes null fields as JSON null, where Gson by default leaves them out.
	 */
	protected GsonBuilder getV2NullJsonSerializerBuilder() {
		return new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE).setDateFormat("yyyy-MM-dd'T'HH:mm.SZ'Z'").serializeNulls();
	}

	/**
	 * The anonymous TypeToken subclass keeps the full generic type at runtime despite erasure; the
	 * body is read with a list type while the parser returns ApiResponse<Image>, leaving
	 * parseJSONFirstV2 to produce the single Image.
	 */
	protected BaseJsonParser<Image> createImageParser() {
		return new BaseJsonParser<Image>() {
			@Override
			public ApiResponse<Image> parse(InputStream response) throws ResponseException {
				return parseJSONFirstV2(response, new TypeToken<ApiResponse<List<Image>>>() {}.getType());
			}
		};
	}

	/**
	 * Unlike createItemParser, this parser keeps the whole list.
	 */
	protected BaseJsonParser<List<Item>> createItemsParser() {
		return new BaseJsonParser<List<Item>>() {

			@Override
			public ApiResponse<List<Item>> parse(InputStream response) throws ResponseException {
				return parseJSONv2(response, new TypeToken<ApiResponse<List<Item>>>() {}.getType());
			}
		};
	}

	/**
	 * Serves endpoints whose response payload is a single boolean.
	 */
	protected BaseJsonParser<Boolean> createBooleanParser() {
		return new BaseJsonParser<Boolean>() {

			@Override
			public ApiResponse<Boolean> parse(InputStream response) throws ResponseException {
				return parseJSONv2(response, new TypeToken<ApiResponse<Boolean>>() {}.getType());
			}
		};
	}

	/**
	 * Reads the same list type as createItemsParser, but through parseJSONFirstV2 as in
	 * createImageParser.
	 */
	protected BaseJsonParser<Item> createItemParser() {
		return new BaseJsonParser<Item>() {

			@Override
			public ApiResponse<Item> parse(InputStream response) throws ResponseException {
				return parseJSONFirstV2(response, new TypeToken<ApiResponse<List<Item>>>() {}.getType());
			}
		};
	}

	/**
	 * Picks the per-user token when StateManager reports a signed-in user and the global token
	 * otherwise.
	 */
	private SigningMethod getSigningMethod() {
		 return StateManager.isLoggedIn(WelreTorApplication.getInstance()) ? SigningMethod.USER_PASSWORD_TOKEN : SigningMethod.GLOBAL_USER_PASSWORD_TOKEN;
	}
	

}
