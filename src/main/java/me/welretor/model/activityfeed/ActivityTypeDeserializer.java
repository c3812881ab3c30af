package me.welretor.model.activityfeed;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Type;
import java.util.Locale;

/**
 * Reads an activity's type as the server sends it: its name ("ItemCheckedIn", "ITEM_CHECKEDIN",
 * "PromotedPost" ...) or its number. A type the app does not know is UNKNOWN (and is not shown).
 */
public class ActivityTypeDeserializer implements JsonDeserializer<ActivityType> {

    @Override
    public ActivityType deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        if (json == null || json.isJsonNull() || !json.isJsonPrimitive()) {
            return ActivityType.UNKNOWN;
        }
        JsonPrimitive primitive = json.getAsJsonPrimitive();
        String value = primitive.getAsString().trim();
        // A number, or digits sent as a string, is the position in ActivityType, so reordering
        // ActivityType changes which type a server number means. Out of range reads as UNKNOWN.
        if (primitive.isNumber() || value.matches("\\d+")) {
            int ordinal = Integer.parseInt(value);
            return ordinal >= 0 && ordinal < ActivityType.values().length
                    ? ActivityType.values()[ordinal] : ActivityType.UNKNOWN;
        }
        // Both sides are normalized, so "ITEM_CHECKEDIN" and "ItemCheckedIn" both become
        // "itemcheckedin" and match the same constant.
        String name = normalize(value);
        for (ActivityType type : ActivityType.values()) {
            if (normalize(type.name()).equals(name)) {
                return type;
            }
        }
        return ActivityType.UNKNOWN;
    }

    private static String normalize(String name) {
        // Locale.US keeps the lower-casing the same whatever the device language is.
        return name.replace("_", "").toLowerCase(Locale.US);
    }
}
