/*
 * Binds the sign-in screen's views to the fields of an SSOLoginActivity and clears them again.
 * inject looks up each view by id through the finder and casts it to the field's type; the quoted
 * field name describes the view if it cannot be found. reset sets the same seven fields back to
 * null so the activity no longer holds those views.
 */
package me.welretor.ui;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import me.welretor.R;
import me.welretor.views.ColoredButton;

public class SSOLoginActivity$$ViewInjector {
  /**
   * Every view here is required, so a missing id stops injection instead of leaving a field null.
   */
  public static void inject(ButterKnife.Finder finder, me.welretor.ui.SSOLoginActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.signin_tv_sign_in_with, "field 'mSignInWelcomeTextView'");
    target.mSignInWelcomeTextView = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.sso_button, "field 'mSSOButton'");
    target.mSSOButton = (me.welretor.views.ColoredButton) view;
    view = finder.findRequiredView(source, R.id.sso_reset_password, "field 'mResetPasswordLink'");
    target.mResetPasswordLink = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.signin_tv_privacy_policy, "field 'mPrivacyPolicyTextView'");
    target.mPrivacyPolicyTextView = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.signin_tv_footer_bold, "field 'mFooterBoldTextView'");
    target.mFooterBoldTextView = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.signin_tv_footer_normal, "field 'mFooterNormalTextView'");
    target.mFooterNormalTextView = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.signin_tv_learn_more, "field 'mLearnMoreTextView'");
    target.mLearnMoreTextView = (android.widget.TextView) view;
  }

  public static void reset(me.welretor.ui.SSOLoginActivity target) {
    target.mSignInWelcomeTextView = null;
    target.mSSOButton = null;
    target.mResetPasswordLink = null;
    target.mPrivacyPolicyTextView = null;
    target.mFooterBoldTextView = null;
    target.mFooterNormalTextView = null;
    target.mLearnMoreTextView = null;
  }
}
