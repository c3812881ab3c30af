/*
 * Shows a route between two booths on one map level and lets the user swap its ends.
 * createInstance packs the booths and level into the fragment arguments, onCreate reads them back,
 * and onCreateView fills the two name labels and installs a DDSupportMapFragment that calls
 * onMapCreated with the map. From then on showStartEndMarkers and doWayfinding redraw markers,
 * booth outlines and route whenever the ends change; the path is computed off the main thread by
 * WayfindingTask, whose result becomes a polyline before the camera is fitted to both booths.
 * mGoogleMap, mMapPositionProvider and mContext are inherited from BaseMapFragment.
 */
package me.welretor.ui.map;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.ui.IconGenerator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import me.welretor.WelreTorApplication;
import me.welretor.R;
import me.welretor.ui.util.UIUtils;

public class WayfindingMapFragment extends BaseMapFragment {
  /**
   * Keys shared with WayfindingMapFragmentActivity, which uses the same names for its intent
   * extras.
   */
  public static final String ALL_BOOTHS_KEY = "ALL_BOOTHS";
  public static final String FROM_BOOTH_KEY = "FROM_BOOTH";
  public static final String TO_BOOTH_KEY = "TO_BOOTH";
  public static final String LEVEL_ID_KEY = "LEVEL_ID_KEY";

  /**
   * Fraction of the booths' combined span added on each side when fitting the camera.
   */
  private static final double CAMERA_PADDING_PERCENT = 0.25;
  /**
   * Overlays currently on the map; each is removed before being replaced so a swap leaves no stale
   * drawings.
   */
  private Polygon mFromBoothPolygon;
  private Polygon mToBoothPolygon;
  private List<ExhibitorBooth> mAllBooths;
  private ExhibitorBooth mFromExhibitorBooth;
  private ExhibitorBooth mToExhibitorBooth;
  private Polyline mWayfindingPolyline;
  private Wayfinder mWayfinder;
  private String mLevelId;
  private IconGenerator mIconGenerator;

  private Marker mFromBoothMarker;
  private Marker mToBoothMarker;

  /**
   * All three buttons close the hosting activity.
   */
  @OnClick({R.id.map_zoom_in, R.id.zoom_image_button, R.id.map_close})
  public void cancel() {
    getActivity().finish();
  }

  @OnClick(R.id.map_swap)
  public void swapDestinations(View swapButton) {
    // mFlipped picks the rotation direction so the button alternates between its two orientations
    // on successive presses.
    if (mFlipped) {
      swapButton.startAnimation(UIUtils.getNormalToInvertedRotationAnimation());
    } else {
      swapButton.startAnimation(UIUtils.getInvertedToNormalRotationAnimation());
    }
    // Labels, markers and route are all rebuilt from these fields, so the swap must come first.
    ExhibitorBooth temp = mFromExhibitorBooth;
    mFromExhibitorBooth = mToExhibitorBooth;
    mToExhibitorBooth = temp;

    setToFromText();

    mFlipped = !mFlipped;

    showStartEndMarkers();

    doWayfinding();
  }

  /**
   * Whether the ends are currently swapped; read only to choose the swap button's animation.
   */
  private boolean mFlipped = false;

  @InjectView(R.id.wayfinding_map_from_booth)
  TextView mFromBoothText;
  @InjectView(R.id.wayfinding_map_to_booth)
  TextView mToBoothText;

  /**
   * Storing everything in the arguments Bundle lets the system recreate the fragment with the same
   * values; allBooths is an ArrayList so it can be put as Serializable.
   */
  public static WayfindingMapFragment createInstance(ExhibitorBooth fromBooth, ExhibitorBooth toBooth,
      ArrayList<ExhibitorBooth> allBooths, String levelId) {
    WayfindingMapFragment fragment = new WayfindingMapFragment();
    Bundle bundle = new Bundle();
    bundle.putSerializable(FROM_BOOTH_KEY, fromBooth);
    bundle.putSerializable(TO_BOOTH_KEY, toBooth);
    bundle.putSerializable(ALL_BOOTHS_KEY, allBooths);
    bundle.putString(LEVEL_ID_KEY, levelId);
    fragment.setArguments(bundle);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);


    mWayfinder = new WayfinderDijkstraImpl();

    mFromExhibitorBooth = (ExhibitorBooth) getArguments().getSerializable(FROM_BOOTH_KEY);
    mToExhibitorBooth = (ExhibitorBooth) getArguments().getSerializable(TO_BOOTH_KEY);
    mAllBooths = (List<ExhibitorBooth>) getArguments().getSerializable(ALL_BOOTHS_KEY);
    mLevelId = getArguments().getString(LEVEL_ID_KEY);
    mIconGenerator = new IconGenerator(WelreTorApplication.getInstance());

  }

  @Override
  protected String getMapTilesLevelId() {
    return mLevelId;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = super.onCreateView(inflater, container, savedInstanceState);
    // Views must be injected before setToFromText writes to the labels.
    ButterKnife.inject(this, view);

    setToFromText();

    // Drawing is deferred to onMapCreated, which this child map fragment calls back through the
    // listener set here.
    DDSupportMapFragment supportMapFragment = new DDSupportMapFragment();
    supportMapFragment.setMapCreatedListner(this);
    FragmentTransaction ft = getFragmentManager().beginTransaction();
    ft.replace(R.id.map_container, supportMapFragment, "MapFragment");
    ft.commit();

    return view;
  }

  @Override
  protected int getLayoutIdToInflate() {
    return R.layout.wayfinding_map;
  }

  @Override
  public void onMapCreated(GoogleMap googleMap) {
    super.onMapCreated(googleMap);
    // Runs after super.onMapCreated so the base class has handled the map first.
    showStartEndMarkers();
    doWayfinding();
  }

  private void setToFromText() {
    mFromBoothText.setText(mFromExhibitorBooth.getItemName());
    mToBoothText.setText(mToExhibitorBooth.getItemName());
  }

  private void doWayfinding() {
    // Does nothing unless both ends are set.
    if (mToExhibitorBooth != null && mFromExhibitorBooth != null) {
      // Old outlines and route go before the task starts; the task runs in the background while
      // the new outlines below are added at once on the main thread.
      clearWayfinding();
      (new WayfindingTask()).execute();
      mFromBoothPolygon = (mGoogleMap.addPolygon(mFromExhibitorBooth.createPolygonFromExhibitorBooth(getResources().getColor(R.color
          .wayfinding_start_booth_color),
          mMapPositionProvider)));
      mToBoothPolygon = (mGoogleMap.addPolygon(mToExhibitorBooth.createPolygonFromExhibitorBooth(getResources().getColor(R.color.wayfinding_end_booth_color),
          mMapPositionProvider)));
    }
  }

  /**
   * Builds the smallest box covering both booth rectangles, then widens it by
   * CAMERA_PADDING_PERCENT of its height and width on every side; for latitudes 10 to 20 the span
   * of 10 adds 2.5 each way, giving 7.5 to 22.5.
   */
  private LatLngBounds calcLatLngBoundsForWayfinding(ExhibitorBooth fromExhibitorBooth, ExhibitorBooth toExhibitorBooth) {

    // The booths need the position provider before their corners can be converted to LatLng.
    fromExhibitorBooth.setMapPositionProvider(mMapPositionProvider);
    toExhibitorBooth.setMapPositionProvider(mMapPositionProvider);

    LatLng fromBoothSW = fromExhibitorBooth.getSouthWestLatLng();
    LatLng fromBoothNE = fromExhibitorBooth.getNorthEastLatLng();
    LatLng toBoothSW = toExhibitorBooth.getSouthWestLatLng();
    LatLng toBoothNE = toExhibitorBooth.getNorthEastLatLng();

    double lowestLat;
    double highestLat;
    double lowestLng;
    double highestBoothLng;

    if (fromBoothSW.latitude < toBoothSW.latitude) {
      lowestLat = fromBoothSW.latitude;
    } else {
      lowestLat = toBoothSW.latitude;
    }

    if (fromBoothNE.latitude > toBoothNE.latitude) {
      highestLat = fromBoothNE.latitude;
    } else {
      highestLat = toBoothNE.latitude;
    }

    if (fromBoothSW.longitude < toBoothSW.longitude) {
      lowestLng = fromBoothSW.longitude;
    } else {
      lowestLng = toBoothSW.longitude;
    }

    if (fromBoothNE.longitude > toBoothNE.longitude) {
      highestBoothLng = fromBoothNE.longitude;
    } else {
      highestBoothLng = toBoothNE.longitude;
    }

    double zoom_out_lat = Math.abs((highestLat - lowestLat) * CAMERA_PADDING_PERCENT);
    double zoom_out_lng = Math.abs((highestBoothLng - lowestLng) * CAMERA_PADDING_PERCENT);

    lowestLat = lowestLat - zoom_out_lat;
    highestLat = highestLat + zoom_out_lat;
    lowestLng = lowestLng - zoom_out_lng;
    double highestLng = highestBoothLng + zoom_out_lng;

    LatLng southWest = new LatLng(lowestLat, lowestLng);
    LatLng northEast = new LatLng(highestLat, highestLng);
    return new LatLngBounds(southWest, northEast);
  }

  /**
   * Null checks cover the first call, before anything has been drawn; markers are handled by
   * showStartEndMarkers instead.
   */
  private void clearWayfinding() {
    if (mFromBoothPolygon != null) {
      mFromBoothPolygon.remove();
    }
    if (mToBoothPolygon != null) {
      mToBoothPolygon.remove();
    }
    if (mWayfindingPolyline != null) {
      mWayfindingPolyline.remove();
    }
  }

  private void showStartEndMarkers() {
    // Old markers are removed only when both exist.
    if (mFromBoothMarker != null && mToBoothMarker != null) {
      mFromBoothMarker.remove();
      mToBoothMarker.remove();
    }
    if (mToExhibitorBooth != null && mFromExhibitorBooth != null) {

      // IconGenerator renders the label text into a bitmap used as the marker icon.
      Bitmap startBmp = mIconGenerator.makeIcon(mContext.getString(R.string.start));
      mFromBoothMarker = mGoogleMap.addMarker(new MarkerOptions()
          .position(mMapPositionProvider.fromBoothToLatLng(mFromExhibitorBooth))
          .icon(BitmapDescriptorFactory.fromBitmap(startBmp)));

      Bitmap endBmp = mIconGenerator.makeIcon(mContext.getString(R.string.end));

      mToBoothMarker = mGoogleMap.addMarker(new MarkerOptions()
          .position(mMapPositionProvider.fromBoothToLatLng(mToExhibitorBooth))
          .icon(BitmapDescriptorFactory.fromBitmap(endBmp)));
    }
  }

  private class WayfindingTask extends AsyncTask<Void, Void, Collection<LatLng>> {
    @Override
    protected Collection<LatLng> doInBackground(Void... voids) {
      // Grid coordinates from the wayfinder are converted to map positions one by one; a null or
      // empty result becomes an empty list, which onPostExecute reports as no route.
      List<Wayfinder.Coordinate> coordinates = mWayfinder.findPath(mFromExhibitorBooth, mToExhibitorBooth, mAllBooths);

      List<LatLng> list;
      if (coordinates == null || coordinates.isEmpty()) {
        list = new ArrayList<>(0);
      } else {
        list = new ArrayList<>();
        for (Wayfinder.Coordinate coordinate : coordinates) {
          list.add(mMapPositionProvider.fromBoothXYToLatLang(coordinate.getX(), coordinate.getY()));
        }
      }
      return list;

    }

    @Override
    protected void onPostExecute(Collection<LatLng> latLngs) {
      // The task can finish after the fragment has been detached; then nothing is drawn, since
      // getResources needs an attached fragment.
      if (isAdded()) {
        if (latLngs == null || latLngs.isEmpty()) {
          Toast.makeText(mContext, R.string.no_route_found, Toast.LENGTH_SHORT).show();
        } else {
          // Removes any route still on the map before the new one is added.
          if (mWayfindingPolyline != null) {
            mWayfindingPolyline.remove();
          }

          // zIndex 1000 draws the route above overlays with a lower z-index.
          PolylineOptions polylineOptions = (new PolylineOptions().width(10).color(getResources().getColor(R.color.wayfinding_path_color)).addAll(latLngs).zIndex(1000f));
          mWayfindingPolyline = mGoogleMap.addPolyline(polylineOptions);
        }

        // The camera is fitted to both booths even when no route was found, with 10 pixels of
        // padding on top of the margin added in calcLatLngBoundsForWayfinding.
        LatLngBounds latLngBounds = calcLatLngBoundsForWayfinding(mFromExhibitorBooth, mToExhibitorBooth);
        mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, 10));
      }
    }
  }

}
