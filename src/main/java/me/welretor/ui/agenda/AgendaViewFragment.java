/*
 * Shows one list's agenda as a swipeable pager with one page per distinct calendar day, built from
 * item timestamps that a CursorLoader reads for the list id passed in the arguments. A second
 * loader reads the list's filter status, which decides whether the filter menu item appears and
 * whether the "filtering on" subtitle is shown. A ContentObserver, registered in onResume and
 * removed in onPause, restarts the day loader whenever the agenda content URI changes. When cloud
 * config enables it, a sliding-up panel loads a My Agenda list on its first expansion and hides
 * the toolbar and locks the drawer while it stays open.
 */
package me.welretor.ui.agenda;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import me.welretor.WelreTorApplication;
import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.analytics.MetricBuilder;
import me.welretor.cache.service.CResultReceiver;
import me.welretor.cache.service.ReceiverImpl;
import me.welretor.cloudconfig.CloudConfigSetting;
import me.welretor.db.tables.ItemTable;
import me.welretor.model.Admin;
import me.welretor.ui.BaseFragment;
import me.welretor.ui.BaseNavigationDrawerFragmentActivity;
import me.welretor.ui.DDParentContainer;
import me.welretor.ui.DDToolbar;
import me.welretor.ui.NoNetworkConnectionFragment;
import me.welretor.ui.util.UIUtils;
import me.welretor.util.CloudConfigFileManager;
import me.welretor.util.DDLog;
import me.welretor.util.DateUtils;
import me.welretor.util.LogUtils;
import me.welretor.views.MyAgendaSlidingUpPanelView;
import me.welretor.views.TitlePageIndicator;

import org.apache.commons.lang3.StringUtils;

/**
 * The same LoaderCallbacks serve both loaders, and each callback tells them apart by loader id.
 */
public class AgendaViewFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = LogUtils.getTag(AgendaViewFragment.class);
    private static final String AGENDA_SHOWCASE_VIEW = "agenda_showcase";
    private static final int DAYS_LOADER_ID = 123;
    private static final String HAS_FILTERS = "%d as hasFilters";
    private static final String IS_FILTERED = "%d as isFilters";
    /**
     * Derived from the day loader id (123 + 1 = 124) so both loaders can share this fragment's
     * LoaderManager without replacing each other.
     */
    private static final int AGENDA_FILTER_STATUS_LOADER_ID = DAYS_LOADER_ID + 1;
    protected String mListId;
    protected boolean mFiltersExist = false;
    BaseNavigationDrawerFragmentActivity navigationDrawerFragmentActivity;
    @InjectView(R.id.agenda_container)
    View mAgendaContainer;
    @InjectView(R.id.pager)
    ViewPager mViewPager;
    @InjectView(R.id.loading_agenda_empty)
    TextView mEmptyView;
    @InjectView(R.id.loading_agenda_progressBar)
    ProgressBar mLoadingIndicator;
    @InjectView(R.id.pager_indicator)
    TitlePageIndicator mPageIndicator;
    /**
     * Holds the day list currently bound to the pager; onLoadFinished compares each new result
     * against it, so a content change that adds no new day leaves the adapter and the current page
     * untouched.
     */
    private List<String> mDays = new ArrayList<String>();
    private CResultReceiver mReceiver;
    private ContentObserver mContentObserver;
    @InjectView(R.id.agenda_now_button)
    AgendaNowButton mNowButton;
    /**
     * Written by the result receiver and read in onPrepareOptionsMenu to swap the refresh item for
     * a progress view.
     */
    private boolean mSyncing = false;
    private NoNetworkConnectionFragment mNetworkErrorFragment;
    private boolean mShowcaseVisible = false;
    /**
     * Evaluated once, when the fragment object is constructed, through the application instance
     * instead of the activity.
     */
    private boolean isShowCaseAlreadyShown = StateManager.getIsShowCaseShown(WelreTorApplication.getInstance(), AGENDA_SHOWCASE_VIEW);
    /**
     * Stays null when no event config exists, and then day strings are formatted in the device's
     * default time zone.
     */
    private String mEventTimeZone;
    private boolean mIsCurrentlyFiltering = false;
    /**
     * Captured in onCreateView and applied as top padding in each onResume.
     */
    private int mToolBarHeight;

    @InjectView(R.id.sliding_layout)
    MyAgendaSlidingUpPanelView mSlidingUpPanelView;
    @InjectView(R.id.panel_header)
    View mDragPanel;
    @InjectView(R.id.my_agenda_textView)
    TextView myAgendaTextView;
    /**
     * Reset in onCreateView, so a recreated view loads the My Agenda fragment again on its next
     * expansion.
     */
    private boolean isMyAgendaInflated;

    /**
     * The "ARGS" and "TITLE" keys written here are read back in onCreate and onCreateView, and the
     * whole bundle is passed on to the day pages.
     */
    public static AgendaViewFragment createInstance(String _listId, String titleText) {
        AgendaViewFragment f = new AgendaViewFragment();
        Bundle args = new Bundle();
        args.putString("ARGS", _listId);
        args.putString("TITLE", titleText);
        f.setArguments(args);
        return f;
    }

    public void setFilterSubtitle() {
        if (mIsCurrentlyFiltering) {
            getFlockActionBar().setSubtitle(R.string.filtering_on);
        } else {
            getFlockActionBar().setSubtitle(null);
        }
    }

    @Override
    public void onCreate(Bundle _savedInstanceState) {
        super.onCreate(_savedInstanceState);
        setHasOptionsMenu(true);
        // The Handler is created on the thread running onCreate, so receiver callbacks are posted
        // back to that thread.
        mReceiver = new CResultReceiver(new Handler());
        mReceiver.setReceiver(new ReceiverImpl(this.getActivity()) {

            @Override
            public void updateCustomEmptyView(Fragment _frag, boolean _hasRanOnce) {
            }

            @Override
            protected void updateRefreshIconStatus(boolean _isRefresh) {
                // Stores the flag first, then invalidates the menu so onPrepareOptionsMenu shows
                // or clears the progress view; isAdded prevents a call on a null activity after
                // detach.
                mSyncing = _isRefresh;
                if (isAdded()) {
                    getActivity().supportInvalidateOptionsMenu();
                }
            }

            @Override
            protected void showNetworkErrorFrame() {
                // The error fragment is only created in onCreateView, so a callback that arrives
                // before then is ignored.
                if (mNetworkErrorFragment != null) {
                    mNetworkErrorFragment.showNoNetworkErrorFrame();
                }
            }

            @Override
            protected void hideNetworkErrorFrame() {
                if (mNetworkErrorFragment != null) {
                    mNetworkErrorFragment.hideNoNetworkErrorFrame();
                }
            }
        });

        mListId = getArguments().getString("ARGS");

        // Bound to the main looper so restartDayLoader always runs on the main thread; the
        // one-argument onChange forwards to the two-argument one, so both entry points restart the
        // loader.
        mContentObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {

            @Override
            public void onChange(boolean selfChange) {
                this.onChange(selfChange, null);
            }

            @Override
            public void onChange(boolean selfChange, Uri uri) {
                restartDayLoader();
            }

        };

        // A missing list id closes the screen, but the rest of onCreate still runs while the
        // activity finishes.
        if (mListId == null) {
            Toast.makeText(getActivity(), R.string.error_bad_screen_configuration_, Toast.LENGTH_SHORT).show();
            getActivity().finish();
        }

        Admin mAdminSettings = CloudConfigFileManager.getEventConfig(getActivity());

        if (mAdminSettings != null) {
            mEventTimeZone = mAdminSettings.getTimeZone();
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu _menu) {
        super.onPrepareOptionsMenu(_menu);
        // The refresh item may be absent from the menu, hence the null check.
        MenuItem menuItem = _menu.findItem(R.id.menu_refresh);
        if (menuItem != null) {
            if (mSyncing) {
                menuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            } else {
                menuItem.setActionView(null);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.agenda_fragment_pager, container, false);
        // Injection has to happen before any of the annotated views below are touched.
        ButterKnife.inject(this, rootView);

        isMyAgendaInflated = false;
        initializeMyAgendaSlidingPanel(rootView);

        mPageIndicator.setFooterIndicatorStyle(TitlePageIndicator.IndicatorStyle.TRIANGLE);
        mPageIndicator.setFooterColor(UIUtils.getPrimaryColor(getActivity()));
        mPageIndicator.setTextColor(UIUtils.getPrimaryColor(getActivity()));
        mPageIndicator.setSelectedColor(UIUtils.getPrimaryColor(getActivity()));

        // The spinner stays visible until the first day load completes, when onLoadFinished hides
        // it.
        mLoadingIndicator.setVisibility(View.VISIBLE);

        mNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads mDays at click time, so it always uses the list last bound to the pager.
                autoScrollToCurrentDay(mDays);
            }
        });

        String emptyViewText = getString(R.string.nothing_here_);
        String title = getArguments().getString("TITLE");
        // With a title the empty text becomes the "no" string, a space and the title; without one
        // the generic "nothing here" text remains.
        if (title != null) {
            setFlockActionBarTitle(title);
            emptyViewText = getString(R.string.no) + " " + title;
        }

        mEmptyView.setText(emptyViewText);
        mEmptyView.setVisibility(View.GONE);

        mNetworkErrorFragment = new NoNetworkConnectionFragment();
        // Uses the child fragment manager, so the error frame lives and dies with this fragment's
        // view.
        getChildFragmentManager().beginTransaction().replace(R.id.no_network_error_frame, mNetworkErrorFragment).commit();
        // Both views are looked up in the activity's layout, so the host activity has to contain a
        // parent container and a toolbar with these ids.
        mDDParentContainer = (DDParentContainer) getActivity().findViewById(R.id.parent_container);
        DDToolbar toolbar = (DDToolbar) getActivity().findViewById(R.id.toolbar);
        mToolBarHeight = toolbar.getToolbarHeight();

        return rootView;
    }

    DDParentContainer mDDParentContainer;

    @Override
    public void onResume() {
        super.onResume();
        // Both loaders restart on every resume, so data edited elsewhere, such as filter choices,
        // shows up when the user returns.
        restartDayLoader();
        getLoaderManager().restartLoader(AGENDA_FILTER_STATUS_LOADER_ID, null, this);
        if (StringUtils.isNotEmpty(mListId)) {
            // With notifyForDescendants false, only changes reported on exactly this agenda URI
            // trigger a reload.
            getActivity().getContentResolver().registerContentObserver(
                    ItemTable.buildAgendaUri(mListId, null, null), false, mContentObserver);
        }
        // This padding swap is undone in onStop, which restores the content frame padding and
        // removes the side navigation padding.
        mDDParentContainer.removeContentFramePadding();
        mDDParentContainer.setSideNavigationContainerPadding();
        mAgendaContainer.setPadding(0, mToolBarHeight, 0, 0);
    }

    @Override
    public String getViewTrackerConstant() {
        return "list";
    }

    @Override
    protected void trackFragmentView() {
        // Metrics are sent only when a list id is present.
        if (!StringUtils.isEmpty(mListId)) {
            Map<String, String> metadata = new HashMap<String, String>();
            MetricBuilder.create().setMetricType("view").setIdentifier("list").addMetadata("ListId", mListId).track();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so no reloads are triggered while the fragment
        // is paused.
        getActivity().getContentResolver().unregisterContentObserver(mContentObserver);
    }

    @SuppressLint("NewApi")
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (cursor != null) {
            if (loader.getId() == DAYS_LOADER_ID) {
                List<Long> daysEpoch = new ArrayList<Long>();
                final List<String> days;
                // Rewinds before iterating because a loader can hand back a cursor that was
                // already read through.
                cursor.moveToPosition(-1);
                while (cursor.moveToNext()) {
                    // Column 0 of the "Days" projection is taken as epoch milliseconds and passed
                    // to Date.
                    daysEpoch.add(cursor.getLong(0));
                }

                days = getDaysListFromDates(daysEpoch);
                mLoadingIndicator.setVisibility(View.GONE);
                mEmptyView.setVisibility(View.GONE);
                // List.equals compares element by element, so the pager is rebuilt only when the
                // ordered day strings differ from the bound ones.
                if (!days.equals(mDays)) {
                    mViewPager.setVisibility(View.VISIBLE);
                    mPageIndicator.setVisibility(View.VISIBLE);
                    mViewPager.setAdapter(new AgendaViewPagerAdapter(getChildFragmentManager(), days));
                    mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                        @Override
                        public void onPageScrollStateChanged(int arg0) {
                        }

                        @Override
                        public void onPageScrolled(int arg0, float arg1, int arg2) {
                        }

                        @Override
                        public void onPageSelected(int arg0) {
                            // Uses the days list captured for this adapter, not mDays, so the Now
                            // button sees the list the page belongs to.
                            mNowButton.setDifferentDayData(days, arg0);
                        }

                    });
                    mPageIndicator.setViewPager(mViewPager);

                    mPageIndicator.notifyDataSetChanged();
                    // Scrolls with the new list before mDays is updated, since
                    // autoScrollToCurrentDay takes the list as a parameter.
                    autoScrollToCurrentDay(days);
                    mDays = days;
                }
                // getDaysListFromDates never returns null, so only the empty case applies; on a
                // first load with no rows both lists are empty, the rebuild is skipped, and just
                // the empty view shows.
                if (days == null || days.isEmpty()) {
                    // No days to show
                    mEmptyView.setVisibility(View.VISIBLE);
                }
            } else if (loader.getId() == AGENDA_FILTER_STATUS_LOADER_ID) {
                if (cursor.moveToFirst()) {
                    // Columns are read by position: 0 is the has-filters flag and 1 is the
                    // is-filtering flag, matching the IFilterStatusQuery indexes.
                    final boolean hasFilters = cursor.getInt(0) > 0;
                    if (hasFilters != mFiltersExist) {
                        mFiltersExist = hasFilters;
                        // The menu is invalidated only when the flag flips, for example from false
                        // to true, which makes onCreateOptionsMenu inflate the filter menu.
                        getActivity().supportInvalidateOptionsMenu();
                    }
                    // The subtitle is refreshed on every result, even when the has-filters flag
                    // did not change.
                    mIsCurrentlyFiltering = cursor.getInt(1) > 0;
                    setFilterSubtitle();
                }
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> arg0) { /* Left Blank */}

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
        // Stays null for any other loader id.
        Loader<Cursor> result = null;
        if (loaderId == DAYS_LOADER_ID) {
            result = new CursorLoader(getActivity(),
                    ItemTable.buildDaysInAgendaUri(mListId),
                    new String[]{
                            "Days"
                    },
                    null, null, null
            );
        } else if (loaderId == AGENDA_FILTER_STATUS_LOADER_ID) {
            result = new CursorLoader(getActivity(),
                    ItemTable.buildAgendaFilterStatusUri(mListId),
                    IFilterStatusQuery.PROJECTION,
                    null,
                    null,
                    null
            );
        }

        return result;
    }

    /**
     * The index constants match the order of PROJECTION, with HAS_FILTERS_INDEX at 0 and
     * IS_FILTERED_INDEX at 1.
     */
    public interface IFilterStatusQuery {

        String[] PROJECTION = new String[]{
                HAS_FILTERS,
                IS_FILTERED,
        };

        int HAS_FILTERS_INDEX = 0;
        int IS_FILTERED_INDEX = HAS_FILTERS_INDEX + 1;
    }

    @Override
    public void onCreateOptionsMenu(Menu _menu, MenuInflater _inflater) {
        super.onCreateOptionsMenu(_menu, _inflater);
        if (CloudConfigFileManager.isSettingEnabled(getActivity(), CloudConfigSetting.ENABLE_MY_AGENDA, false)) {
        }

        // The filter item is added only after the status loader has reported that filters exist.
        if (mFiltersExist) {
            _inflater.inflate(R.menu.filter_menu, _menu);
            MenuItem item = _menu.findItem(R.id.menu_filter);
            item.setVisible(true);
        }
        setFilterSubtitle();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem _item) {
        if (_item.getItemId() == R.id.menu_filter) {
            // The dialog targets this fragment with REQUEST_CODE (100) and is scoped to the list
            // shown here.
            AgendaFilterDialogFragment dialog = AgendaFilterDialogFragment.createInstance(mListId);
            dialog.setTargetFragment(this, REQUEST_CODE);
            dialog.show(getFragmentManager(), "filter");
        }

        // Returns the superclass result for every item, including the filter item already handled
        // above.
        return super.onOptionsItemSelected(_item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Records the showcase as shown the first time this screen is created, so it is not
        // offered again later.
        if (!isShowCaseAlreadyShown) {
            StateManager.keepShowCaseSingleShotShown(getActivity(), AGENDA_SHOWCASE_VIEW);
        }
    }

    @Override

    public void onDestroy() {
        super.onDestroy();
        // Clears the subtitle and brings the action bar back if it was hidden, so the next screen
        // does not inherit this screen's state.
        getFlockActionBar().setSubtitle(null);
        if (!getFlockActionBar().isShowing()) {
            getFlockActionBar().show();
        }
        // Detaches the receiver so results arriving after destruction no longer reach this
        // fragment.
        mReceiver.clearReceiver();
    }

    @Override
    public void onStart() {
        super.onStart();

        if (getActivity() instanceof BaseNavigationDrawerFragmentActivity) {
            navigationDrawerFragmentActivity = ((BaseNavigationDrawerFragmentActivity) getActivity());
        }
    }

    public static final int REQUEST_CODE = 100;

    @Override
    public boolean onBackButtonPressed(int keyCode) {
        // While the flag is set, back presses are consumed and do nothing.
        if (this.mShowcaseVisible) {
            return true;
        }
        // Collapse the expanded My Agenda panel before leaving the screen
        if (mSlidingUpPanelView != null && mSlidingUpPanelView.isPanelExpanded()) {
            // Consumes the press, so the next back press leaves the screen once the panel is
            // collapsed.
            mSlidingUpPanelView.collapsePanel();
            return true;
        }
        return super.onBackButtonPressed(keyCode);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Reverses the padding changes made in onResume.
        mDDParentContainer.removeSideNavPadding();
        mDDParentContainer.setContentFramePadding();
    }

    private void initializeMyAgendaSlidingPanel(View _rootView) {
        final DDToolbar toolbar = (DDToolbar) getActivity().findViewById(R.id.toolbar);
        // The slider is hidden when My Agenda is off or when the plain agenda already serves as My
        // Agenda; otherwise the panel is set up below.
        if (!isMyAgendaEnabled() || CloudConfigFileManager.isSettingEnabled(getActivity(), CloudConfigSetting.USE_AGENDA_FOR_MYAGENDA)) {
            final View slider = mSlidingUpPanelView.findViewById(R.id.slider);
            slider.setVisibility(View.GONE);
        } else {
            final int primaryColor = UIUtils.getPrimaryColor(getActivity());
            // Takes the top byte of the ARGB color, so a fully opaque primary color gives 255.
            final int baseAlpha = (primaryColor & 0xff000000) >>> 24;

            myAgendaTextView.setTextColor(primaryColor);

            mSlidingUpPanelView.setPanelHeight(getResources().getDimensionPixelSize(R.dimen.my_agenda_panel_height));
            mSlidingUpPanelView.setDragView(mDragPanel);
            mSlidingUpPanelView.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
                float previousSlideOffset = 0F;

                @Override
                public void onPanelSlide(View view, float v) {
                    // Scales the base alpha by the slide offset v, which runs from 0 when
                    // collapsed to 1 when expanded; with base 255 and v 0.5 the int cast gives
                    // 127, which is put back in the top byte over the unchanged RGB.
                    final int alpha = (int) (baseAlpha * v);
                    final int baseColor = alpha << 24 | (primaryColor & 0x00ffffff);

                    mDragPanel.setBackgroundColor(baseColor);

                    final int whiteBalancedColor = UIUtils.getWhiteScaledPrimaryColor(getActivity(), v);
                    myAgendaTextView.setTextColor(whiteBalancedColor);
                    previousSlideOffset = v;
                }

                @Override
                public void onPanelExpanded(View view) {
                    // The My Agenda list is loaded only on the first expansion for each view, and
                    // later expansions reuse it.
                    if (!isMyAgendaInflated) {
                        final FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                        final FragmentTransaction transaction = fragmentManager.beginTransaction();

                        final Fragment fragment = new MyAgendaListFragment();
                        Bundle bundle;
                        // getArguments hands back this fragment's own bundle, so the TITLE written
                        // below also replaces the TITLE in this fragment's arguments.
                        if (getArguments() != null) {
                            bundle = getArguments();
                        } else {
                            bundle = new Bundle();
                        }

                        bundle.putString("TITLE", "" + getFlockActionBar().getTitle());
                        fragment.setArguments(bundle);
                        // Commits through the activity's fragment manager, not the child manager,
                        // into the panel's container.
                        transaction.replace(R.id.my_agenda_fragment_container, fragment, null);

                        // commitAllowingStateLoss lets the commit go through even after the
                        // activity has saved its state, at the cost of losing it if state is
                        // restored.
                        transaction.commitAllowingStateLoss();

                        isMyAgendaInflated = true;
                    }

                    // The drawer stays locked and the toolbar hidden while the panel is expanded;
                    // onPanelCollapsed undoes both.
                    if (getActivity() instanceof BaseNavigationDrawerFragmentActivity) {
                        ((BaseNavigationDrawerFragmentActivity) getActivity()).lockNavDrawer();
                    }
                    toolbar.hide();

                }

                @Override
                public void onPanelAnchored(View view) {

                }

                @Override
                public void onPanelHidden(View view) {

                }

                @Override
                public void onPanelCollapsed(View view) {
                    // Resets the drag panel to its collapsed color, then unlocks the drawer only
                    // once the toolbar's show animation has finished.
                    mDragPanel.setBackgroundColor(getResources().getColor(R.color.v3_button_color));
                    toolbar.show(new DDToolbar.DDToolBarAnimationListener() {
                        @Override
                        public void onAnimationEnd() {
                            if (getActivity() instanceof BaseNavigationDrawerFragmentActivity) {
                                ((BaseNavigationDrawerFragmentActivity) getActivity()).unlockNavDrawer();
                            }
                        }
                    });
                }
            });

        }
    }

    private void restartDayLoader() {
        // The observer can fire while the fragment is not attached, and getLoaderManager needs an
        // attached fragment.
        if (isAdded()) {
            getLoaderManager().restartLoader(DAYS_LOADER_ID, null, this);
        }
    }

    private void autoScrollToCurrentDay(List<String> _days) {
        if (!_days.isEmpty()) {
            // Asks DateUtils for the position of the current day in the list, with 0 as the
            // default.
            int autoScrollIndex = DateUtils.getCurrentDayPos(_days, 0);
            mViewPager.setCurrentItem(autoScrollIndex, true);
            mPageIndicator.setCurrentItem(autoScrollIndex);
            AgendaViewPagerAdapter adapter = (AgendaViewPagerAdapter) mViewPager.getAdapter();
            // instantiateItem returns the page already held for that position, or creates it, so
            // the chosen day can scroll its list to the current time.
            AgendaDayListFragment currentFrag = (AgendaDayListFragment) adapter.instantiateItem(mViewPager, autoScrollIndex);
            if (currentFrag != null) {
                currentFrag.goToNow();
            }
        }
    }

    /**
     * Formats each timestamp as "yyyy-MM-dd" in the event time zone and collects the results in a
     * LinkedHashSet, so timestamps falling on the same local day give one entry and cursor order
     * is kept; for example three timestamps where the first two share a day give two strings.
     */
    private List<String> getDaysListFromDates(List<Long> dateList) {

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        if (!StringUtils.isEmpty(mEventTimeZone)) {
            format.setTimeZone(TimeZone.getTimeZone(mEventTimeZone));
        }
        Set<String> dateSet = new LinkedHashSet<String>();

        /*For each Date, format the Date and then create a Set*/
        for (Long longTime : dateList) {
            Date dateTime = new Date(longTime);
            String formattedDate = format.format(dateTime);
            dateSet.add(formattedDate);
        }

        List<String> dates = new ArrayList<String>();

        for (String dateString : dateSet) {
            dates.add(dateString);

        }
        return dates;
    }

    /**
     * FragmentStatePagerAdapter keeps only the state of pages that are off screen, not their
     * fragments, which suits agendas with many days.
     */
    @SuppressLint("SimpleDateFormat")
    private class AgendaViewPagerAdapter extends FragmentStatePagerAdapter {
        @SuppressLint("SimpleDateFormat")
        private final DateFormat titleFormat = new SimpleDateFormat("EEE, MMM dd");
        private List<String> days;

        public AgendaViewPagerAdapter(FragmentManager fm, List<String> _days) {
            super(fm);
            days = _days;
        }

        @Override
        public Fragment getItem(int position) {
            // Each day page gets the list id, its "yyyy-MM-dd" day string and this fragment's
            // arguments.
            return AgendaDayListFragment.createInstance(mListId, days.get(position), AgendaViewFragment.this.getArguments());
        }

        @Override
        public int getCount() {
            return days.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Starts from the raw day string, so when parsing fails that string becomes the title.
            String toRet = days.get(position);
            try {
                DateFormat f = DateUtils.mAgendaDateFormat;
                // Parses with the shared DateUtils format and reformats as weekday, month and day
                // in the default locale, since titleFormat is built without one.
                toRet = titleFormat.format(f.parse(days.get(position)));
            } catch (ParseException e) {
                DDLog.e(TAG, e.getLocalizedMessage(), e);
            } catch (NullPointerException e) {
                DDLog.e(TAG, e.getLocalizedMessage(), e);
            }
            return toRet;
        }

    }

    private boolean isMyAgendaEnabled() {
        // Returns false while there is no activity or it is finishing; otherwise it reads the
        // cloud setting, which is off when unset.
        return getActivity() == null || getActivity().isFinishing() ? false : CloudConfigFileManager.isSettingEnabled(getActivity(), CloudConfigSetting.ENABLE_MY_AGENDA, false);
    }


}
