/*
 * Turns a JSON value into an ActivityGroupType without ever rejecting it. Numbers map by ordinal,
 * text maps by constant name, and anything unrecognised becomes NONE.
 */
package me.welretor.model.activityfeed;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Type;
import java.util.Locale;

/**
 * Reads a feed group's grouping as the server sends it: its name ("None", "Source", "Target", any case)
 * or its number. Anything else is not grouped.
 */
public class ActivityGroupTypeDeserializer implements JsonDeserializer<ActivityGroupType> {

    @Override
    public ActivityGroupType deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        // Objects, arrays and JSON null all give NONE instead of throwing.
        if (json == null || json.isJsonNull() || !json.isJsonPrimitive()) {
            return ActivityGroupType.NONE;
        }
        JsonPrimitive primitive = json.getAsJsonPrimitive();
        String value = primitive.getAsString().trim();
        // Digit-only text such as "2" is handled like the number 2 and maps by ordinal (2 gives
        // TARGET), while an out-of-range value such as 7 gives NONE.
        if (primitive.isNumber() || value.matches("\\d+")) {
            int ordinal = Integer.parseInt(value);
            return ordinal >= 0 && ordinal < ActivityGroupType.values().length
                    ? ActivityGroupType.values()[ordinal] : ActivityGroupType.NONE;
        }
        // Underscores are dropped and case is folded with Locale.US, so "source", "Source" and
        // "SOURCE" all match SOURCE.
        String name = value.replace("_", "").toUpperCase(Locale.US);
        for (ActivityGroupType type : ActivityGroupType.values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        return ActivityGroupType.NONE;
    }
}
