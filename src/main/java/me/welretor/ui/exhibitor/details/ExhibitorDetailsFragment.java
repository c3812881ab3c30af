/*
 * Shows the details screen for one exhibitor, whose item id is passed in the fragment arguments.
 * onCreate reads and checks the id, and onCreateView inflates the layout, binds the views and
 * installs the toolbar. onActivityCreated starts a loader whose result fills the header, about,
 * contact and rating views and then records a one-time view metric. The options menu carries a
 * bookmark action that queues a background job and, once the job is added, refreshes the icon from
 * the shared favorites cache. mContext is set in onAttach, and both the loader and the error toast
 * read it.
 */
package me.welretor.ui.exhibitor.details;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.path.android.jobqueue.AsyncAddCallback;

import javax.inject.Inject;

import me.welretor.WelreTorApplication;
import me.welretor.R;
import me.welretor.analytics.MetricBuilder;
import me.welretor.cache.UserContextCacheImpl;
import me.welretor.cloudconfig.CloudConfigSetting;
import me.welretor.job.ApiJobManager;
import me.welretor.job.BookMarkerJob;
import me.welretor.ui.BaseFragment;
import me.welretor.ui.cards.RatingCardView;
import me.welretor.ui.util.UIUtils;
import me.welretor.util.CloudConfigFileManager;

import org.apache.commons.lang3.StringUtils;

public class ExhibitorDetailsFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<ExhibitorDetailsViewModel> {

    @InjectView(R.id.exhibitor_header_layout)
    ExhibitorDetailsHeaderView mExhibitorDetailsHeaderView;

    @InjectView(R.id.exhibitor_profile_about_card)
    ExhibitorProfileAboutCard mExhibitorProfileAboutCard;

    @InjectView(R.id.exhibitor_profile_contact_card)
    ExhibitorContactCard mContactCard;

    @InjectView(R.id.exhibitor_details_coordinator_layout)
    CoordinatorLayout mCoordinatorLayout;

    @InjectView(R.id.exhibitor_profile_rating_card)
    RatingCardView mRatingCard;

    @Inject
    ApiJobManager mApiJobManager;

    private MenuItem mBookmarkMenuItem;

    private Context mContext;
    private ExhibitorDetailsViewModel mData;
    private String mItemId;
    private Handler mHandler = new Handler();
    private boolean mHasBeenTracked = false;

    /**
     * Stores the id under the "ARGS" key, the same key onCreate reads. A null or blank id makes
     * onCreate show an error toast and finish the activity.
     */
    public static Fragment createInstance(String itemId) {
        Fragment exhibitorDetailsFragment = new ExhibitorDetailsFragment();
        Bundle bundle = new Bundle();
        bundle.putString("ARGS", itemId);
        exhibitorDetailsFragment.setArguments(bundle);
        return exhibitorDetailsFragment;
    }

    @Override
    public Loader<ExhibitorDetailsViewModel> onCreateLoader(int id, Bundle args) {
        // mItemId was set in onCreate, which runs before onActivityCreated starts this loader.
        return new ExhibitorDetailsLoader(mContext, mItemId);
    }

    @Override
    public void onLoadFinished(Loader<ExhibitorDetailsViewModel> loader, ExhibitorDetailsViewModel data) {
        // A result can arrive after the fragment has left its activity, and skipping it then
        // avoids updating views or recording a metric with no host.
        if (isAdded()){
            mData = data;
            updateViews();
            trackView();
        }
    }

    @Override
    public void onLoaderReset(Loader<ExhibitorDetailsViewModel> loader) {

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.bookmark_menu, menu);
        // The menu is built separately from the data load, so the item is kept here. Its icon is
        // set now and again after each bookmark job is added.
        mBookmarkMenuItem = menu.findItem(R.id.menu_bookmark);
        updateBookmarkIconState();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        if (item.getItemId() == android.R.id.home) {
            getActivity().finish();
        }else if (item.getItemId() == R.id.menu_bookmark) {
            // The job is added asynchronously, and its callback is not assumed to run on the main
            // thread. The icon update is therefore posted to the UI thread, and only while the
            // fragment is still added, so that getActivity is not null.
            mApiJobManager.addJobInBackground(new BookMarkerJob(mItemId), new AsyncAddCallback() {
                @Override
                public void onAdded(long jobId) {
                    if (isAdded()) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateBookmarkIconState();
                            }
                        });
                    }
                }
            });
        } else {
            // Home and bookmark count as handled; any other item goes to the base class, whose
            // answer is returned.
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fills mApiJobManager through the application's injector before any menu action can use
        // it.
        WelreTorApplication.getInstance().inject(this);

        mItemId = getArguments().getString("ARGS");
        // isBlank covers null, empty and whitespace-only ids. finish does not return from this
        // method, so setHasOptionsMenu still runs afterwards.
        if(StringUtils.isBlank(mItemId)){
            Toast.makeText(mContext, getString(R.string.error_bad_screen_configuration_), Toast.LENGTH_SHORT).show();
            getActivity().finish();
        }

        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.exhibitor_detail_layout, container, false);
        ButterKnife.inject(this, rootView);

        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);

        ((AppCompatActivity)getActivity()).setSupportActionBar(toolbar);
        // Colors the status bar area that the coordinator layout draws, using a color UIUtils
        // derives from the context and the factor 0.9.
        mCoordinatorLayout.setStatusBarBackgroundColor(UIUtils.getDarkerPrimaryColorWithHSB(mContext, .9f));

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // restartLoader drops any existing loader with this id and builds a new one through
        // onCreateLoader, so every activity creation triggers a fresh load for mItemId.
        getLoaderManager().restartLoader(ExhibitorDetailsLoader.LOADER_ID,  null, this);

        // Returns the toolbar installed by setSupportActionBar in onCreateView, which has already
        // run at this point.
        final ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    private void updateBookmarkIconState() {
        // Does nothing before the menu exists or when there is no id; onCreateOptionsMenu calls
        // this again once the item is available.
        if(mBookmarkMenuItem != null && mItemId != null ){
            if(UserContextCacheImpl.getInstance().isFavorite(mItemId)) {
                mBookmarkMenuItem.setIcon(R.drawable.actionbar_bookmarked);
            } else {
                mBookmarkMenuItem.setIcon(R.drawable.actionbar_bookmark);
            }
        }
    }

    private void updateViews() {
        // Every view receives the same model. The rating card is either given the item's id and
        // name or hidden, depending on the remote ratings setting.
        mExhibitorDetailsHeaderView.setData(mData);
        mExhibitorProfileAboutCard.setData(mData);
        mContactCard.setData(mData);
        if (isRatingsEnabled()) {
            mRatingCard.setItemData(mData.itemId, mData.name, null, "item", "exhibitorRateCard");
        } else {
            mRatingCard.setVisibility(View.GONE);
        }
    }

    private boolean isRatingsEnabled() {
        // Reads the ENABLE_RATINGS setting through CloudConfigFileManager, passing true as its
        // third argument.
        return CloudConfigFileManager.isSettingEnabled(mContext, CloudConfigSetting.ENABLE_RATINGS, true);
    }

    private void trackView() {
        // mHasBeenTracked makes this fire once per fragment instance, even when the loader
        // delivers again after a content change. IsFollowing reports the favorite state at the
        // moment of the first delivery.
        if (StringUtils.isNotBlank(mItemId) && mData != null && !mHasBeenTracked) {
            mHasBeenTracked = true;
            MetricBuilder.create()
                    .setMetricType("view")
                    .setIdentifier("item")
                    .addMetadata("ItemId", mItemId)
                    .addMetadata("ListId", mData.listId)
                    .addMetadata("IsFollowing", UserContextCacheImpl.getInstance().isFavorite(mItemId))
                    .track();
        }
    }

}
