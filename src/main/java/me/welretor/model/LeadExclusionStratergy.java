package me.welretor.model;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Leaves out of a lead sent to the server what only the device uses: the temporary id and the sync
 * bookkeeping (synced, syncing, next try, retries, sync state).
 */
public class LeadExclusionStratergy implements ExclusionStrategy {

    /**
     * Fields are matched by name only, so a field with one of these names is skipped in any
     * serialized class.
     */
    private static final Set<String> LOCAL_FIELDS = new HashSet<>(Arrays.asList(
            "tempId", "synced", "syncing", "tryNextStamp", "numberOFRetries", "syncState"));

    @Override
    public boolean shouldSkipField(FieldAttributes f) {
        return LOCAL_FIELDS.contains(f.getName());
    }

    @Override
    public boolean shouldSkipClass(Class<?> clazz) {
        // No class is skipped as a whole.
        return false;
    }
}
