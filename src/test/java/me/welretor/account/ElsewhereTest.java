package me.welretor.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
import me.welretor.api.model.v2.requests.OAuthTokenRequest;
import me.welretor.model.Admin;
import me.welretor.model.OAuthPartner;
import me.welretor.model.User;
import me.welretor.social.Twitter;
import me.welretor.social.UpdateUserCallback;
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
        if (form != null) {
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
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
        String url = shadowOf((WebView) web.findViewById(R.id.webOAuthView)).getLastLoadedUrl();
        assertTrue(url, url.endsWith("/sso/me.welretor"));
        assertTrue(fetch(url, null).contains("callback.aspx"));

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

    @Test
    public void aSocialNetworkIsAskedAndItsTokenKeptOnTheServer() throws InterruptedException {
        Phone phone = Phone.signedInTo("WelreTor Summit", "ada@welretor.example", "ada-pass");
        WelreTorApplication app = WelreTorApplication.getInstance();
        Activity main = phone.activity();

        // Twitter's request token: api.twitter.com can't be reached here (nor is there a consumer key), so the web
        // view gets no authorize page to show
        phone.activity().startActivityForResult(WebOAuthActivity.createIntent(phone.activity(), WebOAuthActivity.MODE_TWITTER), 9);
        WebOAuthActivity web = (WebOAuthActivity) phone.settle().activity();
        assertNull(shadowOf((WebView) web.findViewById(R.id.webOAuthView)).getLastLoadedUrl());
        web.finish();

        // what follows the network's answer: the token kept on the server, the user read again
        OAuthTokenRequest request = new OAuthTokenRequest();
        request.setToken("tw-token");
        request.setTokenSecret("tw-secret");
        request.setTwitterUserName("ada_lovelace");
        final User[] updated = new User[1];
        new Twitter(app.getTwitterConsumerKey(), app.getTwitterConsumerSecret(), app.getTwitterRequestUrl(),
                app.getTwitterAccessUrl(), app.getTwitterAuthorizeUrl(), app.getTwitterCallbackUrl())
                .updateToken(main, OAuthPartner.TWITTER, request, new UpdateUserCallback() {
                    @Override
                    public void userUpdated(User user) {
                        updated[0] = user;
                    }
                });
        phone.settle();

        assertEquals("ada_lovelace", updated[0].getTwitterUserName());
        assertTrue(updated[0].isOAuthConnectedToTwitter());
        assertEquals("ada_lovelace", StateManager.getUser(context).getTwitterUserName());
    }
}
