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

import java.lang.reflect.Type;
import java.util.Date;

import me.welretor.image.Utils;
import me.welretor.model.Admin;
import me.welretor.util.DDLog;

/**
 * Holds the event (application) the user has chosen, with its configuration (micro apps, settings, colours) once
 * downloaded. It is kept in the app's private preferences so that it survives restarts.
 * <p>
 * {@link #getEventConfig()} never answers null: before an event is chosen it answers an empty {@link Admin}
 * whose id is blank.
 */
public class EventConfigManager {

    private static final String TAG = Utils.getLoggerTag(EventConfigManager.class);
    private static final String PREFERENCES_FILE = "event_config";
    private static final String KEY_EVENT_CONFIG = "current_event_config";

    private static EventConfigManager sInstance;

    private final SharedPreferences mPreferences;
    private final Gson mGson;
    private Admin mEventConfig;

    private EventConfigManager(Context context) {
        // The application context lets this singleton outlive any activity. Only the first
        // caller's context is ever used.
        mPreferences = context.getApplicationContext().getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        // Stored configurations are written with this adapter. Changing how dates are written
        // makes older stored JSON unreadable, and load() then drops it.
        mGson = new GsonBuilder().registerTypeAdapter(Date.class, new EpochDateAdapter()).create();
    }

    public static synchronized EventConfigManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new EventConfigManager(context);
        }
        return sInstance;
    }

    /**
     * @return the chosen event with its configuration, or an empty event (blank id) when none is chosen
     */
    public synchronized Admin getEventConfig() {
        if (mEventConfig == null) {
            mEventConfig = load();
        }
        // Nothing is cached while no event is stored, so each call reads the preferences again.
        // The blank Admin is new on each call, and changes to it are not kept.
        return mEventConfig != null ? mEventConfig : new Admin();
    }

    /**
     * Makes the given event (or the newly downloaded configuration of the current one) the current event.
     */
    public synchronized void setEventConfig(Admin eventConfig) {
        mEventConfig = eventConfig;
        if (eventConfig == null) {
            // commit() writes synchronously, so the change is on disk before the method returns.
            mPreferences.edit().remove(KEY_EVENT_CONFIG).commit();
        } else {
            mPreferences.edit().putString(KEY_EVENT_CONFIG, mGson.toJson(eventConfig, Admin.class)).commit();
        }
    }

    /**
     * Forgets the current event (on sign-out).
     */
    public synchronized void clearEventConfig() {
        setEventConfig(null);
    }

    private Admin load() {
        String json = mPreferences.getString(KEY_EVENT_CONFIG, null);
        if (json == null) {
            return null;
        }
        try {
            // Any Gson failure, including a non-numeric date, is a RuntimeException and lands in
            // the catch below.
            return mGson.fromJson(json, Admin.class);
        } catch (RuntimeException e) {
            DDLog.e(TAG, "Stored event configuration is unreadable; forgetting it", e);
            // The unreadable entry is removed so the next load doesn't fail the same way.
            // getEventConfig then answers a blank event.
            mPreferences.edit().remove(KEY_EVENT_CONFIG).commit();
            return null;
        }
    }

    /** Dates are kept as milliseconds so that they come back exactly. */
    private static class EpochDateAdapter implements JsonSerializer<Date>, JsonDeserializer<Date> {
        @Override
        public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
            return new JsonPrimitive(src.getTime());
        }

        @Override
        public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            // getAsLong throws on a non-numeric value; load() catches it.
            return new Date(json.getAsLong());
        }
    }
}
