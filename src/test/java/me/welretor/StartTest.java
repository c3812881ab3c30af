/*
 * Launches the app on a fresh Robolectric phone and checks that the first screen it settles on is
 * the email sign-in activity.
 */
package me.welretor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void theLauncherEndsOnTheSignInScreen() {
        Phone phone = new Phone().launch();
        assertEquals(SigninEnterEmailActivity.class, phone.activity().getClass());
    }
}
