/*
 * Turns the status codes sent by EventDataNetworkRequestCallBack into UI updates on a
 * FragmentActivity: the network-error frame, the refresh indicator and the empty view of whichever
 * fragment is visible. It keeps two flags across calls, syncing and whether the current sync saw a
 * no-network error, so a later FINISHED can restore the error frame. Subclasses supply only
 * updateCustomEmptyView. The frame and refresh helpers act only when the activity is a
 * BaseNavigationDrawerFragmentActivity.
 */
package me.welretor.cache.service;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import java.util.Locale;

import me.welretor.R;
import me.welretor.action.ApiErrorHandler;
import me.welretor.api.services.ResponseException;
import me.welretor.ui.BaseNavigationDrawerFragmentActivity;
import me.welretor.ui.BaseTabsFragment;

public abstract class ReceiverImpl implements CResultReceiver.Receiver {
    private FragmentActivity activity;
    private boolean isNetworkErrorInSync;
    boolean syncing;
    public ReceiverImpl(FragmentActivity activity) {
        this.activity = activity;
        this.isNetworkErrorInSync = false;
        // Starts as syncing, matching the RUNNING status that the callback sends first.
        this.syncing = true;
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        if (activity != null) {
            Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.root_container);
            // For a tabbed root, the selected child tab is looked up by its generated tag, so the
            // empty-view update reaches the visible tab rather than the container.
            if (fragment instanceof BaseTabsFragment){
                int pos = ((BaseTabsFragment)fragment).getSelectedFragmentPosition();
                fragment = fragment.getChildFragmentManager().findFragmentByTag(BaseTabsFragment.makeFragmentName(pos));
            }
            // When no fragment is found, the result is dropped entirely and neither flag changes.
            if (fragment != null) {
                switch (resultCode) {
                    case EventDataNetworkRequestCallBack.STATUS_RUNNING:
                        isNetworkErrorInSync = false;
                        hideNetworkErrorFrame();
                        syncing = true;
                        break;
                    case EventDataNetworkRequestCallBack.STATUS_ERROR:
                        showNetworkErrorFrame();
                        syncing = false;
                        String error = resultData.getString(Intent.EXTRA_TEXT);
                        int errorCode = resultData.getInt(EventDataNetworkRequestCallBack.ERROR_CODE, 0);
                        // 1000 is the no-network code; it is only remembered here, not shown, so
                        // FINISHED can restore the error frame later.
                        if (errorCode == 1000) {
                            isNetworkErrorInSync = true;
                        } else if (error.toLowerCase(Locale.US).contains("peer") == false) {
                            Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
                        } else {
                            ApiErrorHandler handler = new ApiErrorHandler(activity);
                            handler.onError(new ResponseException(error, errorCode));
                        }
                        break;

                    case EventDataNetworkRequestCallBack.STATUS_FINISHED:
                        if (isNetworkErrorInSync) { // re-enable network failure view if have network error in sync
                            showNetworkErrorFrame();
                        } else {
                            hideNetworkErrorFrame();
                        }
                        syncing = false;
                        break;
                }
                // Runs after every result that reaches this point, including unrecognised codes,
                // which leave syncing unchanged.
                updateCustomEmptyView(fragment, syncing);
                updateRefreshIconStatus(syncing);
            }
        }
    }

    protected void updateRefreshIconStatus (boolean syncing) {
        if (activity instanceof BaseNavigationDrawerFragmentActivity) {
            ((BaseNavigationDrawerFragmentActivity) activity).updateRefreshStatus(syncing);
        }
    }

    protected void showNetworkErrorFrame() {
        if (activity instanceof BaseNavigationDrawerFragmentActivity) {
            ((BaseNavigationDrawerFragmentActivity) activity).showNetworkErrorFrame();
        }
    }

    protected void hideNetworkErrorFrame() {
        if (activity instanceof BaseNavigationDrawerFragmentActivity) {
            ((BaseNavigationDrawerFragmentActivity) activity).hideNetworkErrorFrame();
        }
    }

    /**
     * Updates the empty view of the visible fragment according to the sync status.
     * @param fragment The currently visible fragment on the root of the frame.
     * @param isWorking Flag for determining if the current worker status is working.
     */
    public abstract void updateCustomEmptyView(Fragment fragment, boolean isWorking);
}
