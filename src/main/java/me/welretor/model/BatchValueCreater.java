package me.welretor.model;

import android.content.ContentProviderOperation;

import java.util.ArrayList;

/**
 * A model that knows how to write itself into the content provider as a batch of operations
 * (inserts, or deletes when the server marked it disabled). The extra arguments are whatever the
 * model needs from its surroundings, e.g. the filter groups for a filter.
 */
public interface BatchValueCreater {

    /**
     * Booth and Item ignore the arguments, and each returns a single operation.
     */
    ArrayList<ContentProviderOperation> getContentProviderOperation(Object... objects);
}
