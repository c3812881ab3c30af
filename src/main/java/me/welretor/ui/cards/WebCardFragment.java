/*
 * Loads one cached item row through a CursorLoader and fills a CollapsableAboutWebCardView with
 * it. The item id comes from the "ARGS" argument of createInstance. onCreateView builds the card
 * hidden, and onActivityCreated starts the loader when the id is not blank. onLoadFinished writes
 * the title, subtitle and HTML description, and only then makes the card visible, so with a blank
 * id or an empty cursor the card stays hidden.
 */
package me.welretor.ui.cards;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Date;

import me.welretor.db.tables.ItemTable;
import me.welretor.model.Admin;
import me.welretor.ui.ItemDetailsWebViewClient;
import me.welretor.ui.itemlists.UtilCursor;
import me.welretor.util.CloudConfigFileManager;
import me.welretor.util.DateUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * An item's "about" card as a fragment (used on the map's booth screen): name, time or summary and location,
 * and the HTML description, read from the cached item.
 */
public class WebCardFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Id of this fragment's loader within its LoaderManager.
     */
    private static final int ITEM_LOADER_ID = 160;

    private String mItemId;
    private CollapsableAboutWebCardView mCardView;

    public static WebCardFragment createInstance(String itemId) {
        WebCardFragment fragment = new WebCardFragment();
        Bundle bundle = new Bundle();
        bundle.putString("ARGS", itemId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires the arguments that createInstance sets.
        mItemId = getArguments().getString("ARGS");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mCardView = new CollapsableAboutWebCardView(getActivity());
        mCardView.setWebviewClient(new ItemDetailsWebViewClient(getActivity()));
        // Hidden until a row has loaded, so an unknown item leaves no empty card on screen.
        mCardView.setVisibility(View.GONE);
        return mCardView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (StringUtils.isNotBlank(mItemId)) {
            // restartLoader discards any earlier loader with this id and queries the row again.
            getLoaderManager().restartLoader(ITEM_LOADER_ID, null, this);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(getActivity(), ItemTable.buildItemUri(mItemId), UtilCursor.IItemsQuery.PROJECTION, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Skips a detached fragment and an empty result; the card then stays hidden.
        if (!isAdded() || cursor == null || !cursor.moveToFirst()) {
            return;
        }
        mCardView.setTitle(cursor.getString(UtilCursor.IItemsQuery.NAME));
        String subTitle = null;
        // Timings win over the summary. An item with start and end dates shows their period in the
        // event's time zone, which is null when there is no event config. Otherwise the item shows
        // its summary, if it has one.
        if (UtilCursor.hasTimigs(cursor)) {
            Admin admin = CloudConfigFileManager.getEventConfig(getActivity());
            subTitle = DateUtils.getPeriod(new Date(cursor.getLong(UtilCursor.IItemsQuery.START_DATE)),
                    new Date(cursor.getLong(UtilCursor.IItemsQuery.END_DATE)), admin != null ? admin.getTimeZone() : null);
        } else if (UtilCursor.hasSummary(cursor)) {
            subTitle = cursor.getString(UtilCursor.IItemsQuery.SUMMARY);
        }
        String location = cursor.getString(UtilCursor.IItemsQuery.LOCATION);
        if (StringUtils.isNotBlank(location)) {
            // The location goes on its own line after the time or summary, or stands alone; e.g.
            // summary "Demo" and location "Hall B" give "Demo\nHall B".
            subTitle = StringUtils.isBlank(subTitle) ? location : subTitle + "\n" + location;
        }
        mCardView.setSubTitle(subTitle);
        mCardView.setWebViewData(cursor.getString(UtilCursor.IItemsQuery.DESCRIPTION));
        mCardView.setVisibility(View.VISIBLE);
    }

    /**
     * The card already holds strings read from the cursor, so no cursor reference needs clearing.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }
}
