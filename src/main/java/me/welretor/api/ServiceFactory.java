package me.welretor.api;

import java.util.Properties;

import me.welretor.api.impl.ServiceProvider;
import me.welretor.api.impl.base.ServiceInfo;
import me.welretor.api.impl.json.JsonServiceProvider;

import org.apache.commons.lang3.StringUtils;

/**
 * Turns the API settings into the {@link ServiceProvider} the app talks to the event server through.
 * <p>
 * The settings come from {@code assets/api.properties} (read by {@code WelreTorApplication}); the keys are:
 * <table>
 * <tr><th>key</th><th>meaning</th><th>shipped value</th></tr>
 * <tr><td>{@value #KEY_BASE_URL}</td><td>scheme, host and port of the event API server (required)</td>
 *     <td>http://127.0.0.1:8765</td></tr>
 * <tr><td>{@value #KEY_NAMESPACE}</td><td>path segment of the legacy (v1) API: {@code apiUrl = base/namespace}
 *     (required)</td><td>api</td></tr>
 * <tr><td>{@value #KEY_V2_URL}</td><td>root of the v2 API every service builds its URLs on:
 *     {@code <v2 url>/<path>?allowhtml=true&binaryVersion=<app version>}. It must be {@code scheme://host[:port]/<one
 *     segment>}, because the back-off bookkeeping takes the path after the fourth "/" (required)</td>
 *     <td>http://127.0.0.1:8765/v2</td></tr>
 * <tr><td>{@value #KEY_APPLICATION_SECRET}</td><td>secret of the legacy per-application consumer
 *     ({@code RequestExecutor} without bundle signing)</td><td>welretor-app-secret</td></tr>
 * <tr><td>{@value #KEY_BUNDLE_ID}, {@value #KEY_BUNDLE_SECRET}</td><td>the OAuth consumer (key, secret) of this
 *     app bundle; every request is signed with it (required)</td><td>me.welretor, welretor-bundle-secret</td></tr>
 * <tr><td>{@value #KEY_USE_OAUTH}</td><td>sign legacy requests with OAuth instead of {@code ?SecretKey=}
 *     (default true)</td><td>true</td></tr>
 * <tr><td>{@value #KEY_SIGN_WITH_BUNDLE}</td><td>sign with the bundle consumer and add
 *     {@code isbundlecredentials=1&applicationid=<appKey>} (default true)</td><td>true</td></tr>
 * </table>
 * The {@code appKey} given with the settings is the id of the current event (application), blank before one is
 * chosen; it becomes {@link ServiceInfo#getApplicationKey()} and the {@code applicationid} of legacy signed URLs.
 */
public class ServiceFactory {

    public static final String KEY_BASE_URL = "api.base.url";
    public static final String KEY_NAMESPACE = "api.namespace";
    public static final String KEY_V2_URL = "api.v2.url";
    public static final String KEY_APPLICATION_SECRET = "api.application.secret";
    public static final String KEY_BUNDLE_ID = "api.bundle.id";
    public static final String KEY_BUNDLE_SECRET = "api.bundle.secret";
    public static final String KEY_USE_OAUTH = "api.use.oauth";
    public static final String KEY_SIGN_WITH_BUNDLE = "api.sign.with.bundle";

    private final Properties properties;
    private final String appKey;
    private final boolean isSSO;

    /**
     * appKey may be null or blank before an event is chosen. Only the properties are required
     * here; missing keys are reported later by create().
     */
    public ServiceFactory(Properties properties, String appKey, boolean isSSO) {
        if (properties == null) {
            throw new IllegalArgumentException("The API settings are missing");
        }
        this.properties = properties;
        this.appKey = appKey;
        this.isSSO = isSSO;
    }

    /**
     * @return a provider of JSON services over the configured server, signing with the configured credentials
     * @throws IllegalStateException when a required setting is missing or a URL is malformed
     */
    public ServiceProvider create() {
        // The executor is built first, so a missing bundle setting is reported before a missing or
        // malformed URL.
        return new JsonServiceProvider(createRequestExecutor(), createServiceInfo());
    }

    public ServiceInfo createServiceInfo() {
        String baseUrl = stripTrailingSlash(required(KEY_BASE_URL));
        String namespace = stripSlashes(required(KEY_NAMESPACE));
        String v2Url = stripTrailingSlash(required(KEY_V2_URL));
        checkUrl(KEY_BASE_URL, baseUrl);
        checkUrl(KEY_V2_URL, v2Url);

        ServiceInfo serviceInfo = new ServiceInfo();
        serviceInfo.setApiUrl(baseUrl + "/" + namespace);
        serviceInfo.setApiNameSpace(namespace);
        serviceInfo.setApiV2Url(v2Url);
        serviceInfo.setApplicationKey(appKey);
        return serviceInfo;
    }

    public RequestExecutor createRequestExecutor() {
        // A blank app key is passed as null, so the executor sees no application rather than an
        // empty id.
        RequestExecutor executor = new RequestExecutor(StringUtils.isBlank(appKey) ? null : appKey,
                properties.getProperty(KEY_APPLICATION_SECRET, "").trim());
        executor.setUseOAuth(booleanSetting(KEY_USE_OAUTH, true));
        executor.setSignWithBundle(booleanSetting(KEY_SIGN_WITH_BUNDLE, true));
        // The bundle id and secret are required even when bundle signing is turned off. Without
        // them create() throws IllegalStateException.
        executor.setBundleCredentials(required(KEY_BUNDLE_ID), required(KEY_BUNDLE_SECRET));
        executor.setSSO(isSSO);
        return executor;
    }

    private String required(String key) {
        String value = properties.getProperty(key);
        if (StringUtils.isBlank(value)) {
            throw new IllegalStateException("API setting " + key + " is missing");
        }
        // Values are trimmed, so surrounding spaces in the properties file do no harm.
        return value.trim();
    }

    private boolean booleanSetting(String key, boolean defaultValue) {
        String value = properties.getProperty(key);
        // Only "true", in any case, gives true, so "yes" or "1" give false. Only a blank or
        // missing value falls back to the default.
        return StringUtils.isBlank(value) ? defaultValue : Boolean.parseBoolean(value.trim());
    }

    private static void checkUrl(String key, String url) {
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            throw new IllegalStateException("API setting " + key + " is not an http(s) URL: " + url);
        }
    }

    private static String stripTrailingSlash(String url) {
        String result = url;
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    private static String stripSlashes(String segment) {
        String result = stripTrailingSlash(segment);
        while (result.startsWith("/")) {
            result = result.substring(1);
        }
        return result;
    }
}
