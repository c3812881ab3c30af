package me.welretor.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import me.welretor.ProfileFillerActivity;
import me.welretor.R;
import me.welretor.SignInChooseAccountActivity;
import me.welretor.SignInEventPickerActivity;
import me.welretor.SigninEnterPasswordActivity;
import me.welretor.StateManager;
import me.welretor.image.Utils;
import me.welretor.model.User;

/**
 * Where a user who is not (fully) signed in starts. It hosts no UI: it sends the user through the steps still to
 * do, each started for its result, and ends on the main screen:
 * <ol>
 * <li>sign in: {@link SignInChooseAccountActivity} (or {@link SSOLoginActivity} where {@code sso_login_enabled});
 * when it ends without a global user, the account needs its password: {@link SigninEnterPasswordActivity};</li>
 * <li>choose the event: {@link SignInEventPickerActivity} (it links the user to the event and downloads its data);</li>
 * <li>fill the profile when the event's user hasn't set it up: {@link ProfileFillerActivity};</li>
 * <li>the main screen ({@link Utils#startMainActivity}).</li>
 * </ol>
 * Steps already done (stored in {@link StateManager}) are skipped. Backing out of a step leaves the app, except out
 * of the password, which goes back to the choice of account.
 */
public class OnboardingFlowActivity extends Activity {

    /**
     * The request codes tell onActivityResult which step's result has come back.
     */
    private static final int REQUEST_SIGN_IN = 1;
    private static final int REQUEST_PASSWORD = 2;
    private static final int REQUEST_EVENT_PICKER = 3;
    private static final int REQUEST_PROFILE = 4;

    private static final String STATE_STEP_RUNNING = "step_running";

    /** A step is on screen and its result will come to onActivityResult. */
    private boolean mStepRunning;

    public static Intent createIntent(Context context) {
        return new Intent(context, OnboardingFlowActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the activity is recreated while a step is on screen, that step's result still
        // arrives in onActivityResult. Starting the next step again here would stack a second
        // screen.
        if (savedInstanceState != null) {
            mStepRunning = savedInstanceState.getBoolean(STATE_STEP_RUNNING, false);
        }
        if (!mStepRunning) {
            startNextStep(false);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that a recreated activity knows a step's result is still to come.
        outState.putBoolean(STATE_STEP_RUNNING, mStepRunning);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cleared first: whatever the result, no step is running until one is started again.
        mStepRunning = false;

        // A result other than OK, such as backing out, ends the flow. The exception is the
        // password step, which returns to the choice of account.
        if (resultCode != RESULT_OK) {
            if (requestCode == REQUEST_PASSWORD) {
                // another account, then
                startSignIn();
            } else {
                finish();
            }
            return;
        }

        // The event picker and password steps go to the default case, where the stored state
        // decides what comes next.
        switch (requestCode) {
            case REQUEST_SIGN_IN:
                // signed in, or the account is known and needs its password (the user name is kept)
                startNextStep(StateManager.getGlobalUser(this) == null);
                break;
            // A profile step that returns OK goes straight to the main screen, without checking
            // isProfileSetup again.
            case REQUEST_PROFILE:
                startMainScreen();
                break;
            default:
                startNextStep(false);
                break;
        }
    }

    /**
     * The order matters. A logged-in user is sent to the profile or the main screen before any
     * sign-in check. The password is asked only right after sign-in, and only when a user name is
     * stored.
     */
    private void startNextStep(boolean passwordNeeded) {
        User user = StateManager.getUser(this);
        if (StateManager.isLoggedIn(this) && user != null) {
            if (!user.isProfileSetup()) {
                startStep(ProfileFillerActivity.createIntent(this), REQUEST_PROFILE);
            } else {
                startMainScreen();
            }
        } else if (StateManager.getGlobalUser(this) != null) {
            startStep(new Intent(this, SignInEventPickerActivity.class), REQUEST_EVENT_PICKER);
        } else if (passwordNeeded && StateManager.getUsername(this) != null) {
            startStep(new Intent(this, SigninEnterPasswordActivity.class), REQUEST_PASSWORD);
        } else {
            startSignIn();
        }
    }

    private void startSignIn() {
        Class<? extends Activity> signInActivity = getResources().getBoolean(R.bool.sso_login_enabled)
                ? SSOLoginActivity.class : SignInChooseAccountActivity.class;
        startStep(new Intent(this, signInActivity), REQUEST_SIGN_IN);
    }

    private void startStep(Intent intent, int requestCode) {
        // Set before the launch, so state saved while the step starts already records it.
        mStepRunning = true;
        startActivityForResult(intent, requestCode);
    }

    private void startMainScreen() {
        // finish() keeps the back button on the main screen from returning to this empty activity.
        Utils.startMainActivity(this);
        finish();
    }
}
