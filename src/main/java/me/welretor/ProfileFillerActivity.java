/*
 * Lets a signed-in user complete their profile (names, optional title and company, a photo and,
 * for guests, an email or username) before the profile is sent to the server. onCreate checks for
 * a stored user and builds the form through setupUI, which rebuilds the layout and asks
 * SigninAccountHelper for device accounts. That callback pre-fills the fields and then calls
 * initUI, which applies hints and the stored user's values. Picked photos go from PhotoPicker
 * through uploadImage to ImageUploadService, and a receiver that is live only between onResume and
 * onPause stores the uploaded image URL. Continue, or Done on the keyboard, calls updateProfile,
 * which finishes with RESULT_OK once the server accepts the profile.
 */
package me.welretor;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;
import java.util.Locale;

import me.welretor.analytics.MetricBuilder;
import me.welretor.analytics.MetricSessionHandler;
import me.welretor.api.ServerApi;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.network.NetworkRequestProgressDialogCallback;
import me.welretor.api.services.ImageUploadService;
import me.welretor.api.services.ResponseException;
import me.welretor.cloudconfig.CloudConfigSetting;
import me.welretor.image.Utils;
import me.welretor.model.Image;
import me.welretor.model.User;
import me.welretor.ui.UserUpdateContentProviderTask;
import me.welretor.ui.util.UIUtils;
import me.welretor.util.CloudConfigFileManager;
import me.welretor.util.PhotoPicker;
import me.welretor.views.CircularPersonView;

import org.apache.commons.lang3.StringUtils;

public class ProfileFillerActivity extends ActionBarActivity {
    /**
     * Lowercase words looked for inside the cloud-config required-fields setting.
     */
    private static final String TITLE_FIELD_SETTING = "title";
    private static final String COMPANY_FIELD_SETTING = "company";

    private EditText mFirstNameEditText;
    private EditText mLastNameEditText;
    private EditText mTitleEditText;
    private EditText mCompanyEditText;
    private EditText mEmailAddressText;
    private CircularPersonView mProfilePhotoImageView;
    private Button mContinueButton;

    /**
     * Reloaded from StateManager on every setupUI call and read by the photo receiver, initUI and
     * the account callback.
     */
    private User mUser;
    /**
     * Application context kept for StateManager calls made from the broadcast receiver.
     */
    private Context mAppContext;

    private PhotoPicker mPhotoPicker;

    /**
     * Taken from User.isGuest() in onCreate; it shows the email field, makes it required and keeps
     * first and last names from being filled in.
     */
    private boolean mGuestModeEnabled;

    private MetricSessionHandler mMetricSessionHandler;

    public static Intent createIntent(Context context)
    {
        return new Intent(context, ProfileFillerActivity.class);
    }

    /**
     * A user without a non-blank id never reaches the form: the activity only clears the
     * logged-out flag and finishes.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMetricSessionHandler = MetricSessionHandler.getInstance(this);

        User user = StateManager.getUser(this);
        if (user != null && !StringUtils.isBlank(user.getUserId())) {
            mGuestModeEnabled = user.isGuest();

            // PhotoPicker calls this handler once a picked photo has been cropped, so every photo
            // the user chooses ends up in uploadImage.
            mPhotoPicker = new PhotoPicker(this, new PhotoPicker.CroppedPhotoHandler()
            {
                @Override
                public void handleCroppedPhoto(Uri imageUri) {
                    uploadImage(imageUri);
                }
            });

            setupUI();
        } else {
            WelreTorApplication.getInstance().setLoggedOut(false);
            finish();
        }
    }

    /**
     * Called instead of a restart when the activity handles configuration changes itself; setupUI
     * inflates a new layout and carries over the text already typed.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setupUI();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A new receiver is made on each resume and removed on pause, so it only updates the
        // profile while the screen is in front.
        mPhotoUploadedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.hasExtra("photoUploadResult")) {
                    Image profilePhoto = (Image) intent.getSerializableExtra("photoUploadResult");
                    if (profilePhoto != null) {
                        mUser.setImageUrl(profilePhoto.getUrl());
                        StateManager.updateUser(mAppContext, mUser, StateManager.getPasswordToken(mAppContext));
                    }
                }

                // Runs even when the intent has no result, so the avatar is redrawn from mUser in
                // either case.
                mProfilePhotoImageView.setUserData(mUser, 1, "profileFiller");
            }
        };
        IntentFilter filter = new IntentFilter("me.welretor.photo_uploaded");
        // Only senders holding the app's C2D_MESSAGE permission can deliver the photo_uploaded
        // broadcast here.
        registerReceiver(mPhotoUploadedReceiver, filter, Manifest.permission.C2D_MESSAGE, null);
        MetricBuilder.create()
                .setMetricType("view")
                .setIdentifier("profileFiller")
                .track();
        mMetricSessionHandler.onAppReturnedToForeground();
    }

    private BroadcastReceiver mPhotoUploadedReceiver;

    @Override
    protected void onPause() {
        super.onPause();

        // Guards the case where onPause runs before any receiver was made in onResume.
        if (mPhotoUploadedReceiver != null) {
            unregisterReceiver(mPhotoUploadedReceiver);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Only reports the session as backgrounded when the whole app has left the screen, not
        // when another screen of the app covers this one.
        if (Utils.isApplicationBroughtToBackground()){
            mMetricSessionHandler.onAppInBackGround();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue;

        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Up counts as giving up on the profile, so the caller gets RESULT_CANCELED.
                setResult(Activity.RESULT_CANCELED);
                finish();
                returnValue = true;
            break;

            default:
                returnValue = super.onOptionsItemSelected(item);
        }

        return returnValue;
    }

    /**
     * Every result is handed to PhotoPicker, which uses the request codes of its camera, gallery
     * and crop steps.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        mPhotoPicker.handleOnActivityResult(requestCode, resultCode, data);
    }

    /**
     * Old field text is read before setContentView replaces the views; on the first call the
     * fields are still null, so nothing is carried over.
     */
    private void setupUI() {
        // Keep entered data across screen rotation
        String firstName = null, lastName = null, title = null, company = null;
        if (null != mFirstNameEditText)
            firstName = mFirstNameEditText.getText().toString();
        if (null != mLastNameEditText)
            lastName = mLastNameEditText.getText().toString();
        if (null != mTitleEditText)
            title = mTitleEditText.getText().toString();
        if (null != mCompanyEditText)
            company = mCompanyEditText.getText().toString();

        setContentView(R.layout.signin_fill_profile);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        int backgroundColor = UIUtils.getCustomColor(StateManager.getPrimaryColor(this), R.color.action_bar_background, this);
        ColorDrawable colorDrawable = new ColorDrawable(backgroundColor);
        getSupportActionBar().setBackgroundDrawable(colorDrawable);
        getSupportActionBar().setTitle(EventConfigManager.getInstance(this).getEventConfig().getName());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        mFirstNameEditText = (EditText) findViewById(R.id.profile_first_name_editText);
        mLastNameEditText = (EditText) findViewById(R.id.profile_last_name_editText);
        mTitleEditText = (EditText) findViewById(R.id.profile_title_editText);
        mCompanyEditText = (EditText) findViewById(R.id.profile_company_editText);
        mEmailAddressText = (EditText) findViewById(R.id.profile_email_editText);
        TextView guestModeText = (TextView) findViewById(R.id.profile_guest_mode_text);

        mProfilePhotoImageView = (CircularPersonView) findViewById(R.id.profile_image_imageView);

        mContinueButton = (Button) findViewById(R.id.profile_continueButton);

        // Each watcher reports its action name once; the email watcher gets null, so it only
        // updates the Continue button.
        mFirstNameEditText.addTextChangedListener(new ProfileTextWatcher("enterFirstNameTextField"));
        mLastNameEditText.addTextChangedListener(new ProfileTextWatcher("enterLastNameTextField"));
        mTitleEditText.addTextChangedListener(new ProfileTextWatcher("enterTitleTextField"));
        mCompanyEditText.addTextChangedListener(new ProfileTextWatcher("enterCompanyTextField"));
        mEmailAddressText.addTextChangedListener(new ProfileTextWatcher(null));

        mAppContext = getApplicationContext();

        mProfilePhotoImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MetricBuilder.create()
                        .setMetricType("action")
                        .setIdentifier("changeProfilePhotoButton")
                        .addMetadata("View", "profileFiller")
                        .track();
                mPhotoPicker.showSelectPhotoDialog("cancelProfilePhotoAction", MetricBuilder.create().addMetadata("View", "profileFiller"));
            }
        });


        mContinueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MetricBuilder.create()
                        .setMetricType("action")
                        .setIdentifier("submitProfileButton")
                        .addMetadata("View", "profileFiller")
                        .track();
                updateProfile();
            }
        });

        // The user is read again here, so a profile updated by the photo receiver is picked up
        // after a rotation.
        mUser = StateManager.getUser(this);

        // The account lookup's callback always ends in initUI, which is what fills hints and
        // stored values into the new views.
        fetchAccounts();

        // Reinsert data after screen rotation
        if (null != firstName && !mGuestModeEnabled)
            mFirstNameEditText.setText(firstName);
        if (null != lastName && !mGuestModeEnabled)
            mLastNameEditText.setText(lastName);
        if (null != title) 
            mTitleEditText.setText(title);
        if (null != company) 
            mCompanyEditText.setText(company);

        // Example: after a rotation with first name "Ann" and last name "Lee" restored and guest
        // mode off, the button starts enabled.
        mContinueButton.setEnabled(areRequiredFieldsFilled());

        // Guests must also give an email or, when the use_username flag is set, a username; both
        // go through the same field.
        if (mGuestModeEnabled)
        {
            mEmailAddressText.setVisibility(View.VISIBLE);
            guestModeText.setVisibility(View.VISIBLE);

            // Customize the call to action as necessary for email / username
            if (isUsingUserName())
            {
                guestModeText.setText(getString(R.string.you_re_currently_logged_in_as_a_guest_enter_your_username_to_continue_));
            }

            // The company field gets a Next action so the keyboard moves on to the email field
            // shown below it.
            mCompanyEditText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        }
    }

    /**
     * Runs only from the account lookup callback, after any account values have been written into
     * the fields.
     */
    private void initUI()
    {
        mLastNameEditText.setNextFocusDownId(R.id.profile_title_editText);
        mCompanyEditText.setNextFocusDownId(R.id.profile_company_editText);

        // Done on the company field submits the profile only when the required fields are filled.
        setDoneAction(mCompanyEditText);

        String titleHint = getString(R.string.title);
        // Hints mark title and company as optional unless the registration setting names them;
        // example: a setting of "Title" marks only company optional.
        if (!isTitleFieldRequired())
        {
            titleHint += " " + getString(R.string._optional_);
        }
        mTitleEditText.setHint(titleHint);

        String companyHint = getString(R.string.company);
        if (!isCompanyFieldRequired())
        {
            companyHint += " " + getString(R.string._optional_);
        }
        mCompanyEditText.setHint(companyHint);

        // Populate EditText fields with information from the User object
        if (!StringUtils.isEmpty(mUser.getFirstName()) && !mGuestModeEnabled) {
            mFirstNameEditText.setText(mUser.getFirstName());
        }

        if (!StringUtils.isEmpty(mUser.getLastName()) && !mGuestModeEnabled) {
            mLastNameEditText.setText(mUser.getLastName());
        }

        if (!StringUtils.isEmpty(mUser.getTitle())) {
            mTitleEditText.setText(mUser.getTitle());
        }

        if (!StringUtils.isEmpty(mUser.getCompany())) {
            mCompanyEditText.setText(mUser.getCompany());
        }

        // The profile view's own click handling is off, so taps reach the listener set in setupUI
        // that opens the photo dialog.
        mProfilePhotoImageView.setUserData(mUser, 1, "profileFiller");
        mProfilePhotoImageView.shouldHandleClicks(false);

        mContinueButton.setEnabled(areRequiredFieldsFilled());
    }

    private void setDoneAction(EditText editText)
    {
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (areRequiredFieldsFilled() && actionId == EditorInfo.IME_ACTION_DONE)
                {
                    updateProfile();
                }
                // Returning false leaves the keyboard's default Done handling in place after any
                // submit.
                return false;
            }
        });
    }

    /**
     * Pre-fills the form from the first device account, moving focus past each field it fills,
     * then calls initUI whether or not any account came back.
     */
    private void fetchAccounts() {
        SigninAccountHelper.getUserAccounts(this, new SigninAccountHelper.SigninAccountsListListener() {

            @Override
            public void onAccountsRetrieved(List<SigninAccount> accounts) {
                if (null != accounts && !accounts.isEmpty()) {
                    SigninAccount platformAccount = accounts.get(0);
                    String firstName = platformAccount.getFirstName();
                    String lastName = platformAccount.getLastName();
                    String title = platformAccount.getTitle();
                    String company = platformAccount.getCompany();
                    Uri picture = platformAccount.getProfilePictureUri();

                    if (!StringUtils.isBlank(firstName)) {
                        mFirstNameEditText.setText(firstName);
                        mLastNameEditText.requestFocus();
                    }
                    if (!StringUtils.isBlank(lastName)) {
                        mLastNameEditText.setText(lastName);
                        mTitleEditText.requestFocus();
                    }
                    if (!StringUtils.isBlank(title)) {
                        mTitleEditText.setText(title);
                        mCompanyEditText.requestFocus();
                    }
                    if (!StringUtils.isBlank(company)) {
                        mCompanyEditText.setText(company);
                    }

                    // if the user has no profile pic or a noface one, upload the account's picture
                    if (picture != null && (StringUtils.isBlank(mUser.getImageUrl()) || mUser.getImageUrl().toLowerCase(Locale.US).contains("noface"))) {
                        // The account picture is uploaded only when the user has no image URL or
                        // one containing "noface" in any letter case.
                        ImageUploadService.uploadContactProfilePhoto(ProfileFillerActivity.this, "" + mUser.getId(), picture);
                    }
                }
                initUI();
            }

        });
    }

    /**
     * Example: a guest with names "Ann" and "Lee" but an email of only spaces fails, since each
     * value is trimmed before its length is checked.
     */
    private boolean areRequiredFieldsFilled() {
        boolean fieldsFilled = 
                mFirstNameEditText.getText().toString().trim().length() > 0 
                        && mLastNameEditText.getText().toString().trim().length() > 0 
                        && 
                        (
                                // Fill out the email field if the user is in guest mode
                                (mGuestModeEnabled && mEmailAddressText.getText().toString().trim().length() > 0)
                                        ||
                                        (!mGuestModeEnabled)
                        );

        return fieldsFilled;
    }

    private void uploadImage(Uri imageUri) {
        // Content URIs are turned into a file URI through Utils; when that gives null, the upload
        // is skipped and an error toast is shown.
        if (imageUri != null && imageUri.getScheme() != null && ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(imageUri.getScheme())) {
            imageUri = Utils.getRealPathFromURI(this, imageUri);
        }
        if (imageUri != null) {
            ImageUploadService.uploadProfilePhotos(this, "" + mUser.getId(), imageUri);
        } else {
            Toast.makeText(this, R.string.error_uploading_photo, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sends a new User holding only the id, user name, form values and messaging turned off, so
     * the server receives the trimmed form text rather than the stored user.
     */
    private void updateProfile() {
        String userId = StateManager.getUserId(this);
        String userName = StateManager.getUserName(this);
        final String firstName = mFirstNameEditText.getText().toString().trim();
        final String lastName = mLastNameEditText.getText().toString().trim();
        final String title = mTitleEditText.getText().toString().trim();
        final String company = mCompanyEditText.getText().toString().trim();

        // The email is sent only in guest mode; other users send null.
        final String emailAddress = mGuestModeEnabled ? mEmailAddressText.getText().toString().trim() : null;

        mUser.isProfileSetup();

        User user = new User();
        user.setId(userId);
        user.setFirstName(firstName);
        user.setLastName(lastName);
        user.setUserName(userName);
        user.setTitle(title);
        user.setCompany(company);
        user.setEmailAddress(emailAddress);
        user.setAllowMessaging(false);


        // The callback base class shows a progress dialog while the request runs; this activity
        // finishes only from onResult.
        ServerApi.updateUser(user, new NetworkRequestProgressDialogCallback<User>(this, R.string.profile_updating) {

            @Override
            public void onResult(ApiResponse<User> response) {
                User value = response.getValue();

                // Update the application reference as well
                ((WelreTorApplication) getApplication()).updateUser(value);

                // Update the state manager
                if (mGuestModeEnabled)
                {
                    // For guests, the email or username they entered is stored as the username for
                    // later logins.
                    StateManager.keepUsername(getApplicationContext(), emailAddress);
                }

                // The returned user is written to the content provider in a background task before
                // the activity finishes.
                new UserUpdateContentProviderTask(getApplicationContext()).execute(value);
                // Profile update completed successfully, so set the activity result OK response and finish
                setResult(Activity.RESULT_OK);
                finish();
            }

            @Override
            public void onError(ResponseException e) {
                // 316: the email address / username is already registered
                if(e.getErrorCode() == 316) {
                    Toast.makeText(ProfileFillerActivity.this, getErrorMessage(), Toast.LENGTH_SHORT).show();
                }				
            }
        });
    }

    /**
     * Picks the duplicate-account message to match whether the app identifies users by username or
     * by email.
     */
    private String getErrorMessage()
    {
        String returnValue;
        if (isUsingUserName()) {
            returnValue = getString(R.string.this_username_is_registered_to_another_account);
        } else {
            returnValue = getString(R.string.this_email_address_is_registered_to_another_account);
        }
        return returnValue;
    }

    private boolean isUsingUserName()
    {
        return getResources().getBoolean(R.bool.use_username);
    }

    private boolean isTitleFieldRequired()
    {
        return isFieldRequired(TITLE_FIELD_SETTING);
    }

    private boolean isCompanyFieldRequired()
    {
        return isFieldRequired(COMPANY_FIELD_SETTING);
    }

    private boolean isFieldDisplayed(String fieldName)
    {
        String settingValue = CloudConfigFileManager.getSetting(this, CloudConfigSetting.REQUIRED_FIELDS_FOR_SETTINGS);
        settingValue = settingValue.toLowerCase(Locale.US);
        return settingValue.contains(fieldName);
    }

    /**
     * A substring check on the lowercased setting, so any value containing "title" or "company"
     * anywhere marks that field required.
     */
    private boolean isFieldRequired(String fieldName)
    {
        String settingValue = CloudConfigFileManager.getSetting(this, CloudConfigSetting.REQUIRED_FIELDS_FOR_REGISTRATION);
        settingValue = settingValue.toLowerCase(Locale.US);
        return settingValue.contains(fieldName);
    }

    /**
     * Reports a metric on the first text change of its field and keeps the Continue button's state
     * matching areRequiredFieldsFilled.
     */
    private class ProfileTextWatcher implements TextWatcher
    {
        String action;
        /**
         * Set after the first report, so each watcher instance reports at most once; a rotation
         * creates new watchers that can report again.
         */
        boolean isTracked = false;

        public ProfileTextWatcher(String action) {
            this.action = action;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence text, int start, int before,
                                  int count) {
            if (!isTracked && StringUtils.isNotBlank(action)) {
                MetricBuilder.create()
                        .setMetricType("action")
                        .setIdentifier(action)
                        .addMetadata("View", "profileFiller")
                        .track();

                isTracked = true;
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

            // The button state changes only when it differs from the result of the check, so
            // typing leaves an already-correct state alone.
            if (areRequiredFieldsFilled() && !mContinueButton.isEnabled()) {
                mContinueButton.setEnabled(true);
            } else if (!areRequiredFieldsFilled() && mContinueButton.isEnabled()) {
                mContinueButton.setEnabled(false);
            }
        }
    }
}
