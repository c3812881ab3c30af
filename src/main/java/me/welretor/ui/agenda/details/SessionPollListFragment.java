/*
 * Shows the polls tied to one session item inside a tabbed detail screen whose header sticks while
 * the list scrolls. The item id travels through the fragment arguments into the poll query built
 * in onCreate and into the server sync request. A padded header row is added to the list, and
 * scroll positions flow two ways: onScroll reports the first row's offset to the sticky listener,
 * and syncScroll moves the list to an offset pushed in from outside.
 */
package me.welretor.ui.agenda.details;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import me.welretor.R;
import me.welretor.activity.BaseFragmentActivity;
import me.welretor.api.ServerApi;
import me.welretor.ui.agenda.details.view.SessionLayoutUtils;
import me.welretor.ui.poll.PollListFragment;
import me.welretor.ui.poll.PollViewModelLoader;
import me.welretor.ui.views.parallexedtabs.ObservableScrollView;
import me.welretor.ui.views.parallexedtabs.StickyFragmentHelper;
import me.welretor.ui.views.parallexedtabs.StickyScrollListener;

/**
 *  This PollListFragment lists the polls associated with the selected session
 */
public class SessionPollListFragment extends PollListFragment implements StickyFragmentHelper
{
    private String mItemId;
    private StickyScrollListener mStickyScrollListener;

    /**
     * Stores the item id under the "ARGS" key, which onCreate reads back, so a fragment the system
     * recreates gets the same id.
     */
    public static SessionPollListFragment createInstance(String itemId)
    {
        SessionPollListFragment fragment = new SessionPollListFragment();
        Bundle args = new Bundle();
        args.putString("ARGS", itemId);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mItemId = getArguments().getString("ARGS");
        // Query type ITEM with this id selects the polls of this item; the middle argument is left
        // null.
        setPollQueryOptions(new PollViewModelLoader.PollQueryOptions(PollViewModelLoader.PollQueryType.ITEM,null,mItemId));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        ((ListView) getAbsListView()).addHeaderView(getHeaderView());
        // Runs after the header is added, so the header sits above the poll rows as list position
        // 0.
        super.onActivityCreated(savedInstanceState);
    }


    @Override
    public void setFragmentScrollListener(StickyScrollListener scrollListener)
    {
        mStickyScrollListener= scrollListener;
    }

    @Override
    public ObservableScrollView getScrollView()
    {
        return null;
    }

    @Override
    public void syncScroll(float y)
    {
        // Moves row 0, the header, so its top sits at the given pixel offset; the float is
        // truncated to int.
        SessionLayoutUtils.moveListViewToOffset((ListView) getAbsListView(), (int) y);
    }

    @Override
    public void trackStickyTabFragment(String tabName)
    {

    }

    @Override
    public void triggerDataSync()
    {
        // Results come back through the sync fragment's receiver, and the refresh indicator is
        // switched on.
        ServerApi.getPollsByItemId(mItemId,mSyncStatusUpdaterFragment.getReceiver());
        ((BaseFragmentActivity)getActivity()).updateRefreshStatus(true);
    }

    @Override
    public void onResume()
    {
        getAbsListView().setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
                // Reports only while the header row at position 0 is on screen, since the offset
                // is measured from child 0.
                if (mStickyScrollListener != null && getAbsListView().getChildCount() > 0 && getAbsListView().getFirstVisiblePosition() == 0)
                {
                    // The top of child 0 goes negative as the list scrolls up, so negating it
                    // gives the scrolled distance, e.g. a top of -40 reports 40.
                    int scrollY = -getAbsListView().getChildAt(0).getTop();
                    mStickyScrollListener.onScrollChanged(scrollY);
                }
            }
        });

        // The listener is set before super.onResume on each resume and replaces any earlier one.
        super.onResume();
    }

    private View getHeaderView()
    {
        return LayoutInflater.from(getActivity()).inflate(R.layout.session_padded_header, getAbsListView(), false);
    }
}
