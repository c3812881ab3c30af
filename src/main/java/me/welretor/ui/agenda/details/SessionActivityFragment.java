/*
 * Provides the Activity tab of the session pager: a parallaxed list fragment that, on top of its
 * base loading, queries the showups for the item and hands them to a listener. newInstance builds
 * the item URI once and stores it as a string under "ARGS", and onCreateLoader takes the last path
 * segment of that URI as the item id. Loading is chained: when the base loader with id 0 finishes,
 * the showup loader is restarted. Its rows are turned into Showup objects and delivered to the
 * listener.
 */
package me.welretor.ui.agenda.details;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import me.welretor.R;
import me.welretor.db.tables.ItemTable;
import me.welretor.db.tables.ShowupTable;
import me.welretor.model.Showup;
import me.welretor.ui.ParallaxedActivityFragment;
import me.welretor.ui.itemlists.UtilCursor;

import org.apache.commons.lang3.StringUtils;

public class SessionActivityFragment extends ParallaxedActivityFragment {
    /**
     * Kept apart from the base loader id 0 so that onLoadFinished can tell the two results apart.
     */
    private static final int SHOWUP_LOADER_ID = 602;

    private OnActivityDataLoadedListener mOnActivityDataLoadedListener;

    public static SessionActivityFragment newInstance(String mActivityUri) {
        SessionActivityFragment sessionActivityFragment = new SessionActivityFragment();
        Bundle bundle = new Bundle();
        bundle.putString("ARGS", ItemTable.buildItemUri(mActivityUri).toString());
        sessionActivityFragment.setArguments(bundle);
        return sessionActivityFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFlockActionBarTitle("");
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Only the showup id is handled here; any other id, or arguments without a usable item id,
        // falls through to the base class loader.
        if (id == SHOWUP_LOADER_ID && getArguments() != null && StringUtils.isNotBlank(getArguments().getString("ARGS"))) {
            Uri uri = Uri.parse(getArguments().getString("ARGS"));
            String itemId = uri.getLastPathSegment();
            if (StringUtils.isNotBlank(itemId)) {
                return new CursorLoader(getActivity(), ShowupTable.buildShowupsForItemUri(itemId), UtilCursor.IShowupQuery.PROJECTION, null, null, null);
            }
        }
        return super.onCreateLoader(id, args);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        super.onLoadFinished(loader, data);
        if (mOnActivityDataLoadedListener != null && loader.getId() == SHOWUP_LOADER_ID) {
            List<Showup> showups = new ArrayList<Showup>();
            // Rewinds first so that every row is read from the start whatever the cursor's current
            // position is; each row then becomes one Showup.
            data.moveToPosition(-1);
            while (data.moveToNext()) {
                Showup attendee = new Showup(data);
                showups.add(attendee);
            }
            mOnActivityDataLoadedListener.onShowupsLoaded(showups);
        } else if (loader.getId() == 0) {
            getLoaderManager().restartLoader(SHOWUP_LOADER_ID, null, this);
        }
    }

    @Override
    public View getHeaderView() {
        return LayoutInflater.from(getActivity()).inflate(R.layout.session_padded_header, getAbsListView(), false);
    }

    @Override
    public void trackStickyTabFragment(String position) {
        //do nothing
    }

    /**
     * The listener must be set before the showup load finishes, because showup results that arrive
     * with no listener are dropped.
     */
    protected void setActivityDataLoadedListner(OnActivityDataLoadedListener onActivityDataLoadedListener) {
        this.mOnActivityDataLoadedListener = onActivityDataLoadedListener;
    }

    public interface OnActivityDataLoadedListener {
        void onShowupsLoaded(List<Showup> attendees);
    }
}
