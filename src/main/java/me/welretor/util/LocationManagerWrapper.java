/*
 * Keeps a best-known device location from the network provider and forwards each improvement to
 * one registered listener. Construction and activate both seed the location from the provider's
 * cached fix. activate then subscribes to network updates limited to five minutes or 100 metres,
 * and deactivate unsubscribes and drops the listener. Cached and live fixes alike pass through
 * trySetLocation, which keeps a fix only when isBetterLocation prefers it. After initialization
 * the stored location is not null: an empty network Location is stored when no fix exists.
 */
package me.welretor.util;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

public class LocationManagerWrapper {

    private LocationManager locationManager;
    private Location lastKnownLocation;
    private LocalLocationListener localLocationListener;


    private LocationListener networkListener = new ThisLocationListener();
    private static final int FIVE_MINUTES = 1000 * 60 * 5;

    public LocationManagerWrapper(LocationManager locationManager) {
        this.locationManager = locationManager;

        initializeLocation();
    }

    /**
     * The listener is replaced before re-seeding, so a better cached fix is reported to the new
     * listener at once. Updates are requested only while the network provider is enabled;
     * activating with it off subscribes to nothing.
     */
    public synchronized void  activate(LocalLocationListener localLocationListener) {
        this.localLocationListener = localLocationListener;

        initializeLocation();

        if (locationManager.isProviderEnabled( LocationManager.NETWORK_PROVIDER )) {
            locationManager.requestLocationUpdates( LocationManager.NETWORK_PROVIDER, FIVE_MINUTES, 100.0f, networkListener  );
        }
    }

    /**
     * After this no live fixes arrive, and none are forwarded until activate is called again.
     */
    public synchronized void deactivate() {
        locationManager.removeUpdates(networkListener);

        this.localLocationListener = null;

    }

    public synchronized Location getLastKnownLocation() {
        return lastKnownLocation;
    }


    protected boolean isBetterLocation( Location location, Location currentBestLocation ) {
        // A null current best accepts anything, including null; a null candidate is rejected only
        // when a current fix exists.
        if ( currentBestLocation == null ) {
            return true;
        } else if ( location == null ) {
            return false;
        }

        long timeDelta = location.getTime() - currentBestLocation.getTime();

        boolean isSignificantlyNewer = timeDelta > FIVE_MINUTES;
        boolean isSignificantlyOlder = timeDelta < -FIVE_MINUTES;
        boolean isNewer = timeDelta > 0;

        if ( isSignificantlyNewer ) {
            return true;
        } else if ( isSignificantlyOlder ) {
            return false;
        }

        // getAccuracy is a radius, so a negative delta means a tighter fix; the float difference
        // is truncated to int. Example: a fix 2 minutes newer with accuracy 30 against 20 gives a
        // delta of 10, which is not 25 or more tighter but within 200, so it wins only if the
        // provider matches.
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > -25;
        boolean isMoreAccurate = accuracyDelta < -50;
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;
        boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());

        if ( isMoreAccurate ) {
            return true;
        } else if ( isNewer && !isLessAccurate ) {
            return true;
        } else if ( isNewer && !isSignificantlyLessAccurate && isFromSameProvider ) {
            return true;
        }
        return false;
    }

    /**
     * Two null providers count as the same.
     */
    private boolean isSameProvider( String provider1, String provider2 ) {
        if ( provider1 == null ) {
            return provider2 == null;
        }
        return provider1.equals( provider2 );
    }



    /**
     * Runs under the instance lock shared with the other synchronized methods, and the listener
     * callback is invoked on the caller's thread while that lock is still held.
     */
    protected synchronized void trySetLocation(Location newLocation) {
        System.out.println("LocationManagerWrapper.trySetLocation() " + newLocation);
        if (isBetterLocation(newLocation, lastKnownLocation)) {
            lastKnownLocation = newLocation;

            if (localLocationListener != null) {
                localLocationListener.onLocationChanged(lastKnownLocation);
            }
        }
    }



    protected synchronized void initializeLocation() {

        if ( locationManager.isProviderEnabled( LocationManager.NETWORK_PROVIDER)) {
            Location locationNetwork = locationManager.getLastKnownLocation( LocationManager.NETWORK_PROVIDER );

            if (locationNetwork != null) {
                trySetLocation(locationNetwork);
            }

        } else {
            System.out.println("LocationManagerWrapper.initializeLocation() NETWORK NOT ENABLED");
        }

        // The empty Location has time 0, so any later real fix is more than five minutes newer and
        // replaces it.
        if (lastKnownLocation == null) {
            System.out.println("LocationManagerWrapper.initializeLocation() SET DEFAULT LOCATION");
            lastKnownLocation = new Location(LocationManager.NETWORK_PROVIDER);
        }
    }


    /**
     * Receives live network fixes and passes non-null ones to trySetLocation; the provider status
     * callbacks do nothing.
     */
    private class ThisLocationListener implements LocationListener{

        @Override
        public void onLocationChanged(Location location) {
            if (location != null) {
                System.out.println("LocationManagerWrapper.onLocationChanged()");
                trySetLocation(location);
            } else {
                System.out.println("LocationManagerWrapper.onLocationChanged() NULL!!!");
            }
        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {

        }

        @Override
        public void onProviderEnabled(String s) {

        }

        @Override
        public void onProviderDisabled(String s) {

        }
    }
}
