package me.welretor.model;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Type;
import java.util.Locale;

/**
 * Reads a list's sort order as the server sends it: its name ("Alphabetical", "Chronological",
 * "DisplayOrder", any case, with or without blanks/underscores) or its number. Anything else is UNKNOWN,
 * which the lists sort alphabetically.
 */
public class ListSortOrderDeserializer implements JsonDeserializer<ListSortOrder> {

    @Override
    public ListSortOrder deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        if (json == null || json.isJsonNull() || !json.isJsonPrimitive()) {
            return ListSortOrder.UNKNOWN;
        }
        JsonPrimitive primitive = json.getAsJsonPrimitive();
        String name = primitive.getAsString().trim();
        // A numeric string such as "2" is read as an ordinal too, so "2" gives DISPLAYORDER.
        if (primitive.isNumber() || name.matches("\\d+")) {
            int ordinal = Integer.parseInt(name);
            // Out-of-range numbers give UNKNOWN rather than failing.
            if (ordinal >= 0 && ordinal < ListSortOrder.values().length) {
                return ListSortOrder.values()[ordinal];
            }
            return ListSortOrder.UNKNOWN;
        }
        // Blanks and underscores are removed before matching, so "Display Order" and
        // "display_order" both give DISPLAYORDER. Locale.US keeps upper-casing independent of the
        // device language.
        name = name.replace(" ", "").replace("_", "").toUpperCase(Locale.US);
        for (ListSortOrder order : ListSortOrder.values()) {
            if (order.name().equals(name)) {
                return order;
            }
        }
        return ListSortOrder.UNKNOWN;
    }
}
