/*
 * Turns a JSON value into a ListType, falling back to REGULAR for null, non-primitive,
 * out-of-range or unknown input. Numbers and digit strings are ordinals; other strings match by
 * upper-cased name, after three aliases.
 */
package me.welretor.model;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Type;
import java.util.Locale;

/**
 * Reads a list's type as the server sends it: its name ("Agenda", "Speakers", "Exhibitors", "File",
 * "Regular", any case) or its number. Anything else is a regular list.
 */
public class ListTypeDeserializer implements JsonDeserializer<ListType> {

    @Override
    public ListType deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        if (json == null || json.isJsonNull() || !json.isJsonPrimitive()) {
            return ListType.REGULAR;
        }
        JsonPrimitive primitive = json.getAsJsonPrimitive();
        // A JSON number is an ordinal: 3 gives EXHIBITORS, 5 or -1 gives REGULAR.
        if (primitive.isNumber()) {
            int ordinal = primitive.getAsInt();
            if (ordinal >= 0 && ordinal < ListType.values().length) {
                return ListType.values()[ordinal];
            }
            return ListType.REGULAR;
        }
        // Locale.US keeps the upper-casing independent of the device language, so "file" always
        // becomes "FILE".
        String name = primitive.getAsString().trim().toUpperCase(Locale.US);
        // The pattern admits no minus sign, so only the upper bound needs checking: "2" gives
        // SPEAKERS.
        if (name.matches("\\d+")) {
            int ordinal = Integer.parseInt(name);
            return ordinal < ListType.values().length ? ListType.values()[ordinal] : ListType.REGULAR;
        }
        // Singular "speaker", "exhibitor" and plural "files" differ from the constant names and
        // are mapped before the exact-name loop.
        if (name.equals("SPEAKER")) {
            return ListType.SPEAKERS;
        }
        if (name.equals("EXHIBITOR")) {
            return ListType.EXHIBITORS;
        }
        if (name.equals("FILES")) {
            return ListType.FILE;
        }
        for (ListType type : ListType.values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        return ListType.REGULAR;
    }
}
