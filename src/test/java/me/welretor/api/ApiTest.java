package me.welretor.api;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import me.welretor.Answer;
import me.welretor.Server;
import me.welretor.StateManager;
import me.welretor.WelreTorApplication;
import me.welretor.model.Admin;
import me.welretor.model.CurrentUserSettings;
import me.welretor.model.GlobalUser;
import me.welretor.model.User;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The API layer against the replacement event server: ServerApi -> services -> Volley -> OAuthStack and back. */
@RunWith(RobolectricTestRunner.class)
public class ApiTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Server.ensureStarted();
    }

    private GlobalUser signIn(String email, String password) throws InterruptedException {
        Answer<List<GlobalUser>> answer = new Answer<>();
        ServerApi.authenticateV2(email, password, "install-1", answer);
        GlobalUser user = answer.await().value().get(0);
        StateManager.setGlobalUser(context, user);
        return user;
    }

    @Test
    public void signInWithTheRightPasswordGivesTheAccountAndItsToken() throws InterruptedException {
        GlobalUser user = signIn("ada@welretor.example", "ada-pass");
        assertEquals("ada@welretor.example", user.getUserName());
        assertTrue(user.getPasswordToken().length() > 0);
    }

    @Test
    public void aWrongPasswordComesBackAsResponseException1401() throws InterruptedException {
        Answer<List<GlobalUser>> answer = new Answer<>();
        ServerApi.authenticateV2("ada@welretor.example", "not-her-pass", "install-1", answer);
        assertEquals(1401, answer.await().error.getErrorCode());
    }

    @Test
    public void aReadAndAWriteReachTheServerAndComeBackAsModels() throws InterruptedException {
        signIn("chloe@welretor.example", "chloe-pass");
        Answer<List<Admin>> events = new Answer<>();
        ServerApi.listApplicationsV2(events);
        Admin summit = null;
        for (Admin event : events.await().value()) {
            if ("WelreTor Summit".equals(event.getName())) {
                summit = event;
            }
        }
        assertNotNull(summit);

        Answer<List<User>> link = new Answer<>();
        ServerApi.linkUser(summit.getId(), link);
        User user = link.await().value().get(0);
        StateManager.setCurrentEvent(context, summit);
        WelreTorApplication.getInstance().setLoggedIn(context, user, user.getPasswordToken());

        Answer<CurrentUserSettings> before = new Answer<>();
        ServerApi.getCurrentUserSettings(before);
        CurrentUserSettings settings = before.await().value();
        settings.setReceiveFromFollowers(!settings.isReceiveFromFollowers());
        Answer<Boolean> update = new Answer<>();
        ServerApi.updateCurrentUserSettings(settings, update);
        update.await().value();

        Answer<CurrentUserSettings> after = new Answer<>();
        ServerApi.getCurrentUserSettings(after);
        assertEquals(settings.isReceiveFromFollowers(), after.await().value().isReceiveFromFollowers());
    }

    @Test
    public void aRequestSignedWithAWrongTokenIsRefused() throws InterruptedException {
        GlobalUser user = signIn("dan@welretor.example", "dan-pass");
        user.setPasswordToken(user.getPasswordToken() + "x");
        StateManager.setGlobalUser(context, user);
        Answer<List<Admin>> events = new Answer<>();
        ServerApi.listApplicationsV2(events);
        assertEquals(1400, events.await().error.getErrorCode());
    }
}
