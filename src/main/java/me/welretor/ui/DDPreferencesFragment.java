/*
 * Builds the settings screen from the preferences XML resource and looks up each preference by
 * key. It then attaches listeners that save toggles through StateManager, start or stop the agenda
 * alarm and beacon services, send follower and messaging changes to the server through ServerApi,
 * and open the event picker or web pages. onCreate runs readConfig before initClickListeners and
 * synchronizeUI, because synchronizeUI decides from mPrivateMessagingEnabled whether to keep the
 * messaging category. mUser is loaded once and shared by synchronizeUI and applyUserChanges, which
 * updates it in place. Screen views, foreground and background changes, and each toggle are
 * reported through MetricBuilder and MetricSessionHandler.
 */
package me.welretor.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.MenuItem;

import me.welretor.WelreTorApplication;
import me.welretor.R;
import me.welretor.SignInEventPickerActivity;
import me.welretor.StateManager;
import me.welretor.alarm.AgendaAlarmService;
import me.welretor.analytics.MetricBuilder;
import me.welretor.analytics.MetricSessionHandler;
import me.welretor.api.ServerApi;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.network.NetworkRequestProgressDialogCallback;
import me.welretor.api.services.ResponseException;
import me.welretor.cloudconfig.CloudConfigSetting;
import me.welretor.ibeacon.BeaconService;
import me.welretor.image.Utils;
import me.welretor.model.CurrentUserSettings;
import me.welretor.model.NotificationSettings;
import me.welretor.model.User;
import me.welretor.ui.dialog.LogoutAlertDialog;
import me.welretor.ui.phone.WebsiteFragmentActivity;
import me.welretor.util.CloudConfigFileManager;
import me.welretor.util.SupportAppHelper;
import me.welretor.views.IconPreference;

public class DDPreferencesFragment extends PreferenceFragment {
    /**
     * Request code passed to startActivityForResult when opening the event picker;
     * onActivityResult compares against it to recognise that result.
     */
    private static final int EVENT_PICKER_ACTIVITY = 4;

    /**
     * Loaded from StateManager in onCreate. applyUserChanges changes this same object and passes
     * it on to the application object.
     */
    private User mUser;
    private CheckBoxPreference mNotificationReceivePref;
    private CheckBoxPreference mNotificationPushPref;
    private CheckBoxPreference mAgendaNotificationPref;
    private CheckBoxPreference mBeaconNotificationPref;
    private CheckBoxPreference mPrivateMessagesPref;
    private PreferenceCategory mPrivateMessagesCategory;
    private Preference mSwitchEventPref;
    private Preference mPrivacyPolicyPref;

    private IconPreference mSupportPref;
    private Preference mAboutThisAppPref;
    private Preference mVersionPref;

    /**
     * Stays false unless readConfig runs for a bundled app and the cloud setting is enabled. When
     * false, synchronizeUI removes the whole messaging category.
     */
    private boolean mPrivateMessagingEnabled;
    /**
     * Read once in onCreate with a default of true. When false, no agenda listener is attached and
     * the agenda checkbox is removed from the notifications category.
     */
    private boolean mSessionNotificationsEnabled;

    private PreferenceScreen mPreferenceScreen;
    private MetricSessionHandler mMetricSessionHandler;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained before anything else so that onResume and onStop can report foreground and
        // background transitions.
        mMetricSessionHandler = MetricSessionHandler.getInstance(getActivity());

        // Must run before the findPreference calls below, which can only find keys defined in
        // R.xml.preferences. A key missing from the XML leaves its field null.
        addPreferencesFromResource(R.xml.preferences);

        mUser = StateManager.getUser(getActivity());
        mSessionNotificationsEnabled = CloudConfigFileManager.isSettingEnabled(getActivity(),
                CloudConfigSetting.SESSION_NOTIFICATIONS_ENABLED,
                true);

        // Each cast assumes the XML declares that key with the matching preference type; a
        // different type throws ClassCastException here.
        mPreferenceScreen = (PreferenceScreen) findPreference("preference_screen");
        mNotificationReceivePref = (CheckBoxPreference) findPreference("receive_from_followers");
        mNotificationPushPref = (CheckBoxPreference) findPreference("push_to_followers");

        mAgendaNotificationPref = (CheckBoxPreference) findPreference("agenda_notifications");
        mBeaconNotificationPref = (CheckBoxPreference) findPreference("beacon_notifications");

        mPrivateMessagesPref = (CheckBoxPreference) findPreference("allow_private_messages");
        mPrivateMessagesCategory = (PreferenceCategory) findPreference("messaging_category");

        mSwitchEventPref = findPreference("switch_event");
        mPrivacyPolicyPref = findPreference("privacy_policy");
        mSupportPref = (IconPreference) findPreference("support");
        mAboutThisAppPref = findPreference("about_this_app");
        mVersionPref = findPreference("version");

        // The support entry is an IconPreference, so its icon and title are set in code here.
        mSupportPref.setPrefIcon(getResources().getDrawable(R.drawable.message));
        mSupportPref.setTitle(R.string.support);

        // Order matters: readConfig sets mPrivateMessagingEnabled, which synchronizeUI reads.
        // initClickListeners and this removal both check mSessionNotificationsEnabled, so the two
        // stay consistent.
        readConfig();
        initClickListeners();
        synchronizeUI();

        if (!mSessionNotificationsEnabled) {
            PreferenceCategory settingsPreference = (PreferenceCategory) findPreference("notifications_category");
            // Removal happens after synchronizeUI has already set the checkbox state. The removed
            // preference object is still referenced by mAgendaNotificationPref.
            settingsPreference.removePreference(mAgendaNotificationPref);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs every time the screen becomes visible, so one "view" metric with identifier
        // "settings" is logged per resume.
        mMetricSessionHandler.onAppReturnedToForeground();
        MetricBuilder.create().setMetricType("view")
                .setIdentifier("settings")
                .track();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Background is reported only when Utils.isApplicationBroughtToBackground returns true,
        // not on every stop of this fragment.
        if (Utils.isApplicationBroughtToBackground()) {
            mMetricSessionHandler.onAppInBackGround();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handledMenuClick = false;
        // The action bar home item finishes the host activity; any other item is left to the
        // superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().finish();
                handledMenuClick = true;
                break;
            default:
                handledMenuClick = super.onOptionsItemSelected(item);
        }
        return handledMenuClick;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result from the event picker acts here. It starts the onboarding flow and
        // finishes the host activity so it is no longer on the back stack. Other results fall
        // through to the superclass unchanged.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == EVENT_PICKER_ACTIVITY) {
                Intent intent = new Intent(getActivity(), OnboardingFlowActivity.class);
                startActivity(intent);
                getActivity().finish();
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void readConfig() {
        // Non-bundled apps skip the config reads entirely, so mPrivateMessagingEnabled keeps its
        // false default.
        if (isBundledApp()) {
            CloudConfigFileManager.getSetting(getActivity(), CloudConfigSetting.SOCIAL_NETWORKS);

            mPrivateMessagingEnabled = CloudConfigFileManager.isSettingEnabled(getActivity(), CloudConfigSetting.MESSAGING_ENABLED);
        }
    }

    private boolean isBundledApp() {
        return StateManager.isBundledApp(getActivity());
    }


    /**
     * Pushes mUser to a content provider task and to the application object, then copies the
     * stored values into the checkboxes.
     */
    private void synchronizeUI() {
        new UserUpdateContentProviderTask(getActivity().getApplicationContext()).execute(mUser);
        ((WelreTorApplication) getActivity().getApplication()).updateUser(mUser);

        CurrentUserSettings userSettings = StateManager.getUserSettings(getActivity());
        // With no stored user settings, the follower checkboxes keep whatever state they had from
        // the preference XML.
        if (userSettings != null) {
            mNotificationReceivePref.setChecked(userSettings.isReceiveFromFollowers());
            mNotificationPushPref.setChecked(userSettings.isSendToFollowers());
        }

        mAgendaNotificationPref.setChecked(StateManager.isAgendaNotificationEnabled(getActivity()));
        mBeaconNotificationPref.setChecked(StateManager.isBeaconNotificationEnabled(getActivity()));

        // When messaging is disabled the whole category is removed, so mPrivateMessagesPref is no
        // longer shown even though its listener is attached later.
        if (mPrivateMessagingEnabled) {
            mPrivateMessagesPref.setChecked(mUser.isAllowMessaging());
        } else {
            mPreferenceScreen.removePreference(mPrivateMessagesCategory);
        }

        // Example: with app version "3.2", flock_version is formatted with "3.2" as its argument
        // and becomes the title of the version row.
        String version = Utils.getAppVersion(getActivity());
        String versionString = getString(R.string.flock_version, version);
        mVersionPref.setTitle(versionString);
    }

    private void initClickListeners() {
        // A CheckBoxPreference toggles itself before calling its click listener, so isChecked
        // inside these listeners already reads the new state. Both follower checkboxes share this
        // listener because changeNotificationsState sends both values together.
        Preference.OnPreferenceClickListener notificationClickListener = new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference arg0) {
                changeNotificationsState();
                return true;
            }
        };
        mNotificationReceivePref.setOnPreferenceClickListener(notificationClickListener);
        mNotificationPushPref.setOnPreferenceClickListener(notificationClickListener);

        // Attached only when session notifications are enabled, matching the removal of this
        // preference in onCreate.
        if (mSessionNotificationsEnabled) {
            mAgendaNotificationPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference arg0) {
                    // Saves the flag first, so AgendaAlarmService runs after the new flag is
                    // stored. It is then started with "CREATE" to set alarms or "CANCEL" to clear
                    // them, depending on the new state.
                    StateManager.setAgendaNotification(getActivity().getApplicationContext(), mAgendaNotificationPref.isChecked());

                    trackUpcomingSessionNotificationSettings(mAgendaNotificationPref.isChecked());

                    // update alarms
                    Intent service = AgendaAlarmService.createIntent(getActivity(), mAgendaNotificationPref.isChecked() ? "CREATE" : "CANCEL");
                    getActivity().getApplicationContext().startService(service);

                    return true;
                }
            });
        }

        mBeaconNotificationPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Saved state and the BeaconService lifecycle follow the checkbox: checked starts
                // the service and unchecked stops it.
                boolean notificationState = mBeaconNotificationPref.isChecked();
                StateManager.setBeaconNotification(getActivity().getApplicationContext(), notificationState);
                trackBluetoothNotificationsState(notificationState);

                if (notificationState) {
                    getActivity().startService(new Intent(getActivity().getApplicationContext(), BeaconService.class));
                } else {
                    getActivity().stopService(new Intent(getActivity().getApplicationContext(), BeaconService.class));
                }

                return true;
            }
        });
        // Returning false keeps the preference from saving the new value itself;
        // the checkbox is set from the user's messaging flag instead.
        mPrivateMessagesPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference pref, Object newValue) {
                // A checkbox preference delivers its new value as a Boolean. applyUserChanges
                // updates the checkbox itself, because this listener returns false.
                applyUserChanges((Boolean) newValue);
                trackPrivateMessagingToggleAction((Boolean) newValue);
                return false;
            }
        });
        // Opens the event picker for a result with the extra "frommainactivity" set to true. An OK
        // result comes back to onActivityResult under EVENT_PICKER_ACTIVITY.
        mSwitchEventPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(getActivity(), SignInEventPickerActivity.class);
                intent.putExtra("frommainactivity", true);
                startActivityForResult(intent, EVENT_PICKER_ACTIVITY);

                // Called after startActivityForResult so that the slide animation applies to this
                // transition.
                getActivity().overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);

                return true;
            }
        });

        mPrivacyPolicyPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The cloud config value takes priority; the string resource is used when the
                // config has no PRIVACY_POLICY_URL.
                String defaultPrivacyPolicyUrl = getString(R.string.privacy_policy_url);
                String url = CloudConfigFileManager.getSetting(getActivity(), CloudConfigSetting.PRIVACY_POLICY_URL, defaultPrivacyPolicyUrl);
                startActivity(WebViewActivity.createIntent(getActivity(), url));
                trackPrivacyPolicyAction();

                return true;
            }
        });

        mSupportPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                SupportAppHelper hs = new SupportAppHelper(getActivity());
                hs.showSupport(getActivity());
                // Returning false, unlike the other listeners, lets the preference go on with its
                // default click handling after the support screen is shown.
                return false;
            }
        });

        mAboutThisAppPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent websiteIntent = WebsiteFragmentActivity
                        .createIntent(getActivity(), getString(R.string.about_this_app_url));
                // The "TITLE" extra carries the string resource id as an int, not the resolved
                // text.
                websiteIntent.putExtra("TITLE", R.string.about_this_app);
                startActivity(websiteIntent);
                return true;
            }
        });
    }

    /**
     * Logs the new agenda toggle state as "on" or "off" under the "ToggledTo" metadata key.
     */
    private void trackUpcomingSessionNotificationSettings(boolean isEnabled) {
        String toggled = isEnabled ? "on" : "off";

        MetricBuilder.create().setMetricType("action")
                .setIdentifier("upcomingSessionsNotificationsSettings")
                .addMetadata("ToggledTo", toggled)
                .track();
    }

    /**
     * Logout is handled by showing LogoutAlertDialog.
     */
    protected void performLogout() {
        new LogoutAlertDialog(getActivity()).show();
    }

    /**
     * Reads both follower checkboxes, which already hold their new values, and sends them to the
     * server together. Local settings are replaced only when the server answers true. onError does
     * nothing, so in that case the stored settings keep their old values.
     */
    protected void changeNotificationsState() {
        final boolean send = mNotificationPushPref.isChecked();
        final boolean receive = mNotificationReceivePref.isChecked();
        CurrentUserSettings stored = StateManager.getUserSettings(getActivity().getApplicationContext());
        // Falls back to a new CurrentUserSettings when nothing is stored yet, so the first save
        // still has an object to fill.
        final CurrentUserSettings settings = stored != null ? stored : new CurrentUserSettings();
        settings.setReceiveFromFollowers(receive);
        settings.setSendToFollowers(send);

        ServerApi.updateCurrentUserSettings(settings,
                new NetworkRequestProgressDialogCallback<Boolean>(getActivity(), R.string.updating_settings_) {
                    @Override
                    public void onResult(ApiResponse<Boolean> response) {
                        // All fine
                        if (response.getValue()) {
                            StateManager.keepUserSettings(getActivity(), settings);
                        }
                    }

                    @Override
                    public void onError(ResponseException e) {
                    }
                });
    }

    /**
     * A null argument leaves both checkboxes unchanged.
     */
    protected void updateNotificationsState(NotificationSettings settings) {
        if (settings != null) {
            mNotificationPushPref.setChecked(settings.isSend());
            mNotificationReceivePref.setChecked(settings.isReceive());
        }
    }

    protected void initializeAccountButtonsState() {
    }

    /**
     * Sets the new messaging flag on mUser before sending the whole user with
     * ServerApi.updateUser. On a result, the server's values are copied back and the checkbox is
     * set from the flag the server returned.
     */
    protected void applyUserChanges(final boolean wantsMessages) {
        mUser.setAllowMessaging(wantsMessages);
        ServerApi.updateUser(mUser, true,
                new NetworkRequestProgressDialogCallback<User>(getActivity(), R.string.update_user, R.string.settings_updating_user_data) {
                    @Override
                    public void onResult(ApiResponse<User> response) {
                        // Copies the server's fields one by one onto mUser instead of replacing
                        // it, so the fragment and the application keep referring to the same
                        // object.
                        User result = response.getValue();
                        mUser.setFirstName(result.getFirstName());
                        mUser.setLastName(result.getLastName());
                        mUser.setTitle(result.getTitle());
                        mUser.setCity(result.getCity());
                        mUser.setCompany(result.getCompany());
                        mUser.setPhone(result.getPhone());
                        mUser.setTwitterUserName(result.getTwitterUserName());
                        mUser.setAllowMessaging(result.isAllowMessaging());
                        ((WelreTorApplication) getActivity().getApplication()).updateUser(mUser);
                        mPrivateMessagesPref.setChecked(mUser.isAllowMessaging());
                    }

                    @Override
                    public void onError(ResponseException e) {
                    }
                });
        // Runs as soon as the updateUser call returns. mUser already holds the requested flag, so
        // the checkbox shows it, since the change listener returned false and the preference did
        // not save the value itself.
        mPrivateMessagesPref.setChecked(mUser.isAllowMessaging());
    }

    /**
     * Logged as a "state" metric on "settingButton" with Type "bluetoothmessages" and the new
     * state as "on" or "off".
     */
    private void trackBluetoothNotificationsState(boolean isBluetoothNotificationEnabled) {
        MetricBuilder.create().setMetricType("state").setIdentifier("settingButton")
                .addMetadata("Type", "bluetoothmessages")
                .addMetadata("ToggledTo", isBluetoothNotificationEnabled
                        ? "on"
                        : "off")
                .track();
    }

    /**
     * Logs the requested messaging state, taken from newValue, as "on" or "off".
     */
    private void trackPrivateMessagingToggleAction(boolean isPrivateMessagingEnabled) {
        MetricBuilder.create().setMetricType("action")
                .setIdentifier("allowPrivateMessagingButton")
                .addMetadata("ToggledTo", isPrivateMessagingEnabled
                        ? "on"
                        : "off")
                .track();
    }

    /**
     * Logged each time the privacy policy page is opened from this screen, with View set to
     * "settings".
     */
    private void trackPrivacyPolicyAction() {
        MetricBuilder.create().setMetricType("action")
                .setIdentifier("privacyPolicy")
                .addMetadata("View", "settings")
                .track();
    }

}
