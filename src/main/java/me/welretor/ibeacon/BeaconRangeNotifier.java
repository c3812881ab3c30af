/*
 * Receives each ranging batch from the beacon library. It wraps every raw Beacon in a DDBeacon and
 * hands the whole list to SeenBeaconManager, which was given the BeaconNotificationManager used
 * for notifications. It then reports one "state" metric listing the tracking objects of the batch.
 * The application context is kept so this long-lived callback does not hold the service or an
 * activity.
 */
package me.welretor.ibeacon;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import me.welretor.analytics.MetricBuilder;
import me.welretor.analytics.TrackerHelper;
import me.welretor.cloudconfig.CloudConfigSetting;
import me.welretor.util.CloudConfigFileManager;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

public class BeaconRangeNotifier implements RangeNotifier
{
    private Context mContext;
    private SeenBeaconManager mSeenBeaconManager;

    public BeaconRangeNotifier(Context context)
    {
        // Taken before building the managers so both share the application context.
        mContext = context.getApplicationContext();
        BeaconNotificationManager notificationManager = new BeaconNotificationManager(mContext);
        mSeenBeaconManager = new SeenBeaconManager(mContext, notificationManager);
    }

    @Override
    public void didRangeBeaconsInRegion(Collection<Beacon> collection, Region region)
    {
        CloudConfigFileManager.isSettingEnabled(mContext, CloudConfigSetting.EXHIBITOR_ADVERTISING_ENABLED);

        List<DDBeacon> monitoredBeacons = new ArrayList<DDBeacon>();
        List<Beacon> beaconsForReporting = new ArrayList<Beacon>();
        // Each beacon is wrapped exactly once, and both lists stay in the same order and size.
        for (Beacon beacon : collection)
        {
            DDBeacon monitoredBeacon = new DDBeacon(beacon);
            beaconsForReporting.add(beacon);
            monitoredBeacons.add(monitoredBeacon);
        }

        // Called even for an empty batch, so SeenBeaconManager sees every ranging cycle.
        mSeenBeaconManager.processBeacons(monitoredBeacons);

        // Track all beacons seen
        if (!beaconsForReporting.isEmpty())
        {
            List<TrackerHelper.TrackedBeacon> trackedBeacons = new ArrayList<TrackerHelper.TrackedBeacon>();

            for (DDBeacon ddBeacon : monitoredBeacons)
            {
                TrackerHelper.TrackedBeacon trackedBeacon = ddBeacon.getBeaconTrackingObject();
                // Beacons without a tracking object are dropped. A batch of three where one has
                // none reports two entries, and the reported list can even be empty.
                if (trackedBeacon != null)
                {
                    trackedBeacons.add(trackedBeacon);
                }
            }

            MetricBuilder.create()
                    .setMetricType("state")
                    .setIdentifier("beacons")
                    .addMetadata("Beacons", trackedBeacons)
                    .track();
        }
    }
}
