/*
 * Lets a signed-in user fill in first name, last name, title, company and photo, connect Facebook,
 * Twitter and LinkedIn accounts, and send the profile to the server. onCreate loads the stored
 * user and builds the ProfileDetailsUtils helper and Facebook session manager only when that user
 * has a non-blank id; otherwise it logs out and onCreateView returns no view. Switch listeners
 * start OAuth screens or show disconnect dialogs, and the results come back through
 * onActivityResult, which may replace mUser and then calls synchronizeUI to rebind the switches.
 * mProvisionLinkedInOnLaunch, set from the launch extra or the import button, makes the next
 * synchronizeUI copy the user's details into the form and marks the import so it is stored after a
 * successful update.
 */
package me.welretor.ui.linkedinprofileimporter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import java.util.Locale;

import me.welretor.WelreTorApplication;
import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.WebOAuthActivity;
import me.welretor.analytics.MetricBuilder;
import me.welretor.api.ServerApi;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.network.NetworkRequestProgressDialogCallback;
import me.welretor.api.services.ResponseException;
import me.welretor.cloudconfig.CloudConfigSetting;
import me.welretor.image.Utils;
import me.welretor.model.OAuthPartner;
import me.welretor.model.User;
import me.welretor.social.BaseSocialProvider;
import me.welretor.social.FacebookSessionManager;
import me.welretor.social.UpdateUserCallback;
import me.welretor.ui.BaseFragment;
import me.welretor.ui.UserUpdateContentProviderTask;
import me.welretor.util.CloudConfigFileManager;
import me.welretor.util.DDLog;
import me.welretor.views.CircularPersonView;

import org.apache.commons.lang3.StringUtils;

public class CreateProfileFragment extends BaseFragment {

    @InjectView(R.id.social_layout) RelativeLayout          socialLayout;

    @InjectView(R.id.linkedin_button) Button                mImportLinkedinButton;
    @InjectView(R.id.connected_to_linkedin_view) TextView   connectedToLinkedInview;

    // Request codes for the OAuth screens
    private static final int        LINKED_IN_AUTHORIZATION        = 2;
    private static final int        TWITTER_AUTHORIZATION        = 1;

    // Boolean variables to check the current state of UI views.
    private boolean                 mFacebookEnabled;
    /**
     * These three flags start false and are set only by readConfig in a bundled app, so in any
     * other build synchronizeUI hides every switch and the whole social layout.
     */
    private boolean                 mLinkedInEnabled;
    private boolean                 mTwitterEnabled;
    /**
     * While true, the next synchronizeUI copies mUser into the form and then clears it; a non-OK
     * activity result also clears it.
     */
    private boolean                 mProvisionLinkedInOnLaunch;
    /**
     * Set once a LinkedIn import has filled the form in this fragment; it hides the import button
     * and is saved to StateManager only after the server accepts the update.
     */
    private boolean                 mHasImportFromLinkedInCurrentContext;

    private User                    mUser;
    private FacebookSessionManager  mFacebookSM;
    /**
     * Set in onAttach and used by updateProfile for StateManager reads and the progress dialog.
     */
    private Context                 mContext;

    private CompoundButton.OnCheckedChangeListener mLinkedInkListener;
    private CompoundButton.OnCheckedChangeListener mFacebookListener;
    private CompoundButton.OnCheckedChangeListener mTwitterListener;
    /**
     * Shared by all three disconnect dialogs: choosing "no" runs synchronizeUI, which puts the
     * switch the user just turned off back to the user's real connection state.
     */
    private DialogInterface.OnClickListener        mNegativeButtonListener;

    private ProfileDetailsUtils    mProfileDetailsUtils;

    // Native view objects
    @InjectView(R.id.linkedin_switch) Switch       mLinkedin;
    @InjectView(R.id.facebook_switch) Switch       mFacebook;
    @InjectView(R.id.twitter_switch) Switch        mTwitter;

	@InjectView(R.id.first_name_editText) TextView 		mFirstName;
	@InjectView(R.id.last_name_editText) TextView  		mLastName;
	@InjectView(R.id.title_editText) TextView      		mTitle;
	@InjectView(R.id.company_editText) TextView      	mCompany;

	@InjectView(R.id.profile_pic_view) CircularPersonView mProfilePhotoImageView;

    /**
     * On a Facebook user id, the id is sent through a BaseSocialProvider update; a non-null
     * returned user replaces mUser and the switches are refreshed, while a null user leaves the
     * screen unchanged.
     */
    FacebookSessionManager.FacebookCallback facebookSMCalback = new FacebookSessionManager.FacebookCallback() {

        @Override
        public void updateUIState(FacebookSessionManager.FacebookState state) {

        };

        @Override
        public void updateFacebookUserId(String facebookUserId) {

                /*
                 * Set the UserId of Partner service
                 */
                BaseSocialProvider baseSocialProvider = new BaseSocialProvider() {

                    @Override
                    public void updateUser(final String partnerUserId, final String partnerAccessToken, final Context context,
                            final UpdateUserCallback callBack) {
                        super.updateUser(partnerUserId, partnerAccessToken, context, callBack);
                    }
                };

                baseSocialProvider.updateUser("FacebookUserId", facebookUserId, getActivity(), new UpdateUserCallback() {

                    @Override
                    public void userUpdated(User user) {
                        if (user != null) {
                            mUser = user;
                            synchronizeUI();
                        }
                    }
                });

        };
    };

    public static CreateProfileFragment createInstance() {
        return new CreateProfileFragment();
    }
    
    // LinkedIn Import UI Button.
    @OnClick(R.id.linkedin_button) public void linkedinButtonOnClick() {
        mProvisionLinkedInOnLaunch = true;
        launchOAuthLinkedIn();
        sendActionMetrics("linkedin");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUser = StateManager.getUser(getActivity());
        // A missing user or blank id leaves mProfileDetailsUtils and mFacebookSM null;
        // onCreateView, onResume and onPause check for that, and the options menu that uses the
        // helper is only enabled on this valid path.
        if (mUser != null && !StringUtils.isBlank(mUser.getUserId())) {
            mProfileDetailsUtils = new ProfileDetailsUtils(mUser, getActivity());
            mProfileDetailsUtils.initialize();
            mFacebookSM = new FacebookSessionManager(getActivity(), facebookSMCalback);
            setHasOptionsMenu(true);
        } else {
            Utils.logout(getActivity());
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // No user was loaded, and the logout has already started in onCreate, so no layout is
        // built.
        if (mProfileDetailsUtils == null) {
            return null;
        }
        View createProfileView = inflater.inflate(R.layout.create_profile, container, false);
        ButterKnife.inject(this, createProfileView);
        // The helper receives the injected views here, so ButterKnife must run before it.
        mProfileDetailsUtils.setFirstName(mFirstName);
		mProfileDetailsUtils.setLastName(mLastName);
		mProfileDetailsUtils.setTitle(mTitle);
		mProfileDetailsUtils.setCompany(mCompany);
		mProfileDetailsUtils.setProfilePhotoImageView(mProfilePhotoImageView);
        // initUI sets the switches' checked states before setToggleListeners attaches listeners,
        // so those initial changes start no OAuth screen; readConfig must then run before
        // synchronizeUI, which reads its flags.
        initUI();
        setToggleListeners();
        readConfig();
        Bundle argumentsBundle = getArguments();
        if (argumentsBundle != null) {
            Bundle bundle = getArguments();
            // Bundle.getBoolean gives false when the extra is absent, so the plain launch intent
            // leaves provisioning off.
            mProvisionLinkedInOnLaunch = bundle.getBoolean(CreateProfileActivity.PROVISION_LINKEDIN_EXTRA);
        }
        if (mProvisionLinkedInOnLaunch) {
            // Calling the listener directly, with no view, logs an "on" toggle and starts the
            // LinkedIn OAuth screen; the form is then filled by synchronizeUI once the result
            // arrives.
            mLinkedInkListener.onCheckedChanged(null, true);
        } else {
            synchronizeUI();
        }
        return createProfileView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A user whose profile is already set up sees the "edit" title; anyone else sees "create".
        if (mUser != null && mUser.isProfileSetup()) {
            getFlockActionBar().setTitle(R.string.edit_profile);
        } else {
            getFlockActionBar().setTitle(R.string.create_profile);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mFacebookSM != null) {
            // Only built for a valid user, hence the null check.
            mFacebookSM.clearFacebookSM();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mProfileDetailsUtils != null) {
            // Registering on resume and unregistering on pause keeps the photo receiver active
            // only while the fragment is in the foreground.
            mProfileDetailsUtils.registerPhotoReceiver();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mProfileDetailsUtils != null) {
            mProfileDetailsUtils.unRegisterPhotoReceiver();
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Every result first goes to the Facebook session manager and the details helper; both
        // exist only for a valid user.
        updateSession(requestCode, resultCode, data);
        mProfileDetailsUtils.handleOnActivityResult(requestCode, resultCode, data);

        // With RESULT_OK, Twitter (request code 1) and LinkedIn (request code 2) results replace
        // mUser with the "USER" extra, and other codes leave it as it is; any non-OK result clears
        // the provisioning flag. Example: the user presses import, then cancels the LinkedIn
        // screen; the flag becomes false and synchronizeUI below rebinds the switches without
        // copying details into the form.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {

                case TWITTER_AUTHORIZATION: {
                    Intent twitterIntent = data;
                    mUser = (User) twitterIntent.getSerializableExtra("USER");
                    break;
                }
                case LINKED_IN_AUTHORIZATION: {
                    Intent LinkedInIntent = data;
                    mUser = (User) LinkedInIntent.getSerializableExtra("USER");
                    break;
                }
            }
        }
        else {
            DDLog.w("OAuth", "Unknown result");
            mProvisionLinkedInOnLaunch = false;
        }
        synchronizeUI();
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_create_profile, menu);
        // The helper gets the inflated menu before setupUI so it can work with the menu items.
        mProfileDetailsUtils.setMenu(menu);
        mProfileDetailsUtils.setupUI();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consume = true;
        switch (item.getItemId()) {

            case android.R.id.home:
                // Going up counts as cancelling, so the caller sees RESULT_CANCELED.
                getActivity().setResult(Activity.RESULT_CANCELED);
                getActivity().finish();
                break;

            case R.id.action_done:
                trackDoneAction();
                updateProfile();
                break;

            default:
                consume = super.onOptionsItemSelected(item);
                break;
        }

        return consume;
    }

    private void trackDoneAction() {
        MetricBuilder.create().setMetricType("action").setIdentifier("submitProfileButton").addMetadata("View", "profileFiller").track();
    }

    /**
     * Read the cloudconfig settings from the local file
     */
    private void readConfig() {
        if (isBundledApp()) {
            String socialNetworkEnabled = CloudConfigFileManager.getSetting(getActivity(), CloudConfigSetting.SOCIAL_NETWORKS);

            // Lower-casing with Locale.US keeps the matching independent of the device language,
            // and a plain substring test is used, so a setting of "FacebookPlugin,LinkedInPlugin"
            // enables Facebook and LinkedIn and leaves Twitter off.
            mFacebookEnabled = socialNetworkEnabled.toLowerCase(Locale.US).contains("facebookplugin");
            mTwitterEnabled = socialNetworkEnabled.toLowerCase(Locale.US).contains("twitterplugin");
            mLinkedInEnabled = socialNetworkEnabled.toLowerCase(Locale.US).contains("linkedinplugin");
        }

    }

    private void initUI() {
        // First UI Elements
        mLastName.setNextFocusDownId(R.id.profile_title_editText);
        mCompany.setNextFocusDownId(R.id.profile_company_editText);
        // Only the company field gets the Done key that can submit the form.
        setDoneAction(mCompany);
        String titleHint = getString(R.string.title);
        if (!mProfileDetailsUtils.isTitleFieldRequired()) {
            // The hint is the field label with the "optional" string appended after a space
            // whenever the helper says the field is not required.
            titleHint += " " + getString(R.string._optional_);
        }
        mTitle.setHint(titleHint);
        
        String companyHint = getString(R.string.company);
        if (!mProfileDetailsUtils.isCompanyFieldRequired()) {
            companyHint += " " + getString(R.string._optional_);
        }
        mCompany.setHint(companyHint);

        // The network flags are still false at this point because readConfig has not run, so both
        // views are hidden here; synchronizeUI recomputes them at the end of onCreateView.
        enableLinkedInButton();

        // These checks set the initial switch states while no listeners are attached yet.
        if (mUser.isOAuthConnectedToLinkedIn()) {
            mLinkedin.setChecked(true);
        }
        if (mUser.isOAuthConnectedToFacebook()) {
            mFacebook.setChecked(true);
        }
        if (mUser.isOAuthConnectedToTwitter()) {
            mTwitter.setChecked(true);
        }
    }

    /**
     * @return true if it is a bundled app .apk builder
     */
    private boolean isBundledApp() {
        return StateManager.isBundledApp(getActivity());
    }

    /**
     * Each enabled switch has its listener removed while its checked state is copied from mUser,
     * so this programmatic change never starts OAuth or a disconnect dialog; disabled networks are
     * hidden.
     */
    private void synchronizeUI() {
        if (mFacebookEnabled) {
            mFacebook.setOnCheckedChangeListener(null);
            mFacebook.setChecked(mUser.isOAuthConnectedToFacebook());
            mFacebook.setOnCheckedChangeListener(mFacebookListener);
        } else {
            mFacebook.setVisibility(View.GONE);
        }

        if (mTwitterEnabled) {
            mTwitter.setOnCheckedChangeListener(null);
            mTwitter.setChecked(mUser.isOAuthConnectedToTwitter());
            mTwitter.setOnCheckedChangeListener(mTwitterListener);
        } else {
            mTwitter.setVisibility(View.GONE);
        }

        if (mLinkedInEnabled) {
            mLinkedin.setOnCheckedChangeListener(null);
            mLinkedin.setChecked(mUser.isOAuthConnectedToLinkedIn());
            mLinkedin.setOnCheckedChangeListener(mLinkedInkListener);
        } else {
            mLinkedin.setVisibility(View.GONE);
        }

        if (!mFacebookEnabled && !mTwitterEnabled && !mLinkedInEnabled) {
            socialLayout.setVisibility(View.GONE);
        }

        // The provisioning path hands mUser to the helper, fills the form fields, records the
        // import for this fragment and clears the flag so the copy happens only once.
        if (mProvisionLinkedInOnLaunch) {
            mHasImportFromLinkedInCurrentContext = true;
            mProfileDetailsUtils.setUser(mUser);
            mProfileDetailsUtils.updateProfileDetails();
            mProvisionLinkedInOnLaunch = false;
        }
        // Runs last so it sees the import flag that may have just been set.
        enableLinkedInButton();
    }

    /**
     * Decides the LinkedIn import row: with no network enabled both views are invisible; with an
     * import recorded, either here or in StateManager, the button is hidden and the "connected"
     * label shown; otherwise the button shows the import text and the label is hidden. INVISIBLE
     * keeps the views' layout space.
     */
    private void enableLinkedInButton() {
        if (!mFacebookEnabled && !mTwitterEnabled && !mLinkedInEnabled) {

            connectedToLinkedInview.setVisibility(View.INVISIBLE);
            mImportLinkedinButton.setVisibility(View.INVISIBLE);

        } else {
            connectedToLinkedInview.setVisibility(View.VISIBLE);
            mImportLinkedinButton.setVisibility(View.VISIBLE);
            boolean hasImportFromLinkedIn = mHasImportFromLinkedInCurrentContext || StateManager.isImportFromLinkedin(getActivity());
            if (hasImportFromLinkedIn) {
                if (mImportLinkedinButton != null) {
                    mImportLinkedinButton.setVisibility(View.INVISIBLE);
                }
                if (connectedToLinkedInview != null) {
                    connectedToLinkedInview.setVisibility(View.VISIBLE);
                }
            } else {
                if (mImportLinkedinButton != null) {
                    mImportLinkedinButton.setText(R.string.import_linkedin_profile);
                }
                if (connectedToLinkedInview != null) {
                    connectedToLinkedInview.setVisibility(View.INVISIBLE);
                }
            }
        }
    }
    
    /**
     * Each listener logs the toggle, then starts that network's OAuth when switched on or shows a
     * disconnect confirmation when switched off.
     */
    private void setToggleListeners() {

        mFacebookListener = new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(final CompoundButton view, final boolean toggleTo) {
                trackSocialNetworkToggleAction("facebook", toggleTo);
                if (toggleTo) {
                    launchOAuthFacebook();
                } else {
                    disconnectFacebook();
                }
            }
        };
        mFacebook.setOnCheckedChangeListener(mFacebookListener);

        mTwitterListener = new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(final CompoundButton view, final boolean toggleTo) {
                trackSocialNetworkToggleAction("twitter", toggleTo);
                if (toggleTo) {
                    launchOAuthTwitter();
                } else {
                    disconnectTwitter();
                }
            }
        };
        mTwitter.setOnCheckedChangeListener(mTwitterListener);

        mLinkedInkListener = new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(final CompoundButton view, final boolean toggleTo) {
                trackSocialNetworkToggleAction("linkedIn", toggleTo);
                if (toggleTo) {
                    launchOAuthLinkedIn();
                } else {
                    disconnectLinkedIn();
                }
            }
        };
        mLinkedin.setOnCheckedChangeListener(mLinkedInkListener);

        mNegativeButtonListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                synchronizeUI();
            }
        };
    }

    private void updateSession(int requestCode, int resultCode, Intent data) {
        mFacebookSM.updateSessionData(requestCode, resultCode, data);
    }

    protected void launchOAuthFacebook() {
        // A user already connected to Facebook gets no new session request.
        if (!mUser.isOAuthConnectedToFacebook()) {
            mFacebookSM.openSessionForRead();
        }
    }

    protected void launchOAuthTwitter() {

        if (!mUser.isOAuthConnectedToTwitter()) {
            // The TWITTER_AUTHORIZATION request code routes the result to the Twitter case in
            // onActivityResult; nothing is started for an already connected user.
            Intent twitterOAuthintent = new Intent(getActivity(), WebOAuthActivity.class);
            twitterOAuthintent.putExtra("MODE", 1);
            startActivityForResult(twitterOAuthintent, TWITTER_AUTHORIZATION);
        }
    }

    protected void launchOAuthLinkedIn() {
        // The OAuth screen is started unless it is skipped. During provisioning it is skipped only
        // when StateManager already records a LinkedIn import; otherwise it is skipped only when
        // the user is already connected to LinkedIn.
        boolean linkedInAuthIntent = true;
        if (mProvisionLinkedInOnLaunch) {
            if (StateManager.isImportFromLinkedin(getActivity())) {
                linkedInAuthIntent = false;
            }
        } else {
            if (mUser.isOAuthConnectedToLinkedIn()) {
                linkedInAuthIntent = false;
            }
        }

        if (linkedInAuthIntent) {
            Intent linkedInOauthintent = new Intent(getActivity(), WebOAuthActivity.class);
            linkedInOauthintent.putExtra("MODE", 3);
            startActivityForResult(linkedInOauthintent, LINKED_IN_AUTHORIZATION);
        }
    }

    private void disconnectFacebook() {
        new AlertDialog.Builder(getActivity()).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.disconnect_facebook).setMessage(R.string.settings_logout_confirm_message)
                .setPositiveButton(R.string.settings_logout_confirm_yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the "yes" button closes the Facebook session; "no" runs the shared
                        // listener that restores the switch.
                        mFacebookSM.closeSession(true);
                    }
                }).setNegativeButton(R.string.settings_logout_confirm_no, mNegativeButtonListener).show();
    }

    private void disconnectTwitter() {
        new AlertDialog.Builder(getActivity()).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.disconnect_twitter).setMessage(R.string.settings_logout_confirm_message)
                .setPositiveButton(R.string.settings_logout_confirm_yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // After the Twitter token is deleted, the user returned by the callback
                        // replaces mUser and the switches are refreshed from it.
                        BaseSocialProvider.deleteToken(getActivity(), OAuthPartner.TWITTER, new UpdateUserCallback() {

                            @Override
                            public void userUpdated(User user) {
                                mUser = user;
                                synchronizeUI();
                            }
                        });

                    }
                }).setNegativeButton(R.string.settings_logout_confirm_no, mNegativeButtonListener).show();
    }

    private void disconnectLinkedIn() {
        new AlertDialog.Builder(getActivity()).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.disconnect_linkedin).setMessage(R.string.settings_logout_confirm_message)
                .setPositiveButton(R.string.settings_logout_confirm_yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // After the LinkedIn token is deleted, the user returned by the callback
                        // replaces mUser and the switches are refreshed from it.
                        BaseSocialProvider.deleteToken(getActivity(), OAuthPartner.LINKEDIN, new UpdateUserCallback() {

                            @Override
                            public void userUpdated(User user) {
                                mUser = user;
                                synchronizeUI();
                            }
                        });

                    }
                }).setNegativeButton(R.string.settings_logout_confirm_no, mNegativeButtonListener).show();
    }

    private void setDoneAction(final TextView textView) {
        textView.setImeOptions(EditorInfo.IME_ACTION_DONE);
        textView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The form is submitted only when the helper reports all required fields filled;
                // returning false leaves the action unconsumed, so the keyboard's default Done
                // handling still runs.
                if (mProfileDetailsUtils.areRequiredFieldsFilled() && actionId == EditorInfo.IME_ACTION_DONE) {
                    updateProfile();
                }
                return false;
            }
        });
    }
    
    private void updateProfile() {
        // The current mUser is first saved locally through the content-provider task and the
        // application object; a separate User built from the trimmed form text, the stored id and
        // user name, and mUser's image URL is what goes to the server.
        new UserUpdateContentProviderTask(getActivity().getApplicationContext()).execute(mUser);
        ((WelreTorApplication) getActivity().getApplication()).updateUser(mUser);
        String userId = StateManager.getUserId(mContext);
        String userName = StateManager.getUserName(mContext);
        String first = mFirstName.getText().toString().trim();
        String last = mLastName.getText().toString().trim();
        String title = mTitle.getText().toString().trim();
        String company = mCompany.getText().toString().trim();
        mUser.isProfileSetup();
        User user = new User();
        user.setId(userId);
        user.setFirstName(first);
        user.setLastName(last);
        user.setUserName(userName);
        user.setTitle(title);
        user.setCompany(company);
        user.setImageUrl(mUser.getImageUrl());
        user.setAllowMessaging(false);
        final Context context = mContext;
        // A progress dialog shows while the request runs. A non-null server user is saved locally,
        // the LinkedIn import is recorded if one happened here, and the activity finishes with
        // RESULT_OK; a null value leaves the screen open.
        ServerApi.updateUser(user, new NetworkRequestProgressDialogCallback<User>(context, R.string.profile_updating) {

            @Override
            public void onResult(ApiResponse<User> apiResult) {
                User newUser = apiResult.getValue();
                if (newUser != null) {
                    if (mHasImportFromLinkedInCurrentContext) {
                        StateManager.setImportFromLinkedin(getActivity(), mHasImportFromLinkedInCurrentContext);
                    }
                    ((WelreTorApplication) getActivity().getApplication()).updateUser(newUser);
                    new UserUpdateContentProviderTask(getActivity().getApplicationContext()).execute(newUser);
                    getActivity().setResult(Activity.RESULT_OK);
                    getActivity().finish();
                }
            }

            @Override
            public void onError(ResponseException responseException) {
                // Only error code 316 shows a toast; any other error is not reported here.
                if (responseException.getErrorCode() == 316) {
                    Toast.makeText(getActivity(), getErrorMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });
    };
    
    private String getErrorMessage() {
        // The use_username resource selects whether the duplicate-account message speaks of a user
        // name or an email address.
        return isUsingUserName() ? getString(R.string.this_username_is_registered_to_another_account) : getString(R.string.this_email_address_is_registered_to_another_account);
    }

    private boolean isUsingUserName() {
        return getResources().getBoolean(R.bool.use_username);
    }

    /**
     * The argument is stored as the metric's "Type" metadata.
     */
    private void sendActionMetrics(String linkedin) {
        MetricBuilder.create().setMetricType("action").setIdentifier("createProfileButton").addMetadata("Type", linkedin).addMetadata("View", "profileFiller").track();
    }

    private void trackSocialNetworkToggleAction(String social, boolean toggleTo) {
        // Turns the switch direction into "on" or "off" for the metric metadata.
        String toggleToString = "on";
        if (!toggleTo) {
            toggleToString = "off";
        }
        MetricBuilder.create().setMetricType("action").setIdentifier("addSocialNetworkToProfileButton").addMetadata("ToggledTo", toggleToString).addMetadata("Type", social)
                .addMetadata("View", "profileFiller").track();
    }
}
