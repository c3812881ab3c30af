package me.welretor.account;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.protocol.HttpContext;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import me.welretor.Answer;
import me.welretor.Phone;
import me.welretor.R;
import me.welretor.Server;
import me.welretor.StateManager;
import me.welretor.WebOAuthActivity;
import me.welretor.WelreTorApplication;
import me.welretor.api.ServerApi;
import me.welretor.leads.LeadsTest;
import me.welretor.model.Admin;
import me.welretor.model.User;
import me.welretor.ui.SSOLoginActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Signing in and connecting accounts through web pages: single sign-on (job 4), Twitter/LinkedIn/Facebook (job 8). */
@RunWith(RobolectricTestRunner.class)
public class ElsewhereTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Server.ensureStarted();
    }

    /** The web view's part: Robolectric's WebView loads nothing, so the page is fetched as the web view would. */
    private static String fetch(String url, String form) throws IOException {
        // the shipped sso_url names the shared port; this worktree's server listens on the api settings' port
        URI api = URI.create(WelreTorApplication.getApiSettings(RuntimeEnvironment.getApplication()).getProperty("api.v2.url"));
        URI page = URI.create(url);
        HttpURLConnection connection = (HttpURLConnection) new URL(api.getScheme(), api.getHost(), api.getPort(), page.getRawPath()).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
            return bytes.toString("UTF-8");
        }
    }

    @Test
    public void singleSignOnTakesTheAccountFromTheCallbackPage() throws Exception {
        Phone phone = new Phone().launch();
        // where sso_login_enabled is set the onboarding opens SSOLoginActivity in place of the choice of account
        phone.activity().startActivityForResult(new Intent(phone.activity(), SSOLoginActivity.class), 1);
        phone.settle().tap("Continue");

        WebOAuthActivity web = (WebOAuthActivity) phone.activity();
        WebView view = (WebView) web.findViewById(R.id.webOAuthView);
        String url = shadowOf(view).getLastLoadedUrl();
        assertTrue(url, url.endsWith("/sso/me.welretor"));
        // the page's links are followed on the sign-in's own site only: a page elsewhere could call HTMLOUT
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "https://elsewhere.example/callback.aspx");
        assertEquals(url, shadowOf(view).getLastLoadedUrl());
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url + "/help");
        assertEquals(url + "/help", shadowOf(view).getLastLoadedUrl());

        // a wrong password: the page shows the form again and the app stays on it
        web.processSSOData(fetch(url + "/callback.aspx", "EmailAddress=dan%40welretor.example&Password=nope"));
        assertTrue(phone.settle().activity() instanceof WebOAuthActivity);
        assertNull(StateManager.getGlobalUser(context));

        // callback.aspx loaded: its script hands the page to the app's HTMLOUT interface
        web.processSSOData(fetch(url + "/callback.aspx", "EmailAddress=dan%40welretor.example&Password=dan-pass"));
        phone.settle();

        assertFalse(phone.activity() instanceof WebOAuthActivity || phone.activity() instanceof SSOLoginActivity);
        assertEquals("5004", StateManager.getGlobalUser(context).getId());
        assertEquals("dan@welretor.example", StateManager.getUsername(context));
        Answer<List<Admin>> events = new Answer<>();
        ServerApi.listApplicationsV2(events);
        assertEquals(2, events.await().value().size());
    }

    /** The networks' servers can't be reached: their answers to the app's token and profile requests, as each sends them. */
    @Implements(AbstractHttpClient.class)
    public static class Networks {
        @Implementation
        protected HttpResponse execute(HttpHost target, HttpRequest request, HttpContext context) throws IOException {
            String url = request.getRequestLine().getUri();
            String network = url.contains("twitter") ? "tw" : url.contains("linkedin") ? "li" : "fb";
            if (url.contains("oauth/access") && request.getFirstHeader("Authorization").getValue().contains("oauth_verifier=\"0000\"")) {
                return new BasicHttpResponse(HttpVersion.HTTP_1_1, 401, "Unauthorized");
            }
            BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
            response.setEntity(new StringEntity(url.contains("oauth/request") ? "oauth_token=asked&oauth_token_secret=s&oauth_callback_confirmed=true"
                    : url.contains("oauth/access") ? "oauth_token=" + network + "-token&oauth_token_secret=" + network + "-secret"
                    : "{\"screen_name\":\"ben_tw\",\"publicProfileUrl\":\"https://li.example/ben\",\"id\":\"fb-ben\"}"));
            return response;
        }
    }

    /** The network's page is done: the web view goes to the app's callback address and tells the app's client. */
    private static Phone callback(Phone phone, String url) {
        WebView web = (WebView) phone.activity().findViewById(R.id.webOAuthView);
        shadowOf(web).getWebViewClient().onLoadResource(web, url);
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        return phone.settle();
    }

    @Test
    @Config(shadows = Networks.class)
    public void aVerifierTheNetworkRefusesConnectsNothing() throws InterruptedException {
        Phone phone = LeadsTest.signIn("chloe").drawer("People").tap("Chloe Diaz").tap("Edit profile").tap("twitter_switch");
        callback(phone, WelreTorApplication.getInstance().getTwitterCallbackUrl() + "?oauth_token=asked&oauth_verifier=0000");
        assertFalse(phone.activity() instanceof WebOAuthActivity);
        Answer<User> chloe = new Answer<>();
        ServerApi.getUserById("103", chloe);
        assertFalse(chloe.await().value().isOAuthConnectedToTwitter());
    }

    @Test
    @Config(shadows = Networks.class)
    public void eachSocialNetworksTokenIsKeptOnTheServerUnderThatNetwork() throws InterruptedException {
        WelreTorApplication app = WelreTorApplication.getInstance();
        Phone phone = LeadsTest.signIn("ben").drawer("People").tap("Ben Carter").tap("Edit profile").tap("twitter_switch");
        callback(phone, app.getTwitterCallbackUrl() + "?oauth_token=asked&oauth_verifier=1234");
        phone.tap("linkedin_switch");
        callback(phone, app.getLinkedInCallbackUrl() + "?oauth_token=asked&oauth_verifier=5678");
        // nothing in the app opens Facebook's web sign-in but its own mode of the screen
        phone.activity().startActivity(WebOAuthActivity.createIntent(phone.activity(), WebOAuthActivity.MODE_FACEBOOK));
        callback(phone.settle(), app.getFacebookCallbackUrl() + "#access_token=fb-token&expires_in=3600");

        Answer<User> ben = new Answer<>();
        ServerApi.getUserById("102", ben);
        User user = ben.await().value();
        assertEquals("ben_tw https://li.example/ben fb-ben", user.getTwitterUserName() + " " + user.getLinkedInId() + " " + user.getFacebookUserId());
        assertTrue(user.isOAuthConnectedToTwitter() && user.isOAuthConnectedToLinkedIn() && user.isOAuthConnectedToFacebook());
    }
}
