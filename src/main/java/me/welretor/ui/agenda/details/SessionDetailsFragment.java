/*
 * Builds the session details screen: a colored header with a countdown and an attendee strip above
 * a ViewPager of About, Activity and, when the item has polls, Polls tabs. onActivityCreated
 * starts an AgendaLoader for the item id taken from the arguments. When the result arrives, a
 * posted Runnable builds the pager adapter with a new About fragment, the Activity fragment
 * created in onCreateView, and a polls fragment. The Activity fragment reports showups back
 * through onShowupsLoaded, which fills or hides the attendee strip. As the pager's scroll
 * listener, this fragment moves the sticky tab indicator and keeps the pages that are not shown
 * aligned with it.
 */
package me.welretor.ui.agenda.details;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import me.welretor.R;
import me.welretor.api.model.v2.dto.AgendaDTO;
import me.welretor.db.tables.ItemTable;
import me.welretor.model.Showup;
import me.welretor.ui.BaseFragment;
import me.welretor.ui.PagerSlidingTabStrip;
import me.welretor.ui.agenda.details.view.HorizontalPersonListView;
import me.welretor.ui.agenda.details.view.SessionLayoutUtils;
import me.welretor.ui.util.UIUtils;
import me.welretor.ui.views.parallexedtabs.StickyFragmentHelper;
import me.welretor.ui.views.parallexedtabs.StickyScrollListener;
import me.welretor.ui.views.parallexedtabs.StickyTabsIndicator;

public class SessionDetailsFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<AgendaDTO>, SessionActivityFragment.OnActivityDataLoadedListener, StickyScrollListener {
    private static final int SESSION_DETAILS_LOADER_ID = 101;

    private SessionDetailsViewPagerAdapter mSpeakerPagerAdapter;
    private SessionActivityFragment mSessionActivityFragment;

    private HorizontalPersonListView mHorizontalPersonListView;

    private StickyTabsIndicator mStickyTabsIndicator;
    private PagerSlidingTabStrip mSessionTabIndicator;
    private ViewPager mViewPager;

    private TextView mCountdownTimerText;
    private TextView mAttendingText;

    private Context mContext;
    private String mItemId;
    /**
     * Bound to the looper of the thread that constructs the fragment, and used to post the pager
     * setup out of onLoadFinished.
     */
    private Handler mHandler = new Handler();

    public static SessionDetailsFragment createInstance(String sessionId, String activitId) {
        SessionDetailsFragment sessionDetailFragment = new SessionDetailsFragment();
        Bundle bundle = new Bundle();
        // The sessionId goes under "ARGS", which onCreate reads as the item id for both the
        // details loader and the Activity tab.
        bundle.putString("ARGS", sessionId);
        bundle.putString("activity_id", activitId);
        sessionDetailFragment.setArguments(bundle);
        return sessionDetailFragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mItemId = getArguments().getString("ARGS");
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View v = inflater.inflate(R.layout.session_fragment_view, container, false);

        int primaryColor = UIUtils.getPrimaryColor(mContext);
        mSessionTabIndicator = (PagerSlidingTabStrip) v.findViewById(R.id.session_pager_indicator);
        mSessionTabIndicator.setThemeColor(primaryColor);
        mSessionTabIndicator.setTextColor(primaryColor);
        mSessionTabIndicator.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
        mSessionTabIndicator.setTextSize(UIUtils.convertDPtoPX(16, mContext));

        mViewPager = (ViewPager) v.findViewById(R.id.session_view_pager);
        mStickyTabsIndicator = (StickyTabsIndicator) v.findViewById(R.id.dockable_indicator);
        mHorizontalPersonListView = (HorizontalPersonListView) v.findViewById(R.id.session_detail_showup_horizontalPersonView);
        View headerView = v.findViewById(R.id.eventual_header_view);
        headerView.setBackgroundColor(primaryColor);
        mCountdownTimerText = (TextView) v.findViewById(R.id.session_activity_time);
        mAttendingText = (TextView) v.findViewById(R.id.session_attending);

        // Created here, with this fragment as its listener, so that it exists before the adapter
        // that shows it is built.
        mSessionActivityFragment = SessionActivityFragment.newInstance(mItemId);
        mSessionActivityFragment.setActivityDataLoadedListner(this);
        setFlockActionBarTitle("");

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // restartLoader discards any earlier result, so each activity creation queries the item
        // again.
        getLoaderManager().restartLoader(SESSION_DETAILS_LOADER_ID, null, this);
    }

    @Override
    public void onScrollChanged(float offsetY) {
        // The indicator moves first; then every page except the current one scrolls to the
        // indicator's position, so switching tabs shows the header at the same height.
        mStickyTabsIndicator.moveToYCoordinate(offsetY);
        if (mSpeakerPagerAdapter != null && mViewPager != null) {
            int count = mSpeakerPagerAdapter.getCount();
            for (int i = 0; i < count; i++) {
                if (i != mViewPager.getCurrentItem()) {
                    Fragment frag = mSpeakerPagerAdapter.getPagerFragment(i);
                    if (frag instanceof StickyFragmentHelper) {
                        ((StickyFragmentHelper) frag).syncScroll(mStickyTabsIndicator.getCurrentIndicatorScroll());
                    }
                }
            }
        }
    }

    @Override
    public int getCurrentPageIndex() {
        return mViewPager == null ? 0 : mViewPager.getCurrentItem();
    }

    @Override
    public Loader<AgendaDTO> onCreateLoader(int id, Bundle args) {
        Uri agendaDetailsUri = ItemTable.buildItemUri(mItemId);
        return new AgendaLoader(mContext, agendaDetailsUri);
    }

    @Override
    public void onLoadFinished(Loader<AgendaDTO> loader, final AgendaDTO data) {
        // A null result or status 3 leaves the screen untouched, status 2 shows an error toast,
        // and any other status builds the pager.
        if (data == null || data.getQueryStatus() == 3) {
            return;
        }
        if (data.getQueryStatus() == 2) {
            Toast.makeText(mContext, "Unable to retrieve data for this item", Toast.LENGTH_SHORT).show();
        } else {
            // Fragment transactions are not allowed directly inside onLoadFinished, so the setup
            // is posted; the activity check skips it if the screen is already finishing when it
            // runs.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        SessionAboutFragment sessionAboutFragment = SessionAboutFragment.createInstance(data);
                        // A new adapter is built on every delivery, so a reload replaces all
                        // pages, and data.hasPolls decides whether the third tab exists.
                        mSpeakerPagerAdapter = new SessionDetailsViewPagerAdapter(getChildFragmentManager(), SessionDetailsFragment.this, sessionAboutFragment, mSessionActivityFragment, SessionPollListFragment.createInstance(mItemId), data.hasPolls());
                        mViewPager.setAdapter(mSpeakerPagerAdapter);
                        mSessionTabIndicator.setViewPager(mViewPager);

                        SessionLayoutUtils.setTimingCounterForActivityTab(mCountdownTimerText, data, getActivity());
                    }
                }
            });
        }

    }

    @Override
    public void onLoaderReset(Loader<AgendaDTO> loader) {
    }

    @Override
    public void onShowupsLoaded(List<Showup> showupList) {
        // Does nothing once the fragment is detached; an empty list hides both the attendee label
        // and the strip.
        if (isAdded()) {
            if (mHorizontalPersonListView != null && !showupList.isEmpty()) {
                mHorizontalPersonListView.setVisibility(View.VISIBLE);
                mAttendingText.setVisibility(View.VISIBLE);
                mHorizontalPersonListView.bindData(showupList, getViewTrackerConstant());
            } else {
                mHorizontalPersonListView.setVisibility(View.GONE);
                mAttendingText.setVisibility(View.GONE);
            }
        }
    }
}
