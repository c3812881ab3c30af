/*
 * Maps each app setting to the string key under which its value is looked up in CloudConfig.
 * Callers pick a constant and read its key through getConfigKey, so the key string, not the
 * constant name, is what gets looked up.
 */
package me.welretor.cloudconfig;

/**
 * Enum for the app settings pulled from CloudConfig, each with its config key
 *
 */
public enum CloudConfigSetting {
    ENABLE_SEARCH_ALL_USERS("EnableSearchAllUsers"),
    DISABLE_ITEM_ADDITIONS("DisableItemAdditions"),
    PRIVACY_POLICY_URL("PrivacyPolicyURL"),
    SHOW_USER_BADGES("ShowUserBadges"),
    START_APP_URL("StartAppUrl"),
    FAVORITES_ENABLED("FavoritesEnabled"),
    REGISTER_WITH_SOCIAL_NETWORKS("RegisterWithSocialNetworks"),
    REGISTRATION_ENABLED("RegistrationEnabled"),
    ENABLE_PEOPLE_MATCHING("EnablePeopleMatching"),
    EMAIL_INVITE_BODY("EmailInviteBody"),
    EMAIL_INVITE_TITLE("EmailInviteTitle"),
    SOCIAL_NETWORKS("SocialNetworks"),
    SUPPORT_EMAIL("SupportEmail"),
    ENABLE_RATINGS("EnableRatings"),
    ENABLE_MY_AGENDA("EnableMyAgenda"),
    REQUIRED_FIELDS_FOR_REGISTRATION("RequiredFieldsForRegistration"),
    REQUIRED_FIELDS_FOR_SETTINGS("RequiredFieldsForSettings"),
    MESSAGING_ENABLED("MessagingEnabled"),
    SHOW_CHECKIN_LEADERBOARD("ShowCheckInLeaderboard"),
    EXHIBITOR_REQUEST_INFORMATION_ENABLED("ExhibitorRequestInformationEnabled"),
    EXHIBITOR_MESSAGING_ENABLED("ExhibitorMessagingEnabled"),
    BADGE_SCAN_PARSE_EXPRESSION("BadgeScanParseExpression"),
    BADGE_SCAN_PARSE_GROUPS("BadgeScanParseGroups"),
    /**
     * From here on, several keys differ from their constant names: USE_OLD_MAP reads "UseOldMaps",
     * USE_AGENDA_FOR_MYAGENDA reads "UseMyAgendaAsAgenda", and NEW_PROFILE_ENABLED reads
     * "NewUserProfileEnabled", so search by key string when tracing a setting.
     */
    USE_OLD_MAP("UseOldMaps"),
    USE_AGENDA_FOR_MYAGENDA("UseMyAgendaAsAgenda"),
    NEW_PROFILE_ENABLED("NewUserProfileEnabled"),
    EXHIBITOR_ADVERTISING_ENABLED("ExhibitorAdvertisingEnabled"),
    NOW_BUTTON_ENABLED("NowButtonEnabled"),
    ENABLE_LINKEDIN_PROFILE_IMPORT("EnableLinkedInProfileImport"),
    WAITLIST_ENABLED("WaitlistEnabled"),
    SESSION_NOTIFICATIONS_ENABLED("EnableSessionNotifications");

    /**
     * Set once per constant in the constructor. Renaming a constant leaves the key it reads
     * unchanged, while editing the string changes which config value it reads.
     */
    private final String configKey;

    CloudConfigSetting(String configKey) {
        this.configKey = configKey;
    }

    public String getConfigKey() {
        return configKey;
    }
}
