/*
 * Drives the password step of sign-in for a username taken from StateManager: it submits the typed
 * password through the inherited authenticate call, then handles the success or error callback.
 * Success saves the user and finishes with RESULT_OK. Errors show an inline alert, and typing
 * again hides it. setupUI builds the whole screen and runs again on configuration changes,
 * carrying over the typed text and the alert flag. The forgot-password link opens either a web
 * view or a confirm dialog that calls resetPassword, and most interactions are reported through
 * MetricBuilder.
 */
package me.welretor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import me.welretor.analytics.MetricBuilder;
import me.welretor.api.ServerApi;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.network.NetworkRequestProgressDialogCallback;
import me.welretor.api.services.ResponseException;
import me.welretor.image.Utils;
import me.welretor.model.GlobalUser;
import me.welretor.ui.WebViewActivity;
import me.welretor.ui.util.UIUtils;

import org.apache.commons.lang3.StringUtils;

public class SigninEnterPasswordActivity extends SignInBaseActivity {

    private Button mContinue;
    private View mIncorrectPasswordContainer;
    private EditText mPasswordEditText;
    private TextView mIncorrectPasswordTextView;
    private TextView mForgotPasswordTextView;
    private TextView mEmailSupportTextView;

    /**
     * Loaded from StateManager only on the first setupUI call, then reused for authentication, the
     * reset-password title and request, and the support email.
     */
    private String mUsername;

    /**
     * Set by showAlert for both the incorrect-password and the generic alert, cleared by
     * hideAlert; setupUI reads it to restore the alert after rebuilding the layout.
     */
    private boolean mCurrentlyIncorrectPassword;
    private TransitionDrawable mAlertTransitionDrawable;
    /**
     * Makes sure the text-field metric is sent at most once per activity instance, including
     * across rebuilds done by onConfigurationChanged.
     */
    private boolean misTextEnterActionTracked = false;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupUI();
    }

    /**
     * Rebuilds the layout in place because the activity is not recreated here, so fields like
     * mUsername and the alert flag keep their values.
     */
    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        setupUI();
    }

    @Override
    protected void onAuthenticationSuccess(final GlobalUser globalUser) {
        // Saves the user before finishing, so the caller that receives RESULT_OK can rely on it
        // being stored.
        saveGlobalUser(globalUser);

        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onAuthenticationError(final String emailAddress, final ResponseException exception) {
        // Only error code 1401 hides the keyboard and shows the incorrect-password text; every
        // other code gets the generic message.
        if (exception.getErrorCode() == 1401) {
            UIUtils.hideKeyboard(this);
            showIncorrectPasswordAlert();
        } else {
            showGenericAlert();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on each resume, so returning to this screen logs another view event.
        MetricBuilder.create().setMetricType("view").setIdentifier("enterPassword").track();
    }

    private void setupUI() {
        mAlertTransitionDrawable = getAlertTransitionDrawable();

        // Captured before setContentView replaces the old views; on the first call the field is
        // still null, so nothing is restored.
        String passwordText = null;
        if (mPasswordEditText != null) {
            passwordText = mPasswordEditText.getText().toString();
        }

        setContentView(R.layout.signin_enter_password);

        if (mUsername == null) {
            mUsername = StateManager.getUsername(this);
        }

        mForgotPasswordTextView = (TextView) findViewById(R.id.signin_forgot_password);
        mEmailSupportTextView = (TextView) findViewById(R.id.signin_email_support);
        mIncorrectPasswordTextView = (TextView) findViewById(R.id.signin_incorrect_password);
        mPasswordEditText = (EditText) findViewById(R.id.signin_password);
        mContinue = (Button) findViewById(R.id.signin_continue);
        mIncorrectPasswordContainer = findViewById(R.id.signin_reset_password_container);

        // The reset-password resource is a format string that receives mUsername.
        mForgotPasswordTextView.setText(String.format(Locale.getDefault(), getString(R.string.reset_password_for_email), mUsername));

        // A new transition drawable is attached on each rebuild, so the alert animations always
        // act on the current container.
        mIncorrectPasswordContainer.setBackgroundDrawable(mAlertTransitionDrawable);

        // Re-shows the alert with the incorrect-password text whenever the flag is set, even if
        // the generic alert was the one showing before.
        if (mCurrentlyIncorrectPassword) {
            showIncorrectPasswordAlert();
        }

        mForgotPasswordTextView.setPaintFlags(mForgotPasswordTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        mEmailSupportTextView.setPaintFlags(mEmailSupportTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);


        mContinue.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                trackContinueButton("default");

                String password = mPasswordEditText.getText().toString();
                authenticate(mUsername, password);
            }
        });

        mPasswordEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before,
                                      final int count) {

                // The one-time flag stops this metric from firing on every keystroke.
                if(!misTextEnterActionTracked)
                {
                    MetricBuilder.create()
                            .setMetricType("action")
                            .setIdentifier("enterPasswordTextField")
                            .addMetadata("View", "enterPassword")
                            .track();
                    misTextEnterActionTracked = true;

                }

                if (mContinue != null) {
                    // The button turns on only while there is text; showAlert clearing the field
                    // passes through here and turns it off again.
                    mContinue.setEnabled(s.length() > 0);
                }
                // Typing hides the alert, while the empty text written by showAlert leaves it
                // visible. Restoring non-empty text at the end of setupUI also hides an alert it
                // has just restored.
                if (s.length() > 0 && mIncorrectPasswordTextView.getVisibility() == View.VISIBLE) {
                    hideAlert();
                }
            }

            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count,
                                          final int after) {
            }

            @Override
            public void afterTextChanged(final Editable s) {
            }
        });

        mPasswordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(final TextView v, final int actionId,
                                          final KeyEvent event) {
                // The keyboard metric is recorded for any editor action, but authentication runs
                // only for IME_ACTION_DONE.
                trackContinueButton("keyboard");

                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String password = mPasswordEditText.getText().toString();
                    authenticate(mUsername, password);
                }

                // Returning false leaves the action unconsumed, so the system's default handling
                // still runs.
                return false;
            }
        });

        mForgotPasswordTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                MetricBuilder.create()
                        .setMetricType("action")
                        .setIdentifier("resetPasswordButton")
                        .addMetadata("View", "enterPassword")
                        .track();

                String ssoUrl = getString(R.string.sso_reset_password_url);
                // A blank URL resource falls back to the in-app confirm dialog; otherwise the
                // reset happens in a web view.
                if (StringUtils.isNotBlank(ssoUrl)){
                    Intent intent = WebViewActivity.createIntent(SigninEnterPasswordActivity.this, ssoUrl);
                    startActivity(intent);
                } else{
                    showResetPasswordAlert();
                }
            }

        });

        mEmailSupportTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                sendSupportEmail(mUsername);
                trackSendSupportEmail();
            }

        });

        // Done after the watcher is attached, so restoring the text also updates the button and
        // may hide the alert.
        if (passwordText != null) {
            mPasswordEditText.setText(passwordText);
        }

        mPasswordEditText.requestFocus();
    }

    private void showResetPasswordAlert() {
        AlertDialog.Builder forgotPasswordAlert = new AlertDialog.Builder(this)
                .setTitle(String.format(Locale.getDefault(), getString(R.string.reset_password_for_email), mUsername))
                .setMessage(R.string.a_new_password_will_be_sent_to_your_email_)
                .setPositiveButton(R.string.login_reset_password, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MetricBuilder.create()
                                .setMetricType("action")
                                .setIdentifier("submitResetPasswordButton")
                                .addMetadata("View", "enterPassword")
                                .track();

                        resetPassword();
                    }

                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MetricBuilder.create()
                                .setMetricType("action")
                                .setIdentifier("cancelResetPasswordButton")
                                .addMetadata("View", "enterPassword")
                                .track();
                    }

                });

        forgotPasswordAlert.show();
    }

    private void resetPassword() {
        // The callback is given a progress message and a success message; onResult itself does
        // nothing.
        ServerApi.resetPasswordV2(mUsername, new NetworkRequestProgressDialogCallback<Boolean>(this,
                R.string.sending_reset_password_email_, R.string.password_reset_email_sent) {

            @Override
            public void onResult(ApiResponse<Boolean> response) {
            }

            @Override
            public void onError(ResponseException e) {
                // Only error code 1106 shows a toast; other reset errors are not handled here.
                if (e.getErrorCode() == 1106) {
                    Toast.makeText(SigninEnterPasswordActivity.this,
                            getResetPasswordBadEmailAddressMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private String getResetPasswordBadEmailAddressMessage() {
        // Chooses username or email wording based on Utils.isUsingUserName, formatting mUsername
        // into either message.
        return (Utils.isUsingUserName(this) ? getString(R.string.username_does_not_exist, mUsername) :
                getString(R.string.email_address_s_does_not_exist, mUsername));
    }

    private void showGenericAlert() {
        showAlert(R.string.generic_error_message);
    }

    private void showIncorrectPasswordAlert() {
        showAlert(R.string.incorrect_password);
    }

    private void showAlert(int messageResId) {
        mCurrentlyIncorrectPassword = true;
        // Clearing the field fires the text watcher with length zero, which turns off the continue
        // button.
        mPasswordEditText.setText("");
        mIncorrectPasswordTextView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
        // startTransition here and reverseTransition in hideAlert run the same drawable forward
        // and back over the same duration.
        mAlertTransitionDrawable.startTransition(getResources().getInteger(R.integer.v3_animation_duration));
        mIncorrectPasswordTextView.setText(messageResId);
        mIncorrectPasswordTextView.setVisibility(View.VISIBLE);
    }

    private void hideAlert() {
        mCurrentlyIncorrectPassword = false;
        mIncorrectPasswordTextView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out));
        mAlertTransitionDrawable.reverseTransition(getResources().getInteger(R.integer.v3_animation_duration));
        mIncorrectPasswordTextView.setVisibility(View.INVISIBLE);
    }

    private void trackContinueButton(String buttonType) {
        MetricBuilder.create()
               .setMetricType("action")
               .setIdentifier("submitPasswordButton")
               .addMetadata("View", "enterPassword")
               .addMetadata("Type", buttonType)
               .track();
    }

    private void trackSendSupportEmail() {
        MetricBuilder.create()
                .setMetricType("action")
                .setIdentifier("emailSupport")
                .addMetadata("View", "enterPassword")
                .track();
    }

}
