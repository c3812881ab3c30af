/*
 * Shows the named files of one list and opens a tapped file's URL in the app's web screen.
 * onCreate reads the list id and title from the arguments, turned into an intent, and builds the
 * row adapter. onActivityCreated attaches the adapter and restarts a loader over the list's files
 * in display order, and the loader callbacks swap the cursor in and out of that adapter. Both the
 * tap metric and the view metric record the list id.
 */
package me.welretor.ui.itemlists;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;
import android.widget.Toast;

import me.welretor.R;
import me.welretor.analytics.MetricBuilder;
import me.welretor.db.tables.FileTable;
import me.welretor.ui.BaseListFragment;
import me.welretor.ui.BaseNavigationDrawerFragmentActivity;
import me.welretor.ui.phone.WebsiteFragmentActivity;
import me.welretor.views.CircularPersonView;

import org.apache.commons.lang3.StringUtils;

/**
 * The files (links) of a list: the TOPICINFO micro app and the topicinfo route. Arguments: "ARGS" the list id,
 * "TITLE" the screen title. A tap opens the file's URL.
 */
public class FileLinksListFragment extends BaseListFragment implements LoaderManager.LoaderCallbacks<Cursor>, UtilCursor.IFileQuery {

    /**
     * A fixed loader id; restarting it in onActivityCreated reruns the query every time the
     * activity is created.
     */
    private static final int FILE_LIST_LOADER_ID = 107;

    private CursorAdapter mAdapter;
    private String mListId;
    private String mTitle;

    public static FileLinksListFragment createInstance(String listId, String title) {
        FileLinksListFragment fragment = new FileLinksListFragment();
        Bundle args = new Bundle();
        args.putString("ARGS", listId);
        args.putString("TITLE", title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = BaseNavigationDrawerFragmentActivity.fragmentArgumentsToIntent(getArguments());
        mListId = intent.getStringExtra("ARGS");
        mTitle = intent.getStringExtra("TITLE");
        // A blank list id leaves the screen nothing to show, so an error toast appears and the
        // host activity is finished.
        if (StringUtils.isBlank(mListId)) {
            Toast.makeText(getActivity(), R.string.error_bad_screen_configuration_, Toast.LENGTH_SHORT).show();
            getActivity().finish();
        }
        // Starts without a cursor; rows appear only once onLoadFinished swaps one in.
        mAdapter = new CursorAdapter(getActivity(), null, 0) {
            @Override
            public View newView(Context context, Cursor cursor, ViewGroup parent) {
                return getActivity().getLayoutInflater().inflate(R.layout.generic_list_item, parent, false);
            }

            @Override
            public void bindView(View view, Context context, Cursor cursor) {
                ((TextView) view.findViewById(R.id.generic_list_item_text)).setText(cursor.getString(NAME));
                // Rows show only the file name; the description line of the generic layout is
                // hidden, and the icon is built from the name alone.
                view.findViewById(R.id.generic_list_item_description).setVisibility(View.GONE);
                ((CircularPersonView) view.findViewById(R.id.generic_list_item_icon)).setGenericData(null, cursor.getString(NAME));
            }
        };
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (StringUtils.isNotBlank(mTitle)) {
            setFlockActionBarTitle(mTitle);
        }
        setListAdapter(mAdapter);
        // restartLoader rather than initLoader, so an existing loader under this id is replaced
        // and queried again.
        getLoaderManager().restartLoader(FILE_LIST_LOADER_ID, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // NAME, URL, FILE_ID and PROJECTION come from the implemented IFileQuery, so the column
        // indexes used in the rows and taps match this projection.
        return new CursorLoader(getActivity(), FileTable.buildByListId(mListId), PROJECTION, null, null, FileTable.DISPLAY_ORDER_SORT);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        mAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mAdapter.swapCursor(null);
    }

    @Override
    public void onListItemClick(AbsListView l, View v, int position, long id) {
        // The adapter position is used as it is, with no header offset; getItem returns the cursor
        // moved to that row, or null when there is no cursor.
        Cursor cursor = (Cursor) mAdapter.getItem(position);
        if (cursor == null) {
            return;
        }
        String url = cursor.getString(URL);
        // A row without a URL only shows a toast; nothing is tracked or opened.
        if (StringUtils.isBlank(url)) {
            Toast.makeText(getActivity(), R.string.action_cannot_be_handled, Toast.LENGTH_SHORT).show();
            return;
        }
        // The metric is recorded before the web screen is started.
        MetricBuilder.create()
                .setMetricType("action")
                .setIdentifier("fileButton")
                .addMetadata("ListId", mListId)
                .addMetadata("FileId", cursor.getString(FILE_ID))
                .track();
        startActivity(WebsiteFragmentActivity.createIntent(getActivity(), url));
    }

    @Override
    public String getViewTrackerConstant() {
        return "files";
    }

    @Override
    protected void trackFragmentView() {
        MetricBuilder.create().setMetricType("view").setIdentifier(getViewTrackerConstant()).addMetadata("ListId", mListId).track();
    }
}
