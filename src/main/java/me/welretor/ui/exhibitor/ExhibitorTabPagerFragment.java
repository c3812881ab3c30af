/*
 * Builds a tabbed exhibitor screen for one list. When the activity is created, it loads that
 * list's filter groups through a cursor loader and turns each row into a FilterGroup. It then
 * builds a pager whose adapter holds one grid fragment plus one list fragment per group.
 * Quick-search text from the options menu is stored here and forwarded to the page that is
 * current. Each page change replays the stored search state, so the newly shown page matches it.
 */
package me.welretor.ui.exhibitor;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import me.welretor.R;
import me.welretor.db.tables.FilterTable;
import me.welretor.model.FilterGroup;
import me.welretor.ui.BaseFragment;
import me.welretor.ui.PagerSlidingTabStrip;
import me.welretor.ui.itemlists.UtilCursor;
import me.welretor.ui.util.UIUtils;
import me.welretor.util.SearchHelper;

import org.apache.commons.lang3.StringUtils;

public class ExhibitorTabPagerFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>{

    /**
     * Checked in onLoadFinished so that only this loader's result rebuilds the pager.
     */
    private static final int FILTER_GROUP_LOADER_ID =135 ;
    private ViewPager mExhibitorViewPager;;
    private PagerSlidingTabStrip mExhibitorTabIndicator;
    private ExhibitorViewPagerAdapter mFragmentPagerAdapter;
    private FragmentManager mChildFragmentManager;
    /**
     * Read from the "ARGS" argument; a blank value means no loader is created and the pager is
     * never built.
     */
    private String mListId;
    private String mSearchText;
    /**
     * Together with mSearchText, this records the last quick-search state so that a page selected
     * later receives the same search or close call.
     */
    private boolean isInSearchMode = false;
    private Context mContext;
    /**
     * Created with the fragment and used to defer pager setup out of the onLoadFinished callback.
     */
    private Handler mHandler = new Handler();

    public ExhibitorTabPagerFragment() {

    }

    /**
     * Stores the list id under "ARGS" and the title under "TITLE"; onCreate reads back only
     * "ARGS".
     */
    public static ExhibitorTabPagerFragment createInstance(String listId,String title) {
        ExhibitorTabPagerFragment exhibitorTabPagerFragment = new ExhibitorTabPagerFragment();
        Bundle args = new Bundle();
        args.putString("ARGS", listId);
        args.putString("TITLE", title);
        exhibitorTabPagerFragment.setArguments(args);
        return exhibitorTabPagerFragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mChildFragmentManager = getChildFragmentManager();
        mListId = getArguments().getString("ARGS");
        // Needed so that onCreateOptionsMenu is called and the quick search is installed.
        setHasOptionsMenu(true);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.exhibitor_pager, container, false);
        mExhibitorViewPager = (ViewPager)view.findViewById(R.id.exhibitor_view_pager);
        mExhibitorTabIndicator = (PagerSlidingTabStrip)view.findViewById(R.id.exhibitor_pager_indicator);
        // mContext is set in onAttach, which runs before onCreateView.
        mExhibitorTabIndicator.setThemeColor(UIUtils.getPrimaryColor(mContext));
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Both callbacks update the saved state before forwarding, so a later page selection can
        // replay it.
        SearchHelper.setupQuickSearch(menu, inflater, new SearchHelper.SearchHandler() {
            @Override
            public void onSearch(String filterText) {
                isInSearchMode = true;
                mSearchText = filterText;
                alertFragmentsHandleSearch(filterText);
            }

            @Override
            public void onSearchClose() {
                isInSearchMode = false;
                mSearchText = null;
                alertFragmentsHandleSearchClose();
            }
        });

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // restartLoader drops any earlier result and queries again each time the activity is
        // created.
        getLoaderManager().restartLoader(FILTER_GROUP_LOADER_ID,null,this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader loader = null;
        // With a blank list id this returns null, so no load runs.
        if(!StringUtils.isBlank(mListId)) {
           Uri filterGroupUri =   FilterTable.buildFilterByListID(mListId);
            loader = new CursorLoader(mContext,filterGroupUri, UtilCursor.IFilterGroupQuery.PROJECTION,null, null, null);
        }
        return loader;
    }



    @Override
    public void onLoadFinished(Loader<Cursor> loader, final Cursor cursor) {
        if(loader.getId() == FILTER_GROUP_LOADER_ID) {
            // Posting moves pager setup, which adds child fragments, out of the loader callback.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Skips setup once the fragment is detached or the activity is closing.
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        List<FilterGroup> filterGroups = new ArrayList<>();
                        if (cursor!=null) {
                            // Rewinds to before the first row, because a cursor delivered again
                            // may already sit at its end. Each row becomes one FilterGroup, so
                            // three rows give three group pages.
                            cursor.moveToPosition(-1);
                            while (cursor.moveToNext()) {
                                filterGroups.add(new FilterGroup(cursor));
                            }
                        }
                        initializePager(filterGroups);
                    }
                }
            });
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    private void alertFragmentsHandleSearch(String filterText) {
        // A search arriving before the pager exists is dropped here; the saved state reaches the
        // current page on the next page selection.
        if (mFragmentPagerAdapter == null) {
            return;
        }
        // Only the current page is told about the search. Every page fragment must implement
        // SearchHandler, or the cast below fails.
        Fragment f = mFragmentPagerAdapter.getRegisteredFragment(mExhibitorViewPager.getCurrentItem());
        if(f != null && f.isAdded()){
            ((SearchHelper.SearchHandler)f).onSearch(filterText);
        }
    }

    private void alertFragmentsHandleSearchClose() {
        if (mFragmentPagerAdapter == null) {
            return;
        }
        Fragment f = mFragmentPagerAdapter.getRegisteredFragment(mExhibitorViewPager.getCurrentItem());
        if(f != null && f.isAdded()){
            ((SearchHelper.SearchHandler)f).onSearchClose();
        }
    }

    private void initializePager(List<FilterGroup> filterGroups) {
        // Rebuilds the options menu so that the quick search is set up again.
        getActivity().supportInvalidateOptionsMenu();
        ExhibitorGridFragment exhibitorGridFragment = new ExhibitorGridFragment();
        // The grid fragment is given this fragment's own argument Bundle, with "ARGS" set to
        // mListId.
        Bundle args = getArguments();

        if (args == null) {
            args = new Bundle();
        }

        args.putString("ARGS", mListId);
        exhibitorGridFragment.setArguments(args);

        // With no groups, the tab strip is hidden and only the grid fragment remains for the
        // pager.
        if(filterGroups == null || filterGroups.isEmpty()){
            mExhibitorTabIndicator.setVisibility(View.GONE);
        }
        int numPages = filterGroups.size();
        List<ExhibitorFilterGroupListFragment> exhibitorFilterGroupListFragments = new ArrayList<>();
        for(FilterGroup filterGroup : filterGroups){
            ExhibitorFilterGroupListFragment individualFilterGroupListFragment = ExhibitorFilterGroupListFragment.getInstance(filterGroup,mListId);
            exhibitorFilterGroupListFragments.add(individualFilterGroupListFragment);
        }
        mExhibitorViewPager.setVisibility(View.VISIBLE);
        // The adapter receives the grid fragment and one list fragment per group, in cursor row
        // order.
        mFragmentPagerAdapter = new ExhibitorViewPagerAdapter(mChildFragmentManager,exhibitorGridFragment,exhibitorFilterGroupListFragments);
        mExhibitorViewPager.setAdapter(mFragmentPagerAdapter);
        mExhibitorTabIndicator.setViewPager(mExhibitorViewPager);


        // Replays the saved state on each selection. For example, after searching "abc" on one tab
        // and switching to another, the new tab receives onSearch("abc"); with no active search it
        // receives onSearchClose.
        mExhibitorTabIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                if(isInSearchMode){
                    alertFragmentsHandleSearch(mSearchText);
                }
                else {
                    alertFragmentsHandleSearchClose();
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }

}
