/*
 * Serves as the common base for synced models, holding the id, class tag, update time, disabled
 * flag and an in-memory sync state. The sync state is read from and written to ApiSyncStateManager
 * using the caller's action type and this id. getAndStoreMaxDate sorts a list with
 * TimingsComparator so the latest update time ends up last, then records that time through
 * StateManager. Subclasses override getContentProviderOperation to describe their own database
 * writes; the base version contributes nothing.
 */
package me.welretor.model;

import android.content.ContentProviderOperation;
import android.content.Context;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import me.welretor.WelreTorApplication;
import me.welretor.StateManager;
import me.welretor.events.ApiSyncStatus;
import me.welretor.image.Utils;
import me.welretor.job.ApiSyncStateManager;

public class BaseModel implements BatchValueCreater, Serializable {

    private static final long serialVersionUID = -7233851582999236569L;

    /**
     * Static Gson parser for inheriting classes so they do not have to create their own
     */
    protected static Gson sGson = Utils.createGsonParser();


    /**
     * Set through setDisabled; subclasses test it to choose between a delete and an insert when
     * building their batch.
     */
    private boolean isDisabled;

    /**
     * Unique ID
     */
    protected String id;

    /**
     * Class type
     */
    protected String _class;

    /**
     * Local sync state
     */
    protected ApiSyncStatus syncState = ApiSyncStatus.SYNC_COMPLETE;

    /**
     * Object last update time
     */
    protected Date updated;

    public BaseModel() {
        isDisabled = false;
    }

    /**
     * Sorts the caller's list in place, which reorders it for the caller as well. An empty or null
     * list leaves the stored sync time untouched.
     */
    public static void getAndStoreMaxDate(final List<? extends BaseModel> commons,
                                          String syncTypeString) {

        if (commons != null && !commons.isEmpty()) {
            Collections.sort(commons, new TimingsComparator());

            Date maxUpdatedDate = new Date(0);

            // After the ascending sort the newest update time is at the end of the list.
            maxUpdatedDate = commons.get(commons.size() - 1).getUpdated();

            StateManager.setAPISyncTime(WelreTorApplication.getInstance()
                    .getApplicationContext(), syncTypeString, maxUpdatedDate);
        }


    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String get_class() {
        return _class;
    }

    public void set_class(String _class) {
        this._class = _class;
    }

    public Date getUpdated() {
        return updated;
    }

    public void setUpdated(Date updated) {
        this.updated = updated;
    }

    public ApiSyncStatus getSyncState(final Context context, final UserAction type) {
        // Reads the state stored for this id under the given action type and caches it in the
        // field before returning it.
        syncState = ApiSyncStateManager.getItemSyncState(context, type, id);
        return syncState;
    }

    public void updateSyncState(final Context context, final ApiSyncStatus syncState,
                                final UserAction type) {
        // Updates the cached field and then persists the same value, so the field and the stored
        // state match.
        this.syncState = syncState;
        ApiSyncStateManager.updateItemSyncState(context, type, id, syncState);
    }

    public boolean isDisabled() {
        return isDisabled;
    }

    public void setDisabled(boolean isDisabled) {
        this.isDisabled = isDisabled;
    }

    @Override
    public int hashCode() {

        // Uses only the class tag and the update time. When both are null the result is (31 + 0) *
        // 31 + 0 = 961.
        return (31 + (_class == null ? 0 : _class.hashCode())) * 31 + (updated != null ? updated.hashCode() : 0);
    }

    @Override
    public ArrayList<ContentProviderOperation> getContentProviderOperation(Object... objects) {
        // Returns an empty batch, so a model that does not override this produces no database
        // writes.
        return new ArrayList<ContentProviderOperation>(0);
    }

    /**
     * Orders models by ascending update time, placing null models and models without an update
     * time after the others.
     */
    public static class TimingsComparator implements Comparator<BaseModel> {

        public TimingsComparator() {

        }

        @Override
        public int compare(final BaseModel object1, final BaseModel object2) {
            // Stays at Integer.MAX_VALUE when object1 is null or has no update time, which ranks
            // object1 after object2.
            int returnCode = Integer.MAX_VALUE;

            if (object1 == null && object2 == null) {
                returnCode = 0;
            } else if (object1 == null) {
                // null items sort last
            } else if (object2 == null) {
                // A large negative value ranks a non-null object1 before a null object2.
                returnCode = Integer.MIN_VALUE + 1;
            } else if (object1.getUpdated() == null) {
                // items without an update time sort last
            } else if (object2.getUpdated() == null) {
                returnCode = Integer.MIN_VALUE + 1;
            } else {
                final Date itemTiming1 = object1.getUpdated();
                final Date itemTiming2 = object2.getUpdated();

                // Both times are present, so Date ordering decides, and earlier times come first.
                returnCode = itemTiming1.compareTo(itemTiming2);
            }

            return returnCode;
        }
    }
}
