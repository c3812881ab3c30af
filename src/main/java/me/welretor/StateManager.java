package me.welretor;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import me.welretor.api.ServiceFactory;
import me.welretor.image.Utils;
import me.welretor.model.Admin;
import me.welretor.model.Colors;
import me.welretor.model.CurrentUserSettings;
import me.welretor.model.GlobalUser;
import me.welretor.model.MapLevel;
import me.welretor.model.User;
import me.welretor.util.DDLog;

import org.apache.commons.lang3.StringUtils;

/**
 * The app's store of state, kept in the app's private SharedPreferences so that it survives restarts:
 * <ul>
 * <li>the sign-in: the global user (account across events), the user name typed to sign in, the install id;</li>
 * <li>the current event's user, its password token and the event itself (with {@link EventConfigManager});</li>
 * <li>the event configuration's download state (config date, assets zip), its colours and map levels;</li>
 * <li>the user's settings and UI state (notification switches, drawer position, showcases, survey answers).</li>
 * </ul>
 * The times of the last API syncs (per sync key, e.g. {@code admin/datasync}) are kept in a second file, cleared on
 * their own when the database is rebuilt ({@link #clearAPISharedPref(Context)}).
 */
public final class StateManager {

    private static final String TAG = Utils.getLoggerTag(StateManager.class);

    private static final String STATE_PREFS = "welretor_state";
    /**
     * A separate file, so clearAPISharedPref can clear it whole without touching the state. Sync
     * keys are free-form strings and could clash with the state keys.
     */
    private static final String API_SYNC_PREFS = "welretor_api_sync";

    // sign-in
    private static final String KEY_GLOBAL_USER = "global_user";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_INSTALL_ID = "install_id";
    private static final String KEY_PUSH_REGISTRATION_ID = "push_registration_id";

    // the current event's user
    private static final String KEY_USER = "user";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_PASSWORD_TOKEN = "password_token";
    private static final String KEY_CURRENT_EVENT_ID = "current_event_id";
    private static final String KEY_USER_SETTINGS = "user_settings";

    // event configuration
    private static final String KEY_CONFIG_DOWNLOADED = "config_downloaded";
    /**
     * Kept per event id. For example, event "42" gives "config_downloaded_at_42", while a null
     * event gives "config_downloaded_at_".
     */
    private static final String KEY_CONFIG_DOWNLOADED_AT = "config_downloaded_at_%s";
    private static final String KEY_UPDATED_CONFIG_DATE = "updated_config_date";
    private static final String KEY_ASSETS_DOWNLOADED = "assets_downloaded";
    private static final String KEY_ASSETS_URL = "assets_url";
    private static final String KEY_COLORS = "colors";
    private static final String KEY_NEW_ACTIVITY_FEED = "new_activity_feed";
    private static final String KEY_MAP_LEVELS = "map_levels";
    private static final String KEY_MAP_LEVELS_UPDATED = "map_levels_updated";

    // settings and UI state
    private static final String KEY_AGENDA_NOTIFICATION = "agenda_notification";
    private static final String KEY_BEACON_NOTIFICATION = "beacon_notification";
    private static final String KEY_MENU_SCROLL_POSITION = "menu_scroll_position";
    private static final String KEY_MENU_SCROLL_POSITION_OFFSET = "menu_scroll_position_offset";
    private static final String KEY_MENU_SELECTED_ITEM = "menu_selected_item";
    private static final String KEY_USER_SELECTED_GROUP = "user_selected_group";
    private static final String KEY_USER_SELECTED_GROUPS = "user_selected_groups";
    /**
     * clearSharedPref keeps every key starting with this format filled with "". The %s must stay
     * at the end for that prefix test to work.
     */
    private static final String KEY_SHOWCASE_SHOWN = "showcase_shown_%s";
    private static final String KEY_IMPORT_FROM_LINKEDIN = "import_from_linkedin";
    private static final String KEY_PUSH_TO_FACEBOOK = "push_to_facebook";
    /**
     * Filled with user id, survey or question id and item id. For example, user "7", survey "s1",
     * no item gives "survey_complete_7_s1_". Answers therefore differ per user.
     */
    private static final String KEY_SURVEY_COMPLETE = "survey_complete_%s_%s_%s";
    private static final String KEY_SURVEY_QUESTION_ANSWERED = "survey_question_answered_%s_%s_%s";

    /** The colour of the event's configuration that tints the app (action bar, buttons). */
    public static final String PRIMARY_COLOR_NAME = "PrimaryColor";

    /** Dates are kept as milliseconds so that they come back exactly. */
    private static final Gson GSON = new GsonBuilder().registerTypeAdapter(Date.class, new EpochDateAdapter()).create();

    private StateManager() {
    }

    // ------------------------------------------------------------------------------------------------------------
    // sign-in

    public static GlobalUser getGlobalUser(Context context) {
        return readJson(context, KEY_GLOBAL_USER, GlobalUser.class);
    }

    public static void setGlobalUser(Context context, GlobalUser globalUser) {
        writeJson(context, KEY_GLOBAL_USER, globalUser);
    }

    public static void clearGlobalUser(Context context) {
        prefs(context).edit().remove(KEY_GLOBAL_USER).commit();
    }

    /**
     * @return the user name (or email address) the person signed in with, or null
     */
    public static String getUsername(Context context) {
        return prefs(context).getString(KEY_USERNAME, null);
    }

    public static void keepUsername(Context context, String username) {
        prefs(context).edit().putString(KEY_USERNAME, username).commit();
    }

    public static String getInstallId(Context context) {
        return prefs(context).getString(KEY_INSTALL_ID, null);
    }

    public static void keepInstallId(Context context, String installId) {
        prefs(context).edit().putString(KEY_INSTALL_ID, installId).commit();
    }

    public static String getPushRegistrationId(Context context) {
        return prefs(context).getString(KEY_PUSH_REGISTRATION_ID, null);
    }

    public static void keepPushRegistrationId(Context context, String registrationId) {
        prefs(context).edit().putString(KEY_PUSH_REGISTRATION_ID, registrationId).commit();
    }

    /**
     * @return the id of this app's bundle (its OAuth consumer key), from the API settings
     */
    public static String getBundleId(Context context) {
        // A missing key reads as "", so this never answers null.
        return WelreTorApplication.getApiSettings(context).getProperty(ServiceFactory.KEY_BUNDLE_ID, "").trim();
    }

    /**
     * @return the secret of this app's bundle (its OAuth consumer secret), from the API settings
     */
    public static String getBundleSecrete(Context context) {
        return WelreTorApplication.getApiSettings(context).getProperty(ServiceFactory.KEY_BUNDLE_SECRET, "").trim();
    }

    /**
     * @return true when this build is the app of a bundle (it carries the bundle's credentials), which lets the
     * event configuration turn on bundle-only features (item additions, social networks, messaging)
     */
    public static boolean isBundledApp(Context context) {
        // Both credentials must be present and non-blank; one alone isn't enough.
        return StringUtils.isNotBlank(getBundleId(context)) && StringUtils.isNotBlank(getBundleSecrete(context));
    }

    // ------------------------------------------------------------------------------------------------------------
    // the current event's user

    public static User getUser(Context context) {
        return readJson(context, KEY_USER, User.class);
    }

    /**
     * Stores the current event's user with the password token its calls are signed with.
     */
    public static void updateUser(Context context, User user, String passwordToken) {
        if (user == null) {
            return;
        }
        // The id falls back to getUserId when getId is blank.
        String userId = StringUtils.isNotBlank(user.getId()) ? user.getId() : user.getUserId();
        SharedPreferences.Editor editor = prefs(context).edit();
        editor.putString(KEY_USER, GSON.toJson(user));
        editor.putString(KEY_USER_ID, userId);
        // A null token leaves the stored one, so refreshing the user keeps its token.
        if (passwordToken != null) {
            editor.putString(KEY_PASSWORD_TOKEN, passwordToken);
        }
        // One commit, so the user, its id and the token are written together.
        editor.commit();
    }

    public static String getUserId(Context context) {
        return prefs(context).getString(KEY_USER_ID, null);
    }

    /**
     * @return the current event user's own user name (not the name typed to sign in: see {@link #getUsername})
     */
    public static String getUserName(Context context) {
        User user = getUser(context);
        return user != null ? user.getUserName() : null;
    }

    public static String getPasswordToken(Context context) {
        return prefs(context).getString(KEY_PASSWORD_TOKEN, null);
    }

    public static void keepPasswordToken(Context context, String passwordToken) {
        prefs(context).edit().putString(KEY_PASSWORD_TOKEN, passwordToken).commit();
    }

    /**
     * @return true when an event is chosen and its user is stored with a password token
     */
    public static boolean isLoggedIn(Context context) {
        SharedPreferences prefs = prefs(context);
        // All three must be non-blank. setCurrentEvent(null) removes the event id, which alone
        // makes this false.
        return StringUtils.isNotBlank(prefs.getString(KEY_USER_ID, null))
                && StringUtils.isNotBlank(prefs.getString(KEY_PASSWORD_TOKEN, null))
                && StringUtils.isNotBlank(prefs.getString(KEY_CURRENT_EVENT_ID, null));
    }

    public static boolean isGuestMode(Context context) {
        User user = getUser(context);
        return user != null && user.isGuest();
    }

    public static boolean isCurrentUserAnExhibitor(Context context) {
        User user = getUser(context);
        return user != null && user.isExhibitor();
    }

    public static CurrentUserSettings getUserSettings(Context context) {
        return readJson(context, KEY_USER_SETTINGS, CurrentUserSettings.class);
    }

    public static void keepUserSettings(Context context, CurrentUserSettings settings) {
        writeJson(context, KEY_USER_SETTINGS, settings);
    }

    /**
     * Forgets the state of the signed-in person: the current event, its user, token and settings, the event's
     * configuration state and the API sync times. Kept: the install id and the showcases already shown, and,
     * when {@code keepSignIn} is true, the global user and the user name signed in with (an event change).
     */
    public static void clearSharedPref(Context context, boolean keepSignIn) {
        SharedPreferences prefs = prefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        // getAll is a snapshot. The removals go to the editor and take effect only at commit.
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            String key = entry.getKey();
            // The showcase prefix comes from formatting KEY_SHOWCASE_SHOWN with "", which gives
            // "showcase_shown_".
            boolean keep = KEY_INSTALL_ID.equals(key) || key.startsWith(String.format(KEY_SHOWCASE_SHOWN, ""))
                    || (keepSignIn && (KEY_GLOBAL_USER.equals(key) || KEY_USERNAME.equals(key)));
            if (!keep) {
                editor.remove(key);
            }
        }
        // The event configuration and the sync times are in other files, so this editor can't
        // clear them. The two calls below do.
        editor.commit();
        // EventConfigManager caches the event in memory. Without this, getEventConfig would still
        // answer the old event.
        EventConfigManager.getInstance(context).clearEventConfig();
        clearAPISharedPref(context);
    }

    // ------------------------------------------------------------------------------------------------------------
    // event and configuration

    /**
     * Makes the given event (or its newly downloaded configuration) the current one.
     */
    public static void setCurrentEvent(Context context, Admin event) {
        EventConfigManager.getInstance(context).setEventConfig(event);
        // Putting null removes the key, so clearing the event also makes isLoggedIn false.
        prefs(context).edit().putString(KEY_CURRENT_EVENT_ID, event != null ? event.getId() : null).commit();
    }

    public static boolean isConfigDownloaded(Context context) {
        return prefs(context).getBoolean(KEY_CONFIG_DOWNLOADED, false);
    }

    public static void setConfigDownloaded(Context context, boolean downloaded) {
        prefs(context).edit().putBoolean(KEY_CONFIG_DOWNLOADED, downloaded).commit();
    }

    /**
     * @return when the given event's configuration was last downloaded (System.currentTimeMillis), 0 if never
     */
    public static long getConfigDownloadedAt(Context context, Admin event) {
        return prefs(context).getLong(configDownloadedAtKey(event), 0L);
    }

    public static void setConfigDownloadedAt(Context context, Admin event) {
        // The device clock at call time.
        prefs(context).edit().putLong(configDownloadedAtKey(event), System.currentTimeMillis()).commit();
    }

    /**
     * @return the "updated" date of the configuration last saved; the epoch when none is saved
     */
    public static Date getUpdatedConfigDate(Context context) {
        // 0 reads as the epoch, so any real update date compares later.
        return new Date(prefs(context).getLong(KEY_UPDATED_CONFIG_DATE, 0L));
    }

    public static void setUpdatedConfigDate(Context context, Date updated) {
        // A null date is stored as 0 and reads back as the epoch.
        prefs(context).edit().putLong(KEY_UPDATED_CONFIG_DATE, updated != null ? updated.getTime() : 0L).commit();
    }

    public static boolean isAssetsDownloaded(Context context) {
        return prefs(context).getBoolean(KEY_ASSETS_DOWNLOADED, false);
    }

    public static void setAssetsDownloaded(Context context, boolean downloaded, String assetsUrl) {
        // A null URL removes the key; getAssetsUrl then answers "".
        prefs(context).edit().putBoolean(KEY_ASSETS_DOWNLOADED, downloaded).putString(KEY_ASSETS_URL, assetsUrl).commit();
    }

    /**
     * @return the URL of the assets zip last downloaded, "" when none
     */
    public static String getAssetsUrl(Context context) {
        String url = prefs(context).getString(KEY_ASSETS_URL, null);
        return url != null ? url : "";
    }

    public static void setColors(List<Colors> colors, Context context) {
        // A null list is stored as [], so reading it back gives an empty list rather than null.
        writeJson(context, KEY_COLORS, colors != null ? colors : new ArrayList<Colors>());
    }

    /**
     * @return the value ("#RRGGBB") of the configuration's {@value #PRIMARY_COLOR_NAME}, "" when it has none
     */
    public static String getPrimaryColor(Context context) {
        // The anonymous TypeToken carries the element type. With a plain List, Gson would return
        // maps instead of Colors.
        List<Colors> colors = readJson(context, KEY_COLORS, new TypeToken<List<Colors>>() { }.getType());
        if (colors != null) {
            for (Colors color : colors) {
                // The name match ignores case and the first usable match wins. Entries with a null
                // value are skipped, so a later duplicate can still match.
                if (color != null && PRIMARY_COLOR_NAME.equalsIgnoreCase(color.getName()) && color.getValue() != null) {
                    return color.getValue().trim();
                }
            }
        }
        return "";
    }

    public static void setIsNewActivityFeed(Context context, boolean isNewActivityFeed) {
        prefs(context).edit().putBoolean(KEY_NEW_ACTIVITY_FEED, isNewActivityFeed).commit();
    }

    public static List<MapLevel> getMapLevels(Context context) {
        List<MapLevel> levels = readJson(context, KEY_MAP_LEVELS, new TypeToken<List<MapLevel>>() { }.getType());
        // Never null; an absent or unreadable entry gives an empty list.
        return levels != null ? levels : new ArrayList<MapLevel>();
    }

    /**
     * Keeps the venue's map levels; the map then knows its cached tiles are stale.
     */
    public static void keepMapLevels(Context context, List<MapLevel> mapLevels) {
        writeJson(context, KEY_MAP_LEVELS, mapLevels);
        // The flag is set even when mapLevels is null and the levels were removed. It stays true
        // until something stores false.
        keepHasMapLevelsUpdated(context, true);
    }

    public static boolean getHasMapLevelsUpdated(Context context) {
        return prefs(context).getBoolean(KEY_MAP_LEVELS_UPDATED, false);
    }

    public static void keepHasMapLevelsUpdated(Context context, boolean updated) {
        prefs(context).edit().putBoolean(KEY_MAP_LEVELS_UPDATED, updated).commit();
    }

    // ------------------------------------------------------------------------------------------------------------
    // API sync times

    /**
     * @return when the given API sync last brought data (milliseconds), -1 if never
     */
    public static long getAPISyncTime(Context context, String syncKey) {
        // -1 rather than 0, so "never" differs from a time at the epoch.
        return apiSyncPrefs(context).getLong(syncKey, -1L);
    }

    public static void setAPISyncTime(Context context, String syncKey, Date date) {
        // A null date leaves the previous time in place.
        if (date != null) {
            apiSyncPrefs(context).edit().putLong(syncKey, date.getTime()).commit();
        }
    }

    /**
     * Notes that the sync named by the key ran now.
     */
    public static void setSyncTime(Context context, String syncKey) {
        apiSyncPrefs(context).edit().putLong(syncKey, System.currentTimeMillis()).commit();
    }

    public static void clearAPISharedPref(Context context) {
        apiSyncPrefs(context).edit().clear().commit();
    }

    // ------------------------------------------------------------------------------------------------------------
    // settings and UI state

    public static boolean isAgendaNotificationEnabled(Context context) {
        // Notifications are on until the user turns them off.
        return prefs(context).getBoolean(KEY_AGENDA_NOTIFICATION, true);
    }

    public static void setAgendaNotification(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(KEY_AGENDA_NOTIFICATION, enabled).commit();
    }

    public static boolean isBeaconNotificationEnabled(Context context) {
        return prefs(context).getBoolean(KEY_BEACON_NOTIFICATION, true);
    }

    public static void setBeaconNotification(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(KEY_BEACON_NOTIFICATION, enabled).commit();
    }

    public static void setMenuScrollPosition(Context context, int position) {
        prefs(context).edit().putInt(KEY_MENU_SCROLL_POSITION, position).commit();
    }

    public static void setMenuScrollPositionOffset(Context context, int offset) {
        prefs(context).edit().putInt(KEY_MENU_SCROLL_POSITION_OFFSET, offset).commit();
    }

    /**
     * @return the position of the drawer entry last chosen, -1 when none
     */
    public static int getMenuSelectedItem(Context context) {
        return prefs(context).getInt(KEY_MENU_SELECTED_ITEM, -1);
    }

    public static void setMenuSelectedItem(Context context, int position) {
        prefs(context).edit().putInt(KEY_MENU_SELECTED_ITEM, position).commit();
    }

    public static boolean hasUserSelectedGroup(Context context) {
        return prefs(context).getBoolean(KEY_USER_SELECTED_GROUP, false);
    }

    public static void setHasUserSelectedGroup(Context context, boolean selected) {
        prefs(context).edit().putBoolean(KEY_USER_SELECTED_GROUP, selected).commit();
    }

    public static void keepUserSelectedGroups(Context context, List<Integer> groupIds) {
        writeJson(context, KEY_USER_SELECTED_GROUPS, groupIds);
    }

    public static boolean getIsShowCaseShown(Context context, String showcaseKey) {
        return prefs(context).getBoolean(String.format(KEY_SHOWCASE_SHOWN, showcaseKey), false);
    }

    public static void keepShowCaseSingleShotShown(Context context, String showcaseKey) {
        prefs(context).edit().putBoolean(String.format(KEY_SHOWCASE_SHOWN, showcaseKey), true).commit();
    }

    public static boolean isImportFromLinkedin(Context context) {
        return prefs(context).getBoolean(KEY_IMPORT_FROM_LINKEDIN, false);
    }

    public static void setImportFromLinkedin(Context context, boolean importFromLinkedin) {
        prefs(context).edit().putBoolean(KEY_IMPORT_FROM_LINKEDIN, importFromLinkedin).commit();
    }

    public static void setPushToFacebook(Context context, boolean pushToFacebook) {
        prefs(context).edit().putBoolean(KEY_PUSH_TO_FACEBOOK, pushToFacebook).commit();
    }

    // ------------------------------------------------------------------------------------------------------------
    // surveys: called without a Context, so they use the application's

    /**
     * Notes that the current user finished the survey (for the item it was taken about, if any).
     */
    public static void storeSurveyComplete(String surveyId, String itemId) {
        // Needs the application's onCreate to have run; before that, getInstance answers null.
        Context context = WelreTorApplication.getInstance();
        prefs(context).edit().putBoolean(surveyKey(KEY_SURVEY_COMPLETE, context, surveyId, itemId), true).commit();
    }

    public static void storeSurveyQuestionAnswered(String questionId, String itemId) {
        Context context = WelreTorApplication.getInstance();
        prefs(context).edit().putBoolean(surveyKey(KEY_SURVEY_QUESTION_ANSWERED, context, questionId, itemId), true)
                .commit();
    }

    public static boolean isSurveyQuestionAnswered(String questionId, String itemId) {
        Context context = WelreTorApplication.getInstance();
        return prefs(context).getBoolean(surveyKey(KEY_SURVEY_QUESTION_ANSWERED, context, questionId, itemId), false);
    }

    // ------------------------------------------------------------------------------------------------------------

    private static String surveyKey(String format, Context context, String id, String itemId) {
        // A null user id formats as "null". Answers given while no user is stored share that key.
        return String.format(Locale.US, format, getUserId(context), id, itemId != null ? itemId : "");
    }

    private static String configDownloadedAtKey(Admin event) {
        return String.format(KEY_CONFIG_DOWNLOADED_AT, event != null ? event.getId() : "");
    }

    private static SharedPreferences prefs(Context context) {
        // The application context, so any context reaches the same file.
        return context.getApplicationContext().getSharedPreferences(STATE_PREFS, Context.MODE_PRIVATE);
    }

    private static SharedPreferences apiSyncPrefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(API_SYNC_PREFS, Context.MODE_PRIVATE);
    }

    private static void writeJson(Context context, String key, Object value) {
        SharedPreferences.Editor editor = prefs(context).edit();
        if (value == null) {
            // Null removes the key, so readJson answers null rather than parsing "null".
            editor.remove(key);
        } else {
            editor.putString(key, GSON.toJson(value));
        }
        editor.commit();
    }

    private static <T> T readJson(Context context, String key, Type type) {
        String json = prefs(context).getString(key, null);
        if (json == null) {
            return null;
        }
        try {
            return GSON.fromJson(json, type);
        } catch (RuntimeException e) {
            DDLog.e(TAG, "Stored " + key + " is unreadable; forgetting it", e);
            // The unreadable entry is dropped so it isn't logged again. Callers see null as if
            // nothing were stored.
            prefs(context).edit().remove(key).commit();
            return null;
        }
    }

    /**
     * Writes dates the same way as EventConfigManager's adapter does.
     */
    private static class EpochDateAdapter implements JsonSerializer<Date>, JsonDeserializer<Date> {
        @Override
        public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
            return new JsonPrimitive(src.getTime());
        }

        @Override
        public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            return new Date(json.getAsLong());
        }
    }
}
