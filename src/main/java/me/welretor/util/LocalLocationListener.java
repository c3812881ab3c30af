package me.welretor.util;

import android.location.Location;

/**
 * Told by {@link LocationManagerWrapper} each time a better location than the last known one arrives.
 */
public interface LocalLocationListener {

    void onLocationChanged(Location location);
}
