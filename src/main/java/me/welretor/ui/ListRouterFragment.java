/*
 * Placeholder fragment that looks up a list's type in ListTable by list id and then replaces
 * itself in R.id.root_container with the matching screen: exhibitor tabs, agenda, speaker list or
 * generic item list. onResume restarts the type loader. onLoadFinished reads the type ordinal,
 * falls back to REGULAR when there is no cursor, no row or a read error, and posts it to a
 * main-looper Handler that performs the replacement. Speaker and default screens receive this
 * fragment's own arguments; exhibitor and agenda screens get mListId and mTitle, where a missing
 * title may have been filled from the list's stored name.
 */
package me.welretor.ui;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.widget.Toast;

import me.welretor.R;
import me.welretor.db.tables.ListTable;
import me.welretor.model.ListType;
import me.welretor.ui.agenda.AgendaViewFragment;
import me.welretor.ui.exhibitor.ExhibitorTabPagerFragment;
import me.welretor.ui.itemlists.BaseItemsListFragment;
import me.welretor.ui.speaker.SpeakerListFragment;
import me.welretor.util.DDLog;

import org.apache.commons.lang3.StringUtils;

/**
 * This is a fragment which differentiates between the list types
 * and then re-routes to correct view for the given list type.
 */
public class ListRouterFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Serves both as the loader id and as the Message.what value the handler accepts.
     */
    private static final int LIST_TYPE_LOADER_ID = 138;
    private String mListId;
    private String mTitle;
    private Context mContext;

    /**
     *
     * The handler is to handle the messages from the loaders so that
     * the transaction runs on the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == LIST_TYPE_LOADER_ID) {
                Fragment fragment = null;
                // Extract the message
                int name = msg.arg1;
                // Get the data
                ListType type = null;
                try {
                    // An ordinal outside the enum's range, including a negative one, throws
                    // ArrayIndexOutOfBoundsException and falls back to REGULAR.
                    type = ListType.values()[name];
                } catch (Exception e) {
                    DDLog.e(DDLog.DEFAULT_TAG, e.getMessage(), e);
                    type = ListType.REGULAR;
                }

                switch (type) {
                    case EXHIBITORS:
                        fragment = ExhibitorTabPagerFragment.createInstance(mListId, mTitle);
                        break;
                    case AGENDA:
                        fragment = AgendaViewFragment.createInstance(mListId, mTitle);
                        break;
                    case SPEAKERS:
                        fragment = new SpeakerListFragment();
                        fragment.setArguments(getArguments());
                        break;
                    default:
                        fragment = new BaseItemsListFragment();
                        fragment.setArguments(getArguments());
                        break;
                } //eof switch
                if(fragment != null) {
                    // Replacing removes this router from the container, using fade animations for
                    // enter, exit and back-stack pop in both directions.
                    getFragmentManager().beginTransaction().setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out).replace(R.id.root_container, fragment).commit();
                }
            }
        }
    };

    /**
     * @param listId    this is the id of the list to
     *                  check the type of and route to then
     *                  either regular or appropriate activity.
     * @param title
     * @return
     */
    public static ListRouterFragment createInstance(String listId, String title) {
        // The "ARGS" and "TITLE" keys are read back in onCreate and forwarded unchanged to speaker
        // and generic list screens.
        ListRouterFragment fragment = new ListRouterFragment();
        Bundle args = new Bundle();
        args.putString("ARGS", listId);
        args.putString("TITLE", title);
        fragment.setArguments(args);
        return fragment;
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onAttach(android.app.Activity)
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Stored here so it is ready for the toast in onCreate and for the CursorLoader.
        mContext = activity;
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mListId = getArguments().getString("ARGS");
        // A missing or empty list id shows an error and finishes the host activity, but the rest
        // of onCreate still runs.
        if (StringUtils.isEmpty(mListId)) {
            Toast.makeText(mContext, getString(R.string.error_bad_screen_configuration_), Toast.LENGTH_SHORT).show();
            this.getActivity().finish();
        }
        mTitle = getArguments().getString("TITLE");
    }


    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onResume()
     */
    @Override
    public void onResume() {
        super.onResume();
        // Restarting rather than initializing re-runs the query on every resume, so each resume
        // posts a fresh routing message.
        getLoaderManager().restartLoader(LIST_TYPE_LOADER_ID, null, this);
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.LoaderManager.LoaderCallbacks#onCreateLoader(int, android.os.Bundle)
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The URI selects the row for mListId; only the type ordinal and the list name are
        // projected.
        return new CursorLoader(mContext, ListTable.buildGetListTypeByListIdUri(mListId), new String[]{"type", "name"}, null, null, null);
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.LoaderManager.LoaderCallbacks#onLoadFinished(android.support.v4.content.Loader, java.lang.Object)
     */
    @Override
    public void onLoadFinished(Loader<Cursor> arg0, Cursor data) {
        // REGULAR is the default so a missing list still routes to the generic item list.
        int name = ListType.REGULAR.ordinal();
        if (data != null) {
            if (data.moveToFirst()) {
                try {
                    name = data.getInt(data.getColumnIndex("type"));
                    // A stored name is used only when no title was passed in.
                    if (StringUtils.isEmpty(mTitle)) {
                        mTitle = data.getString(data.getColumnIndex("name"));
                    }
                } catch (Exception e) {
                    DDLog.e(DDLog.DEFAULT_TAG, e.getMessage(), e);
                    name = ListType.REGULAR.ordinal();
                }
            }
        }
        //Pass the data to the handler for inflating the correct view.
        Message msg = new Message();
        msg.what = LIST_TYPE_LOADER_ID;
        msg.arg1 = name;
        handler.sendMessage(msg);
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.LoaderManager.LoaderCallbacks#onLoaderReset(android.support.v4.content.Loader)
     */
    @Override
    public void onLoaderReset(Loader<Cursor> arg0) {
        // ignore reset
    }
}
