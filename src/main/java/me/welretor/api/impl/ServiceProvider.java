package me.welretor.api.impl;

import javax.inject.Inject;

import me.welretor.StateManager;
import me.welretor.WelreTorApplication;
import me.welretor.api.RequestExecutor;
import me.welretor.api.SigningMethod;
import me.welretor.api.impl.base.IBaseService;
import me.welretor.api.impl.base.LeadBaseService;
import me.welretor.api.impl.base.ServiceInfo;
import me.welretor.api.model.v2.services.ActivityFeedV2Service;
import me.welretor.api.model.v2.services.AdminV2Service;
import me.welretor.api.model.v2.services.BoothV2Service;
import me.welretor.api.model.v2.services.ItemsV2Service;
import me.welretor.api.model.v2.services.MetadataTagsV2Service;
import me.welretor.api.model.v2.services.NotificationService;
import me.welretor.api.model.v2.services.PollService;
import me.welretor.api.model.v2.services.SurveysV2Service;
import me.welretor.api.model.v2.services.UserV2Service;
import me.welretor.api.model.v2.services.UtilitiesService;

/**
 * Hands out the API's services, each set up with the same {@link ServiceInfo} (the URLs and application key) and
 * {@link RequestExecutor} (the signing credentials). A subclass decides which implementation of each service is made
 * (see {@code JsonServiceProvider}); the poll and activity feed services come from the app's object graph
 * ({@code ApiModule}).
 */
public abstract class ServiceProvider {

    private final RequestExecutor requestExecutor;
    private final ServiceInfo serviceInfo;

    /**
     * Filled by the object graph's inject(this). Field injection needs these fields to be
     * non-private.
     */
    @Inject
    PollService pollService;
    @Inject
    ActivityFeedV2Service activityFeedV2Service;

    private SurveysV2Service surveyService;
    private LeadBaseService leadBaseService;
    private AdminV2Service adminV2Service;
    private MetadataTagsV2Service metadataTagsV2Service;
    private UserV2Service userV2Service;
    private ItemsV2Service itemsV2Service;
    private UtilitiesService utilitiesService;
    private NotificationService notificationService;
    private BoothV2Service boothV2Service;

    /**
     * Nothing is injected here. Injection waits until one of the injected services is first asked
     * for.
     */
    public ServiceProvider(RequestExecutor executor, ServiceInfo service) {
        this.requestExecutor = executor;
        this.serviceInfo = service;
    }

    protected abstract SurveysV2Service createSurveyService();

    protected abstract LeadBaseService createLeadBaseService();

    protected abstract AdminV2Service createAdminV2Service();

    protected abstract MetadataTagsV2Service createSocialV2Service();

    protected abstract UserV2Service createUserV2Service();

    protected abstract ItemsV2Service createItemsV2Service();

    protected abstract UtilitiesService createUtilitiesService();

    protected abstract NotificationService createNotificationService();

    protected abstract BoothV2Service createBoothV2Service();

    /**
     * The credentials of the user linked to the current event (used by the legacy {@link RequestExecutor} calls and
     * by {@link #signWithOauth(String)}).
     */
    public void setCredentials(String userId, String passwordToken) {
        // The credentials live on the one executor shared by every service this provider
        // configured, so all of them sign with the new user at once.
        requestExecutor.setCredentials(userId, passwordToken);
    }

    public void clearCredentials() {
        requestExecutor.setCredentials(null, null);
    }

    /**
     * Signs a URL (of a web page of the event's site or of the API) with OAuth so that it can be loaded in a WebView:
     * with the event user's token when signed in to an event, else with the global account's token.
     */
    public String signWithOauth(String url) {
        // The token is chosen on every call from the current login state, not once per provider.
        SigningMethod signingMethod = StateManager.isLoggedIn(WelreTorApplication.getInstance())
                ? SigningMethod.USER_PASSWORD_TOKEN
                : SigningMethod.GLOBAL_USER_PASSWORD_TOKEN;
        return requestExecutor.signWithOAuth(url, signingMethod);
    }

    /**
     * The signed full URL of an API path asked for by the JavaScript SDK of a web micro app
     * (e.g. {@code users/12/activitygroups}).
     */
    public String createJavaScriptSDKUrl(String jsSdkBase) {
        // Only one leading slash is removed: "//x" still yields a double slash after the v2 root.
        String path = jsSdkBase.startsWith("/") ? jsSdkBase.substring(1) : jsSdkBase;
        return signWithOauth(serviceInfo.getApiV2Url() + "/" + path);
    }

    public synchronized PollService getPollService() {
        // One inject(this) fills both injected fields, so whichever getter runs first covers the
        // other.
        injectIfNeeded(pollService);
        // Configured on every call, unlike the lazily made services below. The graph's singleton
        // may have been pointed at another provider's settings since the last call.
        return configure(pollService);
    }

    public synchronized ActivityFeedV2Service getActivityFeedV2Service() {
        injectIfNeeded(activityFeedV2Service);
        return configure(activityFeedV2Service);
    }

    public synchronized SurveysV2Service getSurveyService() {
        if (surveyService == null) {
            // Made and configured once, under the lock, so concurrent callers share one instance.
            surveyService = configure(createSurveyService());
        }
        return surveyService;
    }

    public synchronized LeadBaseService getLeadBaseService() {
        if (leadBaseService == null) {
            leadBaseService = configure(createLeadBaseService());
        }
        return leadBaseService;
    }

    public synchronized AdminV2Service getAdminV2Service() {
        if (adminV2Service == null) {
            adminV2Service = configure(createAdminV2Service());
        }
        return adminV2Service;
    }

    public synchronized MetadataTagsV2Service getMetadataTagsV2Service() {
        if (metadataTagsV2Service == null) {
            metadataTagsV2Service = configure(createSocialV2Service());
        }
        return metadataTagsV2Service;
    }

    public synchronized UserV2Service getUserV2Service() {
        if (userV2Service == null) {
            userV2Service = configure(createUserV2Service());
        }
        return userV2Service;
    }

    public synchronized ItemsV2Service getItemsV2Service() {
        if (itemsV2Service == null) {
            itemsV2Service = configure(createItemsV2Service());
        }
        return itemsV2Service;
    }

    public synchronized UtilitiesService getUtilitiesService() {
        if (utilitiesService == null) {
            utilitiesService = configure(createUtilitiesService());
        }
        return utilitiesService;
    }

    public synchronized NotificationService getNotificationService() {
        if (notificationService == null) {
            notificationService = configure(createNotificationService());
        }
        return notificationService;
    }

    public synchronized BoothV2Service getBoothV2Service() {
        if (boothV2Service == null) {
            boothV2Service = configure(createBoothV2Service());
        }
        return boothV2Service;
    }

    /** The injected services are the graph's singletons: they are pointed at this provider's settings on each use. */
    private <S extends IBaseService> S configure(S service) {
        // Set on every call, these overwrite whatever settings the service held before.
        service.setServiceInfo(serviceInfo);
        service.setRequestsExecutor(requestExecutor);
        return service;
    }

    private void injectIfNeeded(Object injectedService) {
        if (injectedService == null) {
            // inject(this) rewrites every @Inject field of this provider, not only the one that
            // was null.
            WelreTorApplication.getInstance().getObjectGraph().inject(this);
        }
    }
}
