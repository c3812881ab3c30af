/*
 * Shows the venue map. It embeds a DDSupportMapFragment, and once the map is ready it builds a
 * cluster manager and renderer for the booth markers and restarts a loader over all booths. Each
 * load rebuilds mAllBooths. On the next main-loop turn it then shows the current level, or
 * switches to the level of the booth to select. That booth is the restored selection or the booth
 * of the item in the arguments. Selecting draws the booth's polygon, fills the header and swaps in
 * a BoothInfoFragment, and the level and selection survive recreation through the saved state.
 */
package me.welretor.ui.map;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Polygon;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;

import java.util.ArrayList;
import java.util.List;

import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.analytics.MetricBuilder;
import me.welretor.api.ServerApi;
import me.welretor.db.tables.BoothTable;
import me.welretor.model.MapLevel;

import org.apache.commons.lang3.StringUtils;

/**
 * The venue map: the tiles of a map level with its booths as markers (grouped into clusters where they crowd),
 * a level switch, and the selected booth's header and info. From a selected booth the user can ask for a route
 * from another booth of the same level (wayfinding).
 */
public class MapsFragment extends BaseMapFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Loader id of the booth cursor, restarted on each onMapCreated.
     */
    private static final int BOOTHS_LOADER_ID = 1403;
    /**
     * Request code that ties the start booth picked in the exhibitor list back to
     * onActivityResult.
     */
    private static final int ROUTE_START_BOOTH_REQUEST = 1406;
    private static final String LEVEL_ID_KEY = "levelId";
    /**
     * Used both as the saved-state key and as the extra under which the picker's result carries
     * the route start booth.
     */
    private static final String SELECTED_BOOTH_KEY = "selectedBoothKey";

    private String mItemId;
    /**
     * Level whose tiles and booths are shown; stays blank until getMapTilesLevelId falls back to
     * the base class's level.
     */
    private String mLevelId;
    /**
     * Kept across recreation; when set, the next load re-selects the matching booth without moving
     * the camera.
     */
    private ExhibitorBooth mSelectedBooth;
    private Polygon mSelectedBoothPolygon;
    /**
     * Every loaded booth of every level; getBoothsOfLevel filters it on demand.
     */
    private final List<ExhibitorBooth> mAllBooths = new ArrayList<ExhibitorBooth>();
    private ClusterManager<ExhibitorBooth> mClusterManager;
    private BoothRenderer mBoothRenderer;
    /**
     * Main-thread handler used to move the selection work out of onLoadFinished.
     */
    private final Handler mHandler = new Handler();

    @InjectView(R.id.maps_level_button)
    TextView mLevelButton;
    @InjectView(R.id.maps_selected_booth_container)
    View mSelectedBoothContainer;
    @InjectView(R.id.maps_booth_header)
    MapsBoothHeaderView mBoothHeaderView;
    @InjectView(R.id.maps_directions_button)
    Button mDirectionsButton;

    public static MapsFragment createInstance(String itemId) {
        MapsFragment fragment = new MapsFragment();
        Bundle bundle = new Bundle();
        bundle.putString("ARGS", itemId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public String getViewTrackerConstant() {
        return "map";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        if (getArguments() != null) {
            // Item id whose booth is selected on the first load when no selection was restored.
            mItemId = getArguments().getString("ARGS");
        }
        if (savedInstanceState != null) {
            mLevelId = savedInstanceState.getString(LEVEL_ID_KEY);
            // Only a saved copy; onLoadFinished looks up the freshly loaded booth with the same
            // booth id.
            mSelectedBooth = (ExhibitorBooth) savedInstanceState.getSerializable(SELECTED_BOOTH_KEY);
        }
        // the booths are not in the data dump: fetch those changed since the last sync; the loader reloads
        ServerApi.getBooths();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        ButterKnife.inject(this, view);

        // Hidden until a booth is selected.
        mSelectedBoothContainer.setVisibility(View.GONE);

        DDSupportMapFragment supportMapFragment = new DDSupportMapFragment();
        // DDSupportMapFragment calls this listener from its own onActivityCreated, and only when
        // its map exists.
        supportMapFragment.setMapCreatedListner(this);
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // Replacing under a tag means a recreated view swaps in a new map fragment instead of
        // stacking another one.
        ft.replace(R.id.map_container, supportMapFragment, "MapFragment");
        ft.commit();

        return view;
    }

    @Override
    protected int getLayoutIdToInflate() {
        return R.layout.maps_fragment;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(LEVEL_ID_KEY, mLevelId);
        outState.putSerializable(SELECTED_BOOTH_KEY, mSelectedBooth);
    }

    @Override
    protected String getMapTilesLevelId() {
        // Falls back to the base class's level only when none was restored or picked, and stores
        // it so later calls and the saved state agree.
        if (StringUtils.isBlank(mLevelId)) {
            mLevelId = super.getMapTilesLevelId();
        }
        return mLevelId;
    }

    @Override
    public void onMapCreated(GoogleMap googleMap) {
        super.onMapCreated(googleMap);
        if (!isAdded() || getActivity().isFinishing()) {
            // no map level to show: the base class has closed the screen
            return;
        }

        mClusterManager = new ClusterManager<ExhibitorBooth>(mContext, mGoogleMap);
        mBoothRenderer = new BoothRenderer(mContext, mGoogleMap, mClusterManager);
        mBoothRenderer.setLinkedItemId(mItemId);
        mClusterManager.setRenderer(mBoothRenderer);
        // Marker clicks go to the cluster manager, which hands them to the two listeners below. A
        // single booth is selected with a camera move; a cluster opens the exhibitor list of its
        // booths.
        mGoogleMap.setOnMarkerClickListener(mClusterManager);
        mClusterManager.setOnClusterItemClickListener(new ClusterManager.OnClusterItemClickListener<ExhibitorBooth>() {
            @Override
            public boolean onClusterItemClick(ExhibitorBooth booth) {
                selectBooth(booth, true);
                return true;
            }
        });
        mClusterManager.setOnClusterClickListener(new ClusterManager.OnClusterClickListener<ExhibitorBooth>() {
            @Override
            public boolean onClusterClick(Cluster<ExhibitorBooth> cluster) {
                showClusterBooths(cluster);
                return true;
            }
        });

        // Restarted rather than initialized, so each new map gets a fresh load; the booths need
        // the cluster manager and position provider, which exist only from here on.
        updateLevelButton();
        getLoaderManager().restartLoader(BOOTHS_LOADER_ID, null, this);
    }

    @Override
    protected void baseOnCameraChange(CameraPosition cameraPosition) {
        super.baseOnCameraChange(cameraPosition);
        // Null before onMapCreated; after that every camera move lets the cluster manager regroup
        // the markers for the new zoom.
        if (mClusterManager != null) {
            mClusterManager.onCameraChange(cameraPosition);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(mContext, BoothTable.buildBoothAll(), ExhibitorBooth.ExhibitorBoothListQuery.PROJECTION,
                null, null, "name");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // A load that arrives before the map exists or after detaching is dropped, and mAllBooths
        // keeps its old content.
        if (!isAdded() || mGoogleMap == null) {
            return;
        }

        mAllBooths.clear();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                mAllBooths.add(new ExhibitorBooth(cursor, mMapPositionProvider));
            } while (cursor.moveToNext());
        }

        final ExhibitorBooth boothToSelect;
        if (mSelectedBooth != null) {
            // A restored booth that is no longer in the data gives null here, and nothing is
            // selected.
            boothToSelect = findBooth(mSelectedBooth.getBoothId());
        } else if (StringUtils.isNotBlank(mItemId)) {
            boothToSelect = findBoothOfItem(mItemId);
        } else {
            boothToSelect = null;
        }
        // The camera moves only for a selection not restored from saved state. For example,
        // rotating the device with a booth selected re-selects it with moveCamera false, keeping
        // the user's view.
        final boolean moveCamera = mSelectedBooth == null;

        // fragment transactions (the booth info) can't be made inside onLoadFinished
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!isAdded()) {
                    return;
                }
                // A booth on another level switches the level first. For example, with mLevelId
                // "1" and the booth on level "2", the tiles and markers of level 2 are shown.
                // Otherwise the current level's markers are redrawn.
                if (boothToSelect != null && StringUtils.isNotBlank(boothToSelect.getLevelId())
                        && !boothToSelect.getLevelId().equals(mLevelId)) {
                    switchLevel(boothToSelect.getLevelId());
                } else {
                    showBoothsOfLevel();
                }

                // Selects after the level switch, because switchLevel clears any selection that
                // lies on another level.
                if (boothToSelect != null) {
                    selectBooth(boothToSelect, moveCamera);
                }
            }
        });
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // cluster() is called again so that the removed markers leave the map.
        mAllBooths.clear();
        if (mClusterManager != null) {
            mClusterManager.clearItems();
            mClusterManager.cluster();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.maps_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_maps_exhibitor_list) {
            startActivity(MapsExhibitorListFragmentActivity.createMapsExhibitorFragmentIntent(getActivity()));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @OnClick(R.id.maps_level_button)
    void showLevelPicker() {
        final List<MapLevel> levels = StateManager.getMapLevels(mContext);
        // With fewer than two levels there is nothing to pick, which matches updateLevelButton
        // hiding the button.
        if (levels == null || levels.size() < 2) {
            return;
        }

        String[] names = new String[levels.size()];
        // Stays -1, leaving no entry checked, when mLevelId matches none of the levels.
        int checked = -1;
        for (int i = 0; i < levels.size(); i++) {
            names[i] = levels.get(i).getName();
            if (levels.get(i).getId().equals(mLevelId)) {
                checked = i;
            }
        }

        new AlertDialog.Builder(getActivity())
                .setSingleChoiceItems(names, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The listener looks up the id in the level list captured when the dialog
                        // was built.
                        switchLevel(levels.get(which).getId());
                    }
                })
                .show();
    }

    @OnClick(R.id.maps_directions_button)
    void pickRouteStartBooth() {
        // Guards a click that arrives after the selection was cleared.
        if (mSelectedBooth == null) {
            return;
        }
        MetricBuilder.create()
                .setMetricType("action")
                .setIdentifier("wayfindingButton")
                .addMetadata("View", getViewTrackerConstant())
                .addMetadata("ItemId", mSelectedBooth.getItemId())
                .track();

        // The picker gets the destination's level and booth id; its answer returns under
        // ROUTE_START_BOOTH_REQUEST.
        Intent intent = MapsExhibitorListFragmentActivity.createMapsExhibitorFragmentIntent(getActivity(),
                mSelectedBooth.getLevelId(), mSelectedBooth.getBoothId());
        startActivityForResult(intent, ROUTE_START_BOOTH_REQUEST);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Wayfinding starts only for an OK result with data while a destination is still selected;
        // a cancel leaves the map as it is.
        if (requestCode == ROUTE_START_BOOTH_REQUEST && resultCode == Activity.RESULT_OK && data != null
                && mSelectedBooth != null) {
            ExhibitorBooth fromBooth = (ExhibitorBooth) data.getSerializableExtra(SELECTED_BOOTH_KEY);
            if (fromBooth != null) {
                String levelId = mSelectedBooth.getLevelId();
                // The wayfinding screen gets the start booth, the destination, every loaded booth
                // of the destination's level and that level id.
                startActivity(WayfindingMapFragmentActivity.createIntent(getActivity(), fromBooth, mSelectedBooth,
                        getBoothsOfLevel(levelId), levelId));
            }
        }
    }

    private void switchLevel(String levelId) {
        // A blank id is ignored, so the current level stays shown.
        if (StringUtils.isBlank(levelId)) {
            return;
        }
        mLevelId = levelId;
        // The tiles are rebuilt for the new level before the markers are replaced below.
        createMapTiles(levelId);

        // A selection on a different level is dropped along with its polygon and info.
        if (mSelectedBooth != null && !levelId.equals(mSelectedBooth.getLevelId())) {
            clearSelection();
        }
        updateLevelButton();
        showBoothsOfLevel();
    }

    private void showBoothsOfLevel() {
        if (mClusterManager == null) {
            return;
        }
        // The items are cleared, refilled for mLevelId, and the map only changes on cluster().
        mClusterManager.clearItems();
        mClusterManager.addItems(getBoothsOfLevel(mLevelId));
        mClusterManager.cluster();
    }

    private List<ExhibitorBooth> getBoothsOfLevel(String levelId) {
        List<ExhibitorBooth> booths = new ArrayList<ExhibitorBooth>();
        for (ExhibitorBooth booth : mAllBooths) {
            // A null level id matches nothing and gives an empty list.
            if (levelId != null && levelId.equals(booth.getLevelId())) {
                booths.add(booth);
            }
        }
        return booths;
    }

    private ExhibitorBooth findBooth(String boothId) {
        for (ExhibitorBooth booth : mAllBooths) {
            if (boothId != null && boothId.equals(booth.getBoothId())) {
                return booth;
            }
        }
        return null;
    }

    private ExhibitorBooth findBoothOfItem(String itemId) {
        for (ExhibitorBooth booth : mAllBooths) {
            if (itemId.equals(booth.getItemId())) {
                return booth;
            }
        }
        return null;
    }

    private void selectBooth(ExhibitorBooth booth, boolean moveCamera) {
        mSelectedBooth = booth;
        // The booth may be a restored copy, so the current position provider is set on it before
        // its polygon and position are used.
        booth.setMapPositionProvider(mMapPositionProvider);

        // Only one highlight polygon is kept; the previous one is removed first.
        if (mSelectedBoothPolygon != null) {
            mSelectedBoothPolygon.remove();
        }
        mSelectedBoothPolygon = mGoogleMap.addPolygon(booth.createPolygonFromExhibitorBooth(
                getResources().getColor(R.color.wayfinding_end_booth_color), mMapPositionProvider));

        mBoothHeaderView.setData(booth.getItemName(), getLevelName(booth.getLevelId()), booth.getBoothName(), booth.getItemId());
        mSelectedBoothContainer.setVisibility(View.VISIBLE);

        // The info fragment is only swapped in for booths linked to an item.
        if (StringUtils.isNotBlank(booth.getItemId())) {
            BoothInfoFragment infoFragment = BoothInfoFragment.createInstance(booth.getItemId(), booth.getItemName());
            getFragmentManager().beginTransaction()
                    .replace(R.id.maps_booth_info_container, infoFragment, "BoothInfoFragment")
                    .commit();
        }

        if (moveCamera) {
            // The zoom is the map's maximum minus FOCUS_ZOOM_CORRECTION, but never below
            // MAPS_MINIMUM_ZOOM_LEVEL. For example, if the maximum were 21 and the correction 2,
            // the camera would zoom to 19.
            animateCamera(CameraUpdateFactory.newLatLngZoom(booth.getPosition(),
                    Math.max(MAPS_MINIMUM_ZOOM_LEVEL, mGoogleMap.getMaxZoomLevel() - FOCUS_ZOOM_CORRECTION)));
        }
    }

    private void clearSelection() {
        mSelectedBooth = null;
        if (mSelectedBoothPolygon != null) {
            mSelectedBoothPolygon.remove();
            mSelectedBoothPolygon = null;
        }
        mSelectedBoothContainer.setVisibility(View.GONE);
        // Found by the tag that selectBooth uses when adding it.
        android.support.v4.app.Fragment infoFragment = getFragmentManager().findFragmentByTag("BoothInfoFragment");
        if (infoFragment != null) {
            getFragmentManager().beginTransaction().remove(infoFragment).commit();
        }
    }

    private void showClusterBooths(Cluster<ExhibitorBooth> cluster) {
        // Booths without an item id are skipped, so a cluster made only of such booths opens an
        // empty list.
        ArrayList<String> exhibitorIds = new ArrayList<String>();
        for (ExhibitorBooth booth : cluster.getItems()) {
            if (StringUtils.isNotBlank(booth.getItemId())) {
                exhibitorIds.add(booth.getItemId());
            }
        }
        startActivity(MapsExhibitorListFragmentActivity.createMapsExhibitorFragmentIntent(getActivity(), exhibitorIds));
    }

    private void updateLevelButton() {
        List<MapLevel> levels = StateManager.getMapLevels(mContext);
        mLevelButton.setText(getLevelName(mLevelId));
        // Shown only with at least two levels, the same rule that showLevelPicker applies.
        mLevelButton.setVisibility(levels != null && levels.size() > 1 ? View.VISIBLE : View.GONE);
    }

    private String getLevelName(String levelId) {
        List<MapLevel> levels = StateManager.getMapLevels(mContext);
        if (levels != null) {
            for (MapLevel level : levels) {
                if (level.getId().equals(levelId)) {
                    return level.getName();
                }
            }
        }
        // With no level list or an unknown id, a formatted string holding the raw level id is
        // shown.
        return getString(R.string.booths_on_level, levelId);
    }
}
