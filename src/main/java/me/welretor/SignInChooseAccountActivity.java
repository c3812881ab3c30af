/*
 * Shows the device's sign-in accounts as tappable rows so the user can pick one to authenticate
 * with, and opens the enter-email screen when no accounts are found. Accounts arrive through
 * onAccountsRetrieved from SigninAccountHelper; tapping a row calls the base class authenticate
 * with that email and no password. Success saves the user and finishes with RESULT_OK, as does a
 * RESULT_OK from the enter-email screen. Errors show an animated alert whose kind is kept in
 * mCurrentlyHasNoAccess, so setupUI can show it again after the layout is rebuilt.
 */
package me.welretor;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import me.welretor.analytics.MetricBuilder;
import me.welretor.api.services.ResponseException;
import me.welretor.model.GlobalUser;
import me.welretor.ui.WebViewActivity;
import me.welretor.views.CircularPersonView;

public class SignInChooseAccountActivity extends SignInBaseActivity implements SigninAccountHelper.SigninAccountsListListener {

  /**
   * Request code for the enter-email screen; onActivityResult reacts only to this code together
   * with RESULT_OK.
   */
  private static final int ENTER_EMAIL_ADDRESS_ACTIVITY = 0;
  
  /**
   * Values for mCurrentlyHasNoAccess; the initial 0 means no alert has been shown.
   */
  private static final int NO_ACCESS = 1;
  private static final int GENERIC_ERROR = 2;
  
  private TableLayout mAccountsList;
  private Button mUseAnotherAccount;
  private TextView mNoAccessAlertTextView;
  /**
   * Activity reference used to build intents inside the click listeners.
   */
  private Context mContext;

  private int mCurrentlyHasNoAccess = 0;
  /**
   * Kept across configuration changes so setupUI can refill the list without asking for accounts
   * again.
   */
  private List<SigninAccount> mAccounts;
  private TransitionDrawable mAlertTransitionDrawable;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.signin_choose_account);

    mContext = this;
    mAccounts = new ArrayList<SigninAccount>();

    setupUI();
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Re-inflates the layout on a configuration change; setupUI then rebinds the views and
    // restores the list and any alert.
    setContentView(R.layout.signin_choose_account);
    setupUI();
  }

  @Override
  public void onAccountsRetrieved(List<SigninAccount> accounts) {
    mAccounts = accounts;
    // With no accounts there is nothing to pick, so the user goes straight to entering an email.
    if (mAccounts == null || mAccounts.isEmpty()) {
      Intent intent = new Intent(mContext, SigninEnterEmailActivity.class);
      startActivityForResult(intent, ENTER_EMAIL_ADDRESS_ACTIVITY);
    } else {
      fillAccountListView();
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Any other outcome, such as a cancel, leaves the picker open.
    if (resultCode == RESULT_OK && requestCode == ENTER_EMAIL_ADDRESS_ACTIVITY) {
      setResult(RESULT_OK);
      finish();
    }
  }

  @Override
  protected void onAuthenticationSuccess(GlobalUser globalUser) {
    saveGlobalUser(globalUser);
    setResult(RESULT_OK);
    finish();
  }

  @Override
  protected void onAuthenticationError(String emailAddress, ResponseException e) {
    // Error code 1404 stores the email as the user name and still finishes with RESULT_OK; 1405
    // shows the no-access alert; any other code shows the generic alert.
    if (e.getErrorCode() == 1404) {
      StateManager.keepUsername(this, emailAddress);
      setResult(RESULT_OK);
      finish();
    } else if (e.getErrorCode() == 1405) {
      showNoAccessAlert();
    } else {
      showGenericAlert();
    }
  }
  
  @Override
  protected void onResume() {
    super.onResume();
    MetricBuilder.create().setMetricType("view").setIdentifier("accountPicker").track();
  }

  private void setupUI() {
    mAlertTransitionDrawable = getAlertTransitionDrawable();
    // Inflated with no parent; fillAccountListView appends it as the last row of the list.
    mUseAnotherAccount = (Button) getLayoutInflater().inflate(R.layout.signin_use_another_account_button, null);

    TextView guestModeView = (TextView) findViewById(R.id.signin_guest_mode);
    // The guest entry keeps its layout visibility unless the resource flag turns it on.
    boolean guestModeEnabled = getResources().getBoolean(R.bool.guest_mode_enabled);
    if(guestModeEnabled){
      guestModeView.setVisibility(View.VISIBLE);
    }
    
    TextView privacyPolicyTextView = (TextView) findViewById(R.id.signin_privacy_policy);
    mAccountsList = (TableLayout) findViewById(R.id.signin_accounts_list);
    TextView emailSupportTextView = (TextView) findViewById(R.id.signin_email_support);
    mNoAccessAlertTextView = (TextView) findViewById(R.id.signin_no_access_text);
    View noAccessContainer = findViewById(R.id.signin_no_access_container);

    // OR-ing in the underline flag keeps the existing paint flags and underlines the two link
    // texts.
    privacyPolicyTextView.setPaintFlags(privacyPolicyTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    emailSupportTextView.setPaintFlags(emailSupportTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

    mUseAnotherAccount.setOnClickListener(new View.OnClickListener() {

      public void onClick(View v) {
        MetricBuilder.create().setMetricType("action").setIdentifier("anotherAccountButton")
            .addMetadata("View", "accountPicker").track();
        Intent intent = new Intent(mContext, SigninEnterEmailActivity.class);
        startActivityForResult(intent, ENTER_EMAIL_ADDRESS_ACTIVITY);
      }
    });

    privacyPolicyTextView.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        MetricBuilder.create().setMetricType("action").setIdentifier("privacyPolicy").addMetadata("View", "accountPicker")
            .track();
        
        startActivity(WebViewActivity.createIntent(mContext, getResources().getString(R.string.privacy_policy_url)));
      }
    });

    emailSupportTextView.setOnClickListener(new View.OnClickListener() {

      public void onClick(View v) {
        sendSupportEmail();
        MetricBuilder.create().setMetricType("action").setIdentifier("emailSupport").addMetadata("View", "accountPicker")
            .track();
      }
    });
    
    guestModeView.setOnClickListener(new View.OnClickListener(){

      @Override
      public void onClick(View v) {
        authenticateGuest();
      }
      
    });

    // The first setup asks SigninAccountHelper for accounts, with this activity as the listener;
    // later setups reuse the kept list directly, and an empty kept list is requested again.
    if (mAccounts == null || mAccounts.isEmpty()) {
      SigninAccountHelper.getUserAccounts(this, this);
    } else {
      onAccountsRetrieved(mAccounts);
    }
    // The transition drawable is new for each setup, so a restored alert replays its fade on the
    // new layout.
    noAccessContainer.setBackgroundDrawable(mAlertTransitionDrawable);
    if (mCurrentlyHasNoAccess == NO_ACCESS) {
      showNoAccessAlert();
    } else if (mCurrentlyHasNoAccess == GENERIC_ERROR){
      showGenericAlert();
    }
  }

  private void fillAccountListView() {
    // Each account row gets side margins and a bottom margin; the use-another-account button is
    // appended last in every case, even with no accounts.
    if (mAccounts != null && !mAccounts.isEmpty()) {
      TableLayout.LayoutParams params = new TableLayout.LayoutParams();
      params.setMargins(getResources().getDimensionPixelSize(R.dimen.v3_center_margin), 0, getResources().getDimensionPixelSize(R.dimen.v3_center_margin),
          getResources().getDimensionPixelSize(R.dimen.v3_list_bottom_margin));

      for (final SigninAccount account : mAccounts) {
        // indexOf returns the first equal element, so duplicate accounts would report the same
        // index in the tap metric.
        mAccountsList.addView(getAccountView(account, mAccounts.indexOf(account)), params);
      }
    }

    TableLayout.LayoutParams useAnotherAccountParams = new TableLayout.LayoutParams();
    useAnotherAccountParams.setMargins(getResources().getDimensionPixelSize(R.dimen.v3_center_button_margin), 0,
        getResources().getDimensionPixelSize(R.dimen.v3_center_button_margin), 0);
    mAccountsList.addView(mUseAnotherAccount, useAnotherAccountParams);
  }

  private View getAccountView(final SigninAccount account, final int index) {
    View accountView = getLayoutInflater().inflate(R.layout.signin_account_item, null);

    CircularPersonView picture = (CircularPersonView) accountView.findViewById(R.id.signin_account_picture);
    TextView name = (TextView) accountView.findViewById(R.id.signin_account_name);
    TextView email = (TextView) accountView.findViewById(R.id.signin_account_email);

    // With no first or last name, the email is shown in the name field and the separate email line
    // is hidden; the picture is left unset in that case.
    if (account.getFirstName() == null && account.getLastName() == null) {
      if (account.getEmail() != null) {
        name.setText(account.getEmail());
        email.setVisibility(View.GONE);
      }
    } else {
      String firstName = "";
      String lastName = "";

      if (account.getFirstName() != null) {
        // A trailing space follows only the first name, so first "A" and last "B" give "A B",
        // while a last-name-only account shows just "B".
        firstName = account.getFirstName() + " ";
      }
      if (account.getLastName() != null) {
        lastName = account.getLastName();
      }
      if (account.getEmail() != null) {
        email.setText(account.getEmail());
      }
      if (account.getProfilePictureUri() != null) {
        picture.setGenericData(account.getProfilePictureUri().toString(), firstName + lastName);
      } else {
        // Without a picture URI an empty string is passed together with the name.
        picture.setGenericData("", firstName + lastName);
      }
      picture.shouldHandleClicks(false);
      name.setText(firstName + lastName);
    }

    accountView.setOnClickListener(new View.OnClickListener() {

      public void onClick(View v) {
        MetricBuilder.create().setMetricType("action").setIdentifier("accountSelectButton")
            .addMetadata("View", "accountPicker").addMetadata("Index", index)
            .addMetadata("Count", mAccounts == null ? 0 : mAccounts.size()).track();
        String emailAddress = account.getEmail();
        // Passes a null password; the base class reuses the stored user if its name matches this
        // email, and otherwise sends the request.
        authenticate(emailAddress, null);
      }
    });
    return accountView;
  }
  
  private void showGenericAlert() {
    // Recording the alert kind lets setupUI show it again after the layout is rebuilt.
    mCurrentlyHasNoAccess = GENERIC_ERROR;
    showAlert(R.string.generic_error_message);
  }
  
  private void showNoAccessAlert() {
    mCurrentlyHasNoAccess = NO_ACCESS;
    showAlert(R.string.email_does_not_have_access);
  }

  private void showAlert(int messageResId) {
    mNoAccessAlertTextView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
    // Fades the container background from transparent to the alert colour over the configured
    // duration while the text fades in.
    mAlertTransitionDrawable.startTransition(getResources().getInteger(R.integer.v3_animation_duration));

    mNoAccessAlertTextView.setText(messageResId);
    mNoAccessAlertTextView.setVisibility(View.VISIBLE);
  }
}
