/*
 * Fills a profile form from a User and the first account returned by SigninAccountHelper, and
 * handles profile photo changes. The text views, photo view and optional menu come from the
 * hosting activity through setters. The expected order is setters, then initialize, then setupUI.
 * setupUI wires listeners and calls fetchAccounts, whose callback copies account values into the
 * user and then into the views through initUI. A picked and cropped photo goes through uploadImage
 * to ImageUploadService. While registerPhotoReceiver is active, a photo_uploaded broadcast stores
 * the new URL on the user and persists it. The done menu item follows areRequiredFieldsFilled.
 */
package me.welretor.ui.linkedinprofileimporter;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;
import java.util.Locale;

import me.welretor.R;
import me.welretor.SigninAccount;
import me.welretor.SigninAccountHelper;
import me.welretor.StateManager;
import me.welretor.analytics.MetricBuilder;
import me.welretor.api.services.ImageUploadService;
import me.welretor.cloudconfig.CloudConfigSetting;
import me.welretor.image.DownloadImageTask;
import me.welretor.image.IImageDownloadedCallback;
import me.welretor.image.Utils;
import me.welretor.model.Image;
import me.welretor.model.User;
import me.welretor.util.CloudConfigFileManager;
import me.welretor.util.PhotoPicker;
import me.welretor.views.CircularPersonView;

import org.apache.commons.lang3.StringUtils;

public class ProfileDetailsUtils {
    /**
     * Lower-case keys that isFieldRequired searches for in the required-fields cloud setting.
     */
    private static final String COMPANY_FIELD_SETTING = "company";
    private static final String TITLE_FIELD_SETTING = "title";

    /**
     * Optional; if it is set before setupUI, text watchers are attached and the done item is
     * toggled, otherwise all menu handling is skipped.
     */
    private Menu mMenu;
    private User mUser;
    private PhotoPicker mPhotoPicker;
    private CircularPersonView mProfilePhotoImageView;
    private TextView mFirstName, mLastName, mTitle, mCompany;
    /**
     * Each registerPhotoReceiver call creates a new receiver here, so unRegisterPhotoReceiver
     * removes the latest one.
     */
    private BroadcastReceiver mPhotoUploadedReceiver;
    private Activity mActivity;

    public ProfileDetailsUtils(User user, Activity currentActivity){
        mUser = user;
        mActivity = currentActivity;
    }

    public Menu getMenu() {
        return mMenu;
    }

    public void setMenu(Menu menu) {
        this.mMenu = menu;
    }

    public User getUser() {
        return mUser;
    }

    public void setUser(@NonNull User user) {
        this.mUser = user;
    }

    public PhotoPicker getPhotoPicker() {
        return mPhotoPicker;
    }

    public void setPhotoPicker(@NonNull PhotoPicker photoPicker) {
        this.mPhotoPicker = photoPicker;
    }

    public TextView getFirstName() {
        return mFirstName;
    }

    public void setFirstName(@NonNull TextView mFirstName) {
        this.mFirstName = mFirstName;
    }

    public TextView getLastName() {
        return mLastName;
    }

    public void setLastName(@NonNull TextView lastName) {
        this.mLastName = lastName;
    }

    public TextView getTitle() {
        return mTitle;
    }

    public void setTitle(@NonNull TextView title) {
        this.mTitle = title;
    }

    public TextView getCompany() {
        return mCompany;
    }

    public void setCompany(@NonNull TextView company) {
        this.mCompany = company;
    }

    public CircularPersonView getProfilePhotoImageView() {
        return mProfilePhotoImageView;
    }

    public void setProfilePhotoImageView(@NonNull CircularPersonView profilePhotoImageView) {
        this.mProfilePhotoImageView = profilePhotoImageView;
    }

    /**
     * Must run before setupUI or handleOnActivityResult, both of which use mPhotoPicker; every
     * cropped photo is passed straight to uploadImage.
     */
    public void initialize(){
        mPhotoPicker = new PhotoPicker(mActivity, new PhotoPicker.CroppedPhotoHandler() {
            @Override
            public void handleCroppedPhoto(Uri imageUri) {
                uploadImage(imageUri);
            }
        });
    }

    public void setupUI() {
        // Captures each existing view's current text before fetchAccounts can change the user;
        // these captured values are written back into the views once fetchAccounts returns.
        String firstNameText = null, lastNameText = null, titleText = null, companyText = null;
        if (mFirstName != null) {
            firstNameText = mFirstName.getText().toString();
        }
        if (mLastName != null) {
            lastNameText = mLastName.getText().toString();
        }

        if (mTitle != null) {
            titleText = mTitle.getText().toString();
        }

        if (mCompany != null) {
            companyText = mCompany.getText().toString();
        }

        // Watchers are attached only when a menu exists, because afterTextChanged reads mMenu; all
        // four text views must then be non-null.
        if (mMenu != null) {
            mFirstName.addTextChangedListener(new ProfileTextWatcher("enterFirstNameTextField"));
            mLastName.addTextChangedListener(new ProfileTextWatcher("enterLastNameTextField"));
            mTitle.addTextChangedListener(new ProfileTextWatcher("enterTitleTextField"));
            mCompany.addTextChangedListener(new ProfileTextWatcher("enterCompanyTextField"));
        }

        // The click listener is set only if the photo view is clickable at this moment; initUI
        // later switches off the view's own click handling.
        if (mProfilePhotoImageView.isClickable()) {
            mProfilePhotoImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    MetricBuilder.create().setMetricType("action").setIdentifier("changeProfilePhotoButton")
                            .addMetadata("View", "profileFiller").track();
                    mPhotoPicker.showSelectPhotoDialog("cancelProfilePhotoAction", MetricBuilder.create().addMetadata("View", "profileFiller"));

                }
            });
        }

        fetchAccounts();

        if (firstNameText != null) {
            mFirstName.setText(firstNameText);
        }

        if (lastNameText != null) {
            mLastName.setText(lastNameText);
        }

        if (titleText != null) {
            mTitle.setText(titleText);
        }

        if (companyText != null) {
            mCompany.setText(companyText);
        }

        // The done item starts visible only if first and last name already hold non-blank text.
        setUpMenu(areRequiredFieldsFilled());
    }

    public void handleOnActivityResult(int requestCode, int resultCode, Intent data){
        // Forwards results so the picker can finish its pick-and-crop flow, which ends in
        // handleCroppedPhoto and uploadImage.
        mPhotoPicker.handleOnActivityResult(requestCode, resultCode, data);
    }

    public void registerPhotoReceiver(){
        mPhotoUploadedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast without the extra, or with a null Image, still refreshes the photo
                // view but leaves the user unchanged.
                if (intent.hasExtra("photoUploadResult")) {
                    Image profilePhoto = (Image) intent.getSerializableExtra("photoUploadResult");
                    if (profilePhoto != null) {
                        mUser.setImageUrl(profilePhoto.getUrl());
                        // Persists the user with the new URL, passing along the stored password
                        // token.
                        StateManager.updateUser(mActivity, mUser, StateManager.getPasswordToken(mActivity));
                    }
                }
                mProfilePhotoImageView.setUserData(mUser, 1, "profileFiller");
            }
        };
        IntentFilter filter = new IntentFilter("me.welretor.photo_uploaded");
        mActivity.registerReceiver(mPhotoUploadedReceiver, filter);
        // A profileFiller view metric is recorded on every call, not only the first.
        MetricBuilder.create().setMetricType("view").setIdentifier("profileFiller").track();
    }

    public void unRegisterPhotoReceiver(){
        if (mPhotoUploadedReceiver != null) {
            mActivity.unregisterReceiver(mPhotoUploadedReceiver);
        }
    }

    public void updateProfileDetails(){
        mFirstName.setText(mUser.getFirstName());
        mLastName.setText(mUser.getLastName());
        mTitle.setText(mUser.getTitle());
        mCompany.setText(mUser.getCompany());
        // With one argument, isNoneEmpty is true only for a non-null, non-empty URL; that image is
        // then downloaded and uploaded again through uploadImage.
        if ((StringUtils.isNoneEmpty(mUser.getImageUrl()))) {
            updateProfilePic();
        }
    }

    public boolean isTitleFieldRequired(){
        return isFieldRequired(TITLE_FIELD_SETTING);
    }

    public boolean isCompanyFieldRequired(){
        return isFieldRequired(COMPANY_FIELD_SETTING);
    }

    public boolean isFieldRequired(String fieldName) {
        // Lower-casing with Locale.US makes the match case-insensitive, and a field counts as
        // required when its key appears anywhere in the string. For example, "FirstName,Title"
        // becomes "firstname,title", so title is required and company is not.
        String settingValue = CloudConfigFileManager.getSetting(mActivity, CloudConfigSetting.REQUIRED_FIELDS_FOR_REGISTRATION).toLowerCase(Locale.US);
        return settingValue.contains(fieldName);
    }

    public boolean areRequiredFieldsFilled() {
        // Only first and last name count, and whitespace-only text is treated as empty; "Ann" with
        // a last name of "  " gives false.
        return mFirstName.getText().toString().trim().length() > 0 &&
                mLastName.getText().toString().trim().length() > 0;
    }

    private void setUpMenu(boolean enable) {
        if (mMenu != null) {
            // setUpMenu sets visibility and enabled state together, so a hidden done item is also
            // disabled.
            MenuItem menuitem = mMenu.findItem(R.id.action_done);
            menuitem.setVisible(enable);
            menuitem.setEnabled(enable);
        }
    }

    private class ProfileTextWatcher implements TextWatcher {

        private String mAction;
        /**
         * Ensures each watcher tracks its fill action at most once, on the first text change.
         */
        private boolean isTracked = false;

        public ProfileTextWatcher(String action) {
            mAction = action;
        }

        public void beforeTextChanged(CharSequence s,
                                      int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {
            if (!isTracked && StringUtils.isNotBlank(mAction)) {
                trackProfileFillAction();
                isTracked = true;
            }
        }

        public void afterTextChanged(Editable s) {
            MenuItem menuItem = mMenu.findItem(R.id.action_done);
            if (menuItem != null) {
                // setUpMenu is called only when the required-field state differs from the item's
                // current enabled state.
                if (areRequiredFieldsFilled() && !menuItem.isEnabled()) {
                    setUpMenu(true);

                } else if (!areRequiredFieldsFilled() && menuItem.isEnabled()) {
                    setUpMenu(false);
                }
            }
        }

        private void trackProfileFillAction() {
            MetricBuilder.create()
                    .setMetricType("action")
                    .setIdentifier(mAction)
                    .addMetadata("View", "profileFiller")
                    .track();
        }
    }

    private void uploadImage(Uri imageUri) {
        // Content URIs are first turned into a real path; URIs with another scheme or no scheme
        // are used as they are.
        if (imageUri != null && imageUri.getScheme() != null && "content".equalsIgnoreCase(imageUri.getScheme())) {
            imageUri = Utils.getRealPathFromURI(mActivity, imageUri);
        }
        // Covers both a null input and a content URI that could not be resolved.
        if (imageUri == null) {
            Toast.makeText(mActivity, R.string.error_uploading_photo, Toast.LENGTH_SHORT).show();
        } else {
            // The numeric id becomes a string by concatenation; for example, 42 becomes "42".
            ImageUploadService.uploadProfilePhotos(mActivity, mUser.getId() + "", imageUri);
        }
    }

    private void fetchAccounts() {
        SigninAccountHelper.getUserAccounts(mActivity, new SigninAccountHelper.SigninAccountsListListener() {
            @Override
            public void onAccountsRetrieved(List<SigninAccount> accounts) {
                // Only the first account is used; with a null or empty list the user stays
                // unchanged, but initUI still runs.
                if (accounts != null && !accounts.isEmpty()) {
                    SigninAccount account = accounts.get(0);
                    String firstName = account.getFirstName();
                    String lastName = account.getLastName();
                    String title = account.getTitle();
                    String company = account.getCompany();
                    Uri pictureUri = account.getProfilePictureUri();
                    // Each non-blank account value overwrites the user's field, and focus moves on
                    // to the next form field. A first name moves focus to last name, or to title
                    // if there is no last-name view. A last name moves it to title, and a title
                    // moves it to company.
                    if (StringUtils.isNotBlank(firstName)) {
                        mUser.setFirstName(firstName);
                        if (mLastName != null) {
                            mLastName.requestFocus();
                        } else {
                            mTitle.requestFocus();
                        }
                    }
                    // The last name is taken only when a last-name view exists.
                    if (mLastName != null && StringUtils.isNotBlank(lastName)) {
                        mUser.setLastName(lastName);
                        mTitle.requestFocus();
                    }
                    if (StringUtils.isNotBlank(title)) {
                        mUser.setTitle(title);
                        mCompany.requestFocus();
                    }
                    if (StringUtils.isNotBlank(company)) {
                        mUser.setCompany(company);
                    }
                    // The account photo replaces the user's image only when the user has no image
                    // URL or the current one is a no-face image.
                    if (pictureUri != null && (StringUtils.isBlank(mUser.getImageUrl()) || Utils.isUrlNoFaceImage(mUser.getImageUrl()))) {
                        mUser.setImageUrl(pictureUri.toString());
                    }
                }
                initUI();
            }
        });
    }

    private void initUI() {
        // Blank user fields leave the view's existing text in place rather than clearing it.
        if (StringUtils.isNotBlank(mUser.getFirstName())) {
            mFirstName.setText(mUser.getFirstName());
        }
        if (StringUtils.isNotBlank(mUser.getLastName())) {
            mLastName.setText(mUser.getLastName());
        }
        if (StringUtils.isNotBlank(mUser.getTitle())) {
            mTitle.setText(mUser.getTitle());
        }
        if (StringUtils.isNotBlank(mUser.getCompany())) {
            mCompany.setText(mUser.getCompany());
        }

        mProfilePhotoImageView.setUserData(mUser, 1, "profileFiller");
        mProfilePhotoImageView.shouldHandleClicks(false);
        setUpMenu(areRequiredFieldsFilled());
    }

    private void updateProfilePic(){
        DownloadImageTask downloadImageTask = new DownloadImageTask(mActivity, mActivity.getString(R.string.downloading_image_), false);
        downloadImageTask.setImageDownloadedCallback(new IImageDownloadedCallback() {

            @Override
            public void imageDownloaded(Uri downloadedImageUri) {
                // A null result is ignored without any message; a downloaded image is uploaded as
                // if it had just been picked.
                if (downloadedImageUri != null) {
                    uploadImage(downloadedImageUri);
                }
            }
        });
        downloadImageTask.execute(mUser.getImageUrl());
    }
}
