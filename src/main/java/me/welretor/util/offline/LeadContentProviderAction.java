package me.welretor.util.offline;

import android.content.Context;

import me.welretor.WelreTorApplication;
import me.welretor.model.Lead;

/**
 * Stores a lead in the local database through the offline lead queue. An INSERT adds a newly scanned lead (and
 * starts the sync service); an UPDATE rewrites the stored lead and, when it should sync, starts the sync service so
 * the change reaches the server.
 */
public class LeadContentProviderAction {

    public enum LeadContentProviderActionOperations {
        INSERT,
        UPDATE
    }

    private final LeadContentProviderActionOperations mOperation;
    /**
     * Read only for UPDATE; an insert ignores it.
     */
    private boolean mShouldSync = true;

    /**
     * An action that inserts a new lead.
     */
    public LeadContentProviderAction(Context context) {
        this(context, LeadContentProviderActionOperations.INSERT);
    }

    /**
     * The context is not used; the operation is fixed for the action's lifetime.
     */
    public LeadContentProviderAction(Context context, LeadContentProviderActionOperations operation) {
        mOperation = operation;
    }

    /**
     * @param shouldSync whether an update starts the sync of the pending leads (true by default)
     */
    public void setShouldSync(boolean shouldSync) {
        mShouldSync = shouldSync;
    }

    public void execute(Lead lead) {
        LeadTaskQueueHelper queue = WelreTorApplication.getInstance().provideLeadTaskQueue();
        // The operation must not be null, because a switch on a null enum throws
        // NullPointerException.
        switch (mOperation) {
            case INSERT:
                queue.add(lead);
                break;
            case UPDATE:
                queue.update(lead, mShouldSync);
                break;
        }
    }
}
