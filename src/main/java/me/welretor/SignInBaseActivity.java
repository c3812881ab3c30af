/*
 * Provides shared sign-in behaviour for its subclass screens. On create it loads or generates a
 * persistent install id, and each ServerApi authentication call here sends it. On start, the two
 * account-choosing screens open a Branch session and, if the referring link carries a
 * SeamlessLoginToken, log in with it without any visible error. Guest, email and token logins
 * store the first returned GlobalUser through StateManager and then pass it to the subclass's
 * onAuthenticationSuccess, while guest and email failures go to onAuthenticationError. It also
 * builds support-email intents with device and version details, and reports foreground and
 * background session metrics.
 */
package me.welretor;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.widget.Toast;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import java.util.List;
import java.util.UUID;

import me.welretor.analytics.MetricBuilder;
import me.welretor.analytics.MetricSessionHandler;
import me.welretor.api.ServerApi;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.network.NetworkRequestProgressDialogCallback;
import me.welretor.api.services.ResponseException;
import me.welretor.image.Utils;
import me.welretor.model.GlobalUser;
import me.welretor.ui.util.UIUtils;
import me.welretor.util.CrashReportUtils;
import me.welretor.util.DDLog;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * Base Activity to facilitate authentication for activities that extend it. Contains all functionality required to connect to WelreTor services to
 * authenticate
 */
public abstract class SignInBaseActivity extends ActionBarActivity {

  /**
   * Set only on screens where Branch login runs; onStop closes its session only when it is
   * non-null.
   */
  private Branch mBranch;
  private MetricSessionHandler mMetricSessionHandler;
  /**
   * Random UUID created once and persisted by StateManager, so later launches reuse the same
   * value.
   */
  private String mInstallId;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mMetricSessionHandler = MetricSessionHandler.getInstance(this);

    // An empty or missing stored id means no id exists yet, so a new UUID is generated and saved
    // before any authentication call can use it.
    if (StringUtils.isEmpty(StateManager.getInstallId(this))) {
      mInstallId = UUID.randomUUID().toString();
      StateManager.keepInstallId(this, mInstallId);
    } else {
      mInstallId = StateManager.getInstallId(this);
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Runs on every start, pairing with closeSession in onStop, so a Branch session is opened and
    // closed for each visible period of the screen.
    if (Utils.shouldUseBranch(this) && isBranchLoginScreen()) {
      mBranch = Branch.getInstance(getApplicationContext());
      checkForReferralToken();
    }
  }

  @Override
  protected void onStop() {
    super.onStop();
    if (mBranch != null) {
      mBranch.closeSession();
    }
    // The background metric is sent only when Utils reports the application went to the
    // background, while onResume reports a return on every resume.
    if (Utils.isApplicationBroughtToBackground()) {
      mMetricSessionHandler.onAppInBackGround();
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    mMetricSessionHandler.onAppReturnedToForeground();
  }

  /**
   * Which layouts should Branch Seamless Login run on?
   */
  private boolean isBranchLoginScreen() {
    return this instanceof SignInChooseAccountActivity || this instanceof SigninEnterEmailActivity;
  }

  private void checkForReferralToken() {
    // An indeterminate, non-cancelable dialog covers the screen until Branch reports back in
    // onInitFinished.
    final ProgressDialog progressDialog = ProgressDialog.show(this, "", "Loading...", true, false);

    Branch.BranchReferralInitListener branchReferralInitListener = new Branch.BranchReferralInitListener() {
      @Override
      public void onInitFinished(JSONObject referringParams, BranchError error) {
        // A failure while dismissing is reported and logged rather than thrown, so the token check
        // below still runs.
        if (progressDialog != null && progressDialog.isShowing()) {
          try {
            progressDialog.dismiss();
          } catch (Exception e) {
            CrashReportUtils.reportException(e);
            DDLog.d(getClass().getName(), "Error dismissing dialog!", e);
          }
        }

        // optString returns a non-null default when the key is absent, so isNotBlank skips login
        // both for a missing token and for a blank one.
        final String token = referringParams.optString("SeamlessLoginToken");

        if (StringUtils.isNotBlank(token)) {
          authenticateWithBranch(token);
        }

      }
    };

    // Passes the launching intent's URI so Branch can resolve the link that opened this screen;
    // the listener above runs once that resolves.
    mBranch.initSession(branchReferralInitListener, getIntent().getData(), this);
  }

  private void authenticateWithBranch(String token) {
    // Failures stay silent: the error toast is turned off below and onError only logs, so the user
    // remains on the screen with no message.
    NetworkRequestProgressDialogCallback<List<GlobalUser>> networkRequestProgressDialogCallback = new NetworkRequestProgressDialogCallback<List<GlobalUser>>(this,
        R.string.login_logging_in) {
      @Override
      public void onResult(ApiResponse<List<GlobalUser>> result) {
        // Only a non-empty user list counts as success; the first user is taken, a metric is
        // tracked and the user is stored before the subclass is told. A null or empty result does
        // nothing.
        if ((result != null) && ((result.getValue() != null) && (!result.getValue().isEmpty()))) {
          trackBranchLogin();
          final GlobalUser globalUser = result.getValue().get(0);
          StateManager.setGlobalUser(SignInBaseActivity.this, globalUser);
          onAuthenticationSuccess(globalUser);
        }
      }

      @Override
      public void onError(ResponseException e) {
        // this is a silent failure, no need to show an error to the user.
        DDLog.e("Unable to login to DD servers with branch.io token");
      }
    };

    networkRequestProgressDialogCallback.setShowErrorToast(false);

    ServerApi.authenticateWithBranch(token, mInstallId, networkRequestProgressDialogCallback);
  }

  /**
   * This method offers an easy way to authenticate a user as a guest.
   */
  protected void authenticateGuest() {
    // Guest login sends only the install id; a failure reaches the subclass with a null email
    // address.
    ServerApi.authenticateGuest(mInstallId, new  NetworkRequestProgressDialogCallback<List<GlobalUser>>(this, R.string.login_logging_in) {
      @Override
      public void onResult(ApiResponse<List<GlobalUser>> result) {
        if (result != null && result.getValue() != null && !result.getValue().isEmpty()) {
          GlobalUser globalUser = result.getValue().get(0);
          StateManager.setGlobalUser(SignInBaseActivity.this, globalUser);
          onAuthenticationSuccess(globalUser);
        }
      }

      @Override
      public void onError(ResponseException e) {
        onAuthenticationError(null, e);
      }
    });
  }

  /**
   * password may be null, which the account picker passes when a listed account is tapped.
   */
  protected void authenticate(final String emailAddress, String password) {
    GlobalUser globalUser = StateManager.getGlobalUser(this);
    // When the stored user's name equals this email, no request is made and success is reported at
    // once. emailAddress must be non-null here, or equals throws.
    if (globalUser != null && emailAddress.equals(globalUser.getUserName())) {
      // Don't make another request to the server if the user is already
      // authenticated.
      StateManager.setGlobalUser(this, globalUser);
      onAuthenticationSuccess(globalUser);
    } else {
      // Otherwise StateManager data and the cached user are cleared before the request, so a
      // failed request leaves no earlier user stored.
      StateManager.clearSharedPref(this, false);
      StateManager.clearGlobalUser(this);

      // Make the request to authenticate the user.
      ServerApi.authenticateV2(emailAddress, password, mInstallId, new  NetworkRequestProgressDialogCallback<List<GlobalUser>>(this, R.string.login_logging_in) {
        @Override
        public void onResult(ApiResponse<List<GlobalUser>> result) {
          if (result != null && result.getValue() != null && !result.getValue().isEmpty()) {
            GlobalUser globalUser = result.getValue().get(0);
            StateManager.setGlobalUser(SignInBaseActivity.this, globalUser);
            onAuthenticationSuccess(globalUser);
          }

        }

        @Override
        public void onError(ResponseException e) {
          onAuthenticationError(emailAddress, e);
        }
      });
    }
  }

  /**
   * Called after the user has been stored; the subclass decides how the screen exits.
   */
  abstract protected void onAuthenticationSuccess(GlobalUser globalUser);

  /**
   * emailAddress is null for guest login; token login never calls this.
   */
  abstract protected void onAuthenticationError(String emailAddress, ResponseException e);

  /**
   * Two-layer drawable going from transparent to the alert colour; calling startTransition on it
   * animates the alert background in.
   */
  protected TransitionDrawable getAlertTransitionDrawable() {
    ColorDrawable transparentBackground = new ColorDrawable(getResources().getColor(android.R.color.transparent));
    ColorDrawable alertBackgroundColorDrawable = new ColorDrawable(getResources().getColor(R.color.v3_alert_background_color));
    ColorDrawable[] color = {transparentBackground, alertBackgroundColorDrawable};
    return new TransitionDrawable(color);
  }

  protected void sendSupportEmail() {
    Resources res = getResources();
    // This template takes the app name, device info, version and package name; the other overload
    // uses the user's address in place of the package name.
    String body = res.getString(R.string.unable_to_login_template, res.getString(R.string.app_name), getDeviceInfo(), getVersionName(), getPackageName());
    sendSupportEmailFromTemplate(body);
  }

  protected void sendSupportEmail(String fromEmailAddress) {
    Resources res = getResources();
    String body = res.getString(R.string.unable_to_login_email_template, res.getString(R.string.app_name), fromEmailAddress, getDeviceInfo(), getVersionName());
    sendSupportEmailFromTemplate(body);
  }

  private void sendSupportEmailFromTemplate(String body) {
    Resources res = getResources();
    String email = res.getString(R.string.support_email_address);
    String subject = res.getString(R.string.app_name) + ": " + res.getString(R.string.unable_to_login);

    // If no app can handle the email intent, startActivity throws and the user sees a short toast
    // instead.
    Intent intent = UIUtils.newEmailIntent(email, subject, body, null);
    try {
      startActivity(intent);
    } catch (ActivityNotFoundException e) {
      DDLog.e(DDLog.DEFAULT_TAG, e.getMessage(), e);
      Toast.makeText(this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
    }
  }

  private String getDeviceInfo() {
    StringBuilder deviceInfo = new StringBuilder();
    // Produces text in the form "MODEL (PRODUCT), Android RELEASE".
    deviceInfo.append(Build.MODEL).append(" (").append(Build.PRODUCT).append("), Android ").append(Build.VERSION.RELEASE);
    return deviceInfo.toString();
  }

  private String getVersionName() {
    // Starts as the error string so the email still has a version field if the package lookup
    // fails.
    String versionName = getResources().getString(R.string.error);
    try {
      versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
    } catch (PackageManager.NameNotFoundException e) {
      DDLog.e(DDLog.DEFAULT_TAG, e.getMessage(), e);
    }
    return versionName;
  }

  /**
   * Saves that user login in persistence
   * 
   * @param globalUser
   */
  protected void saveGlobalUser(GlobalUser globalUser) {
    // Also stores the user name separately, which the login callbacks above do not do.
    String username = globalUser.getUserName();
    StateManager.keepUsername(this, username);
    StateManager.setGlobalUser(this, globalUser);
  }

  private void trackBranchLogin() {
    MetricBuilder.create().setMetricType("checkpoint").setIdentifier("seamlessloginsuccess").track();
  }
}
