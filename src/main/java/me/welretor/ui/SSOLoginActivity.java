/*
 * Presents a single-sign-on start screen and returns RESULT_OK to its caller once sign-in
 * succeeds. The Continue button starts WebOAuthActivity for a result. When that result comes back
 * OK, the returned email, user id and token are stored through StateManager before this activity
 * finishes. Optional texts and links appear only when their string resources are not blank.
 */
package me.welretor.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import java.util.Date;

import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.WebOAuthActivity;
import me.welretor.analytics.MetricBuilder;
import me.welretor.model.GlobalUser;
import me.welretor.util.offline.CacheBoundService;
import me.welretor.views.ColoredButton;

import org.apache.commons.lang3.StringUtils;

public class SSOLoginActivity extends ActionBarActivity {
	
	/**
	 * Request code sent with the web sign-in and matched in onActivityResult.
	 */
	private final static int SSO_ACTIVITY = 0;
	private Context mContext;

	@InjectView(R.id.signin_tv_sign_in_with) TextView mSignInWelcomeTextView;
	@InjectView(R.id.sso_button) ColoredButton mSSOButton;
	@InjectView(R.id.sso_reset_password) TextView mResetPasswordLink;
	@InjectView(R.id.signin_tv_privacy_policy) TextView mPrivacyPolicyTextView;
    @InjectView(R.id.signin_tv_footer_bold) TextView mFooterBoldTextView;
    @InjectView(R.id.signin_tv_footer_normal) TextView mFooterNormalTextView;
    @InjectView(R.id.signin_tv_learn_more) TextView mLearnMoreTextView;
    
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mContext = this;
		setContentView(R.layout.sso_login);
		// Injection must follow setContentView, since the fields are looked up in the inflated
		// layout, and SetupUI relies on them being bound.
		ButterKnife.inject(this);
		
		SetupUI();
	}
	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		
		// Any other request code or a non-OK result leaves this activity open and is only passed
		// on to super.
		if (requestCode == SSO_ACTIVITY && resultCode == RESULT_OK) {
			
			// store relevant data now that we know the login has succeeded 
			storeEmail(data); 
			storeGlobalUser(data); 
			
	        setResult(RESULT_OK);
	        finish();
		}
		
        super.onActivityResult(requestCode, resultCode, data);
    }
	
	private void SetupUI() {
		showViewAndUpdateText(R.string.sso_signin_welcome, mSignInWelcomeTextView);
		
        final String ssoUrl = getString(R.string.sso_reset_password_url);

		// The reset link keeps the visibility the layout gives it unless a non-blank URL is
		// configured; a click then opens that URL in WebViewActivity.
		if (StringUtils.isNotBlank(ssoUrl)) {
			mResetPasswordLink.setVisibility(View.VISIBLE);
			mResetPasswordLink.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = WebViewActivity.createIntent(SSOLoginActivity.this, ssoUrl);
					startActivity(intent);
				}
			});
		}
		
		mSSOButton.setData(getString(R.string.continue_text), R.color.grey_color, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				launchSSOLoginActivity();
			}
		});
		
		mPrivacyPolicyTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Records the privacy policy tap as an action metric before opening the policy
                // page in WebViewActivity.
                MetricBuilder.create().setMetricType("action").setIdentifier("privacyPolicy").addMetadata("View", "accountPicker").track();
                startActivity(WebViewActivity.createIntent(mContext, getResources().getString(R.string.privacy_policy_url)));
            }
        });
		
		showViewAndUpdateText(R.string.sso_signin_footer_bold, mFooterBoldTextView);
		showViewAndUpdateText(R.string.sso_signin_footer_normal, mFooterNormalTextView);
		
		
		final String ssoLearnMoreUri = getString(R.string.sso_signin_learn_more_uri);
		
		if (StringUtils.isNotBlank(ssoLearnMoreUri)) {

			mLearnMoreTextView.setVisibility(View.VISIBLE);
			// Underlines the link text; a click hands the URI to whatever activity handles
			// ACTION_VIEW for it.
			mLearnMoreTextView.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
			mLearnMoreTextView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(ssoLearnMoreUri));
					startActivity(intent);										
				}
			});
		}
	}
	
	private void showViewAndUpdateText(int resourceId, TextView outputTextView) {
		String welcomeMessage = getString(resourceId);

		// A blank string leaves the view's visibility and text as the layout set them.
		if (StringUtils.isNotBlank(welcomeMessage)) {

			outputTextView.setVisibility(View.VISIBLE);
			outputTextView.setText(welcomeMessage);
		}
	}
	
	private void launchSSOLoginActivity() {
		
		Intent intent = new Intent(this, WebOAuthActivity.class);
		intent.putExtra("MODE", 4);
		
		startActivityForResult(intent, SSO_ACTIVITY);
	}
	
	private void storeEmail(Intent data) {
		
		String email = data.getStringExtra("USER_EMAIL");

        // A null or empty USER_EMAIL extra is skipped, so any username kept earlier is left in
        // place.
        if (!StringUtils.isEmpty(email)) {
        	keepUserEmail(email);
        }
	}
	
	protected void keepUserEmail(String email) {
    	StateManager.keepUsername(this, email);
    }
	
	/**
	 * Builds the user from the GLOBAL_USER_ID, USER_EMAIL and TOKEN extras, stamps it with the
	 * current time and stores it through StateManager.
	 */
	private GlobalUser storeGlobalUser(Intent data) {
		
		GlobalUser user = new GlobalUser();
		user.setId(data.getStringExtra("GLOBAL_USER_ID"));
		user.setEmailAddress(data.getStringExtra("USER_EMAIL"));
		user.setPasswordToken(data.getStringExtra("TOKEN"));
		user.setUpdated(new Date());
		
		StateManager.setGlobalUser(this, user);
		
		return user;
	}
	
	private void syncLeads() {
		// The cache service is started only when StateManager reports the current user as an
		// exhibitor.
		if (StateManager.isCurrentUserAnExhibitor(this)) {
			Intent intent = new Intent(this, CacheBoundService.class);
			startService(intent);
		}
	}
}
