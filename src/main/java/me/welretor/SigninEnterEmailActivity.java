/*
 * Runs the screen where the user types an email address or username to start sign-in. setupUI
 * inflates the layout and wires every listener; it runs in onCreate and again on each
 * configuration change, and carries the typed text and alert state across through fields. The
 * Continue button and the keyboard Done action both pass the text to the inherited authenticate,
 * and the outcome arrives through onAuthenticationSuccess or onAuthenticationError. Continue is
 * enabled only when the text is non-empty, matches the email pattern when validation applies, and
 * the privacy checkbox is checked if it is shown. Analytics events record the view and each user
 * action.
 */
package me.welretor;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import me.welretor.analytics.MetricBuilder;
import me.welretor.api.services.ResponseException;
import me.welretor.image.Utils;
import me.welretor.model.GlobalUser;
import me.welretor.ui.WebViewActivity;

public class SigninEnterEmailActivity extends SignInBaseActivity {

	private Button mContinue;
	private EditText mEmailEditText;
	private TextView mNoAccessAlertTextView;
	/**
	 * Lets setupUI show the alert again after the layout is rebuilt; showAlert sets it and
	 * hideAlert clears it.
	 */
	private boolean mCurrentlyHasNoAccess = false;
	private TransitionDrawable mAlertTransitionDrawable;
	private CheckBox mPrivacyPolicyCheckbox;
	private Context mContext;
	/**
	 * Limits the text-field analytics event to one per activity instance, including across
	 * rebuilds.
	 */
	private boolean misTextEnterActionTracked = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setupUI();
	}
	
	/**
	 * Rebuilding the views here loads the layout for the new configuration without recreating the
	 * activity.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
		setupUI();
	}

	@Override
	protected void onAuthenticationSuccess(GlobalUser globalUser) {
		saveGlobalUser(globalUser);
		setResult(RESULT_OK);
		finish();
	}

	@Override
	protected void onAuthenticationError(final String emailAddress, ResponseException e) {
		// Code 1404 stores the entered value through StateManager and still finishes with
		// RESULT_OK; code 1405 shows the no-access alert; any other code shows the generic error.
		if (e.getErrorCode() == 1404) {
			StateManager.keepUsername(this, emailAddress);
			setResult(RESULT_OK);
			finish();
		} else if (e.getErrorCode() == 1405) {
			showNoAccessAlert();
		} else if (e.getErrorCode() == 1405) {
			showNoAccessAlert();
		} else {
			showGenericAlert();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MetricBuilder.create().setMetricType("view").setIdentifier("enterEmail").track();
	}
	
	private void setupUI() {
		
		// Fetched again on each rebuild and set as the container background further down, so the
		// alert transition acts on the current views.
		mAlertTransitionDrawable = this.getAlertTransitionDrawable();
		
		String emailText = null;
		
		// The typed text must be read before setContentView replaces the EditText, or it would be
		// lost on rotation; it is put back after the listeners are attached.
		if(mEmailEditText != null) {
			emailText = mEmailEditText.getText().toString();
		}
		
		setContentView(R.layout.signin_enter_email);
		mEmailEditText = (EditText) findViewById(R.id.signin_email);
		mContinue = (Button) findViewById(R.id.signin_continue);
		TextView emailSupportTextView = (TextView) findViewById(R.id.signin_email_support);

		mNoAccessAlertTextView = (TextView) findViewById(R.id.signin_no_access_text);
		View noAccessContainer = findViewById(R.id.signin_no_access_container);

		mPrivacyPolicyCheckbox = (CheckBox) findViewById(R.id.signin_privacy_policy_checkbox);
		
		TextView enterEmailTextView = (TextView) findViewById(R.id.enter_emailTextView);
		
		
		if (Utils.isUsingUserName(this)) {
			enterEmailTextView.setText(getResources().getString(R.string.enter_username));
			mEmailEditText.setHint(getResources().getString(R.string.username));
		}
		
		TextView privacyPolicyTextView;
		
		// Either the checkbox row or a plain privacy link is made visible; whichever TextView is
		// chosen receives the underline and the click handler below.
		if(this.privacyPolicyCheckboxEnabled()) {
			findViewById(R.id.privacy_policy_checkbox_layout).setVisibility(View.VISIBLE);
			privacyPolicyTextView = (TextView) findViewById(R.id.signin_privacy_policy_checkbox_text);
		} else {
			findViewById(R.id.signin_privacy_policy).setVisibility(View.VISIBLE);
			privacyPolicyTextView = (TextView) findViewById(R.id.signin_privacy_policy);
		}

		emailSupportTextView.setPaintFlags(emailSupportTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		privacyPolicyTextView.setPaintFlags(privacyPolicyTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

		mContinue.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MetricBuilder.create().setMetricType("action").setIdentifier("submitEmailButton").addMetadata("View", "enterEmail").addMetadata("Type", "default").track();
				String emailAddress = mEmailEditText.getText().toString();
				// No checkbox or validity check here: the click relies on toggleContinueButton
				// keeping the button disabled until the input is acceptable.
				authenticate(emailAddress, null);
			}
		});

		privacyPolicyTextView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MetricBuilder.create().setMetricType("action").setIdentifier("privacyPolicy").addMetadata("View", "enterEmail").track();
				startActivity(WebViewActivity.createIntent(mContext, getResources().getString(R.string.privacy_policy_url)));
			}
		});

		emailSupportTextView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				MetricBuilder.create().setMetricType("action").setIdentifier("emailSupport").addMetadata("View", "enterEmail").track();
				sendSupportEmail(mEmailEditText.getText().toString());
			}

		});

		mEmailEditText.addTextChangedListener(new TextWatcher() {
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Re-evaluates Continue on each edit, and typing after an alert fades it out.
				toggleContinueButton();
				if (!misTextEnterActionTracked) {
					MetricBuilder.create().setMetricType("action").setIdentifier("enterEmailTextField").addMetadata("View", "enterEmail").track();
					misTextEnterActionTracked = true;
				}
				if (s.length() > 0 && mNoAccessAlertTextView.getVisibility() == View.VISIBLE) {
					hideAlert();
				}
			}
			@Override public void afterTextChanged(Editable s) { }
		});

		mEmailEditText.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				
				String emailAddress = mEmailEditText.getText().toString();

				// Repeats the isContinueEnabled rules because the Done key is not blocked by the
				// button's enabled state. Returning false leaves the event to the editor's default
				// handling.
				if (actionId == EditorInfo.IME_ACTION_DONE && (!privacyPolicyCheckboxEnabled() || privacyPolicyCheckboxEnabled() && mPrivacyPolicyCheckbox.isChecked()) && isContinueEnabled(emailAddress)) {
					
					MetricBuilder.create().setMetricType("action").setIdentifier("submitEmailButton").addMetadata("View", "enterEmail").addMetadata("Type", "keyboard").track();
					authenticate(emailAddress, null);
				
				}
				return false;
			}
		});

		// Restoring the text after the watcher is attached fires onTextChanged, so the button
		// state matches the restored text; doing it before the alert is re-shown below keeps the
		// watcher from hiding that alert.
		if (emailText != null) {
			mEmailEditText.setText(emailText);
		}
		
		mEmailEditText.requestFocus();
		
		noAccessContainer.setBackgroundDrawable(mAlertTransitionDrawable);
		
		if (mCurrentlyHasNoAccess) {
			showNoAccessAlert();
		}
		
		// Checking or unchecking the box re-evaluates whether Continue is enabled.
		mPrivacyPolicyCheckbox.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				toggleContinueButton();
			}
		});
		
	}

	private void showGenericAlert() {
		showAlert(R.string.generic_error_message);
	}

	private void showNoAccessAlert() {
		if (!Utils.isUsingUserName(this)) {
			showAlert(R.string.email_does_not_have_access);
		} else {
			showAlert(R.string.username_does_not_have_access);
		}
	}

	/**
	 * Fades the text in and runs the background transition over v3_animation_duration; hideAlert
	 * reverses both with the same duration.
	 */
	private void showAlert(int messageResId) {
		mCurrentlyHasNoAccess = true;
		mNoAccessAlertTextView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
		mAlertTransitionDrawable.startTransition(getResources().getInteger(R.integer.v3_animation_duration));
		mNoAccessAlertTextView.setText(messageResId);
		mNoAccessAlertTextView.setVisibility(View.VISIBLE);
	}
	
	private void hideAlert() {
		mCurrentlyHasNoAccess = false;
		mNoAccessAlertTextView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out));
		mAlertTransitionDrawable.reverseTransition(getResources().getInteger(R.integer.v3_animation_duration));
		mNoAccessAlertTextView.setVisibility(View.INVISIBLE);
	}

	/**
	 * Pattern checking applies only when the validate_email_addresses resource is true and the
	 * screen is not in username mode.
	 */
	private boolean shouldValidateEmailAddress() {
		return getResources().getBoolean(R.bool.validate_email_addresses) && !Utils.isUsingUserName(this);
	}

	private void toggleContinueButton() {
		String email = mEmailEditText.getText().toString();
		if (mContinue != null) {
			mContinue.setEnabled(isContinueEnabled(email));
		}
	}

	private boolean isContinueEnabled(String email) {

		// For example, "bob" is rejected when validation applies but accepted in username mode,
		// while an empty string is always rejected.
		boolean validEmailAddress = email.length() > 0 && (Utils.EMAIL_ADDRESS.matcher(email).matches() || !shouldValidateEmailAddress());

		boolean privacyPolicyCheckboxEnabled = this.privacyPolicyCheckboxEnabled();

		boolean privacyPolicyCheckboxValid = !privacyPolicyCheckboxEnabled || privacyPolicyCheckboxEnabled && mPrivacyPolicyCheckbox.isChecked();

		return validEmailAddress && privacyPolicyCheckboxValid;

	}

	private boolean privacyPolicyCheckboxEnabled() {
		return this.getResources().getBoolean(R.bool.privacy_policy_checkbox_enabled);
	}

}
