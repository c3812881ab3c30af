/*
 * Started service that monitors one region per beacon UUID returned by the beacon-message UUID
 * query, and ranges beacons while inside a region. For exhibitor users it also advertises an
 * iBeacon derived from the user id. onStartCommand either runs the full setup (bind, scan periods,
 * asynchronous UUID load, range notifier) or, for UPDATE_BEACON_REGION, adds new UUIDs and drops
 * those no longer returned. Regions live in both mRegionList and mMonitorregionHashMap, and the
 * RegionBootstrap is rebuilt from mRegionList after each change. Ranging results reach
 * BeaconRangeNotifier after the library calls onBeaconServiceConnect.
 */
package me.welretor.ibeacon;

import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import me.welretor.WelreTorApplication;
import me.welretor.StateManager;
import me.welretor.cloudconfig.CloudConfigSetting;
import me.welretor.db.tables.BeaconMessagesTable;
import me.welretor.ui.itemlists.UtilCursor;
import me.welretor.util.CloudConfigFileManager;
import me.welretor.util.DDLog;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.BeaconTransmitter;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.powersave.BackgroundPowerSaver;
import org.altbeacon.beacon.startup.BootstrapNotifier;
import org.altbeacon.beacon.startup.RegionBootstrap;

/**
 * Notes: Broadcasting will be used by user if user is an exhibitor and
 * broadcast has been enabled from CloudConfig
 */
public class BeaconService extends Service implements BootstrapNotifier, BeaconConsumer
{
    public static final String BEACON_UUID_EXTRA = "beaconUUID";

    public static final String UUID = "51EA51F9-2455-49FE-B751-09C609C70633";
    private static final String TAG = "WelreTorBeacon";

    private static final String IBEACON_LAYOUT = "m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24";

    /**
     * Foreground cycle: scan 10 s, then pause 30 s. Background cycle: scan 10 s, then pause 120 s.
     */
    public static final long FOREGROUND_BETWEEN_SCAN_PERIOD = 30 * 1000;
    public static final long FOREGROUND_SCAN_PERIOD = 10 * 1000;
    public static final long BACKGROUND_BETWEEN_SCAN_PERIOD = 120 * 1000;
    public static final long BACKGROUND_SCAN_PERIOD = 10 * 1000;

    public static final String UPDATE_BEACON_REGION = "updateBeaconRegion";
    /**
     * Set by didEnterRegion and cleared by didExitRegion; startBeaconScanning only ranges while it
     * is true.
     */
    private boolean isInRegion = false;
    private BeaconManager beaconManager;
    private List<Region> mRegionList;
    /**
     * Only ever incremented, so region names such as "WelreTorBeacon0" and "WelreTorBeacon1" stay
     * unique even after regions are removed.
     */
    private int mCount;
    private Context mContext;
    private BeaconTransmitter mBeaconTransmitter;
    private BackgroundPowerSaver backgroundPowerSaver;
    private HashMap<Identifier, Region> mMonitorregionHashMap = new HashMap<Identifier, Region>();
    private RegionBootstrap regionBootstrap;
    private RangeNotifier rangeNotifier;
    /**
     * Used as query tokens so the single completion callback in updateRanging can tell an initial
     * load from a stale-region cleanup.
     */
    public static final int ADD_UUIDS_TO_RANGING = 432;
    public static final int REMOVE_STALE_UUIDS_FROM_RANGING = 433;

    /**
     * The action decides the path in onStartCommand: UPDATE_BEACON_REGION adds these UUIDs, and
     * any other action runs the full setup.
     */
    public static Intent createIntent(Context context, ArrayList<String> uuidList, String action)
    {
        Intent intent = new Intent(context, BeaconService.class);
        intent.setAction(action);
        intent.putStringArrayListExtra(BEACON_UUID_EXTRA, uuidList);
        return intent;
    }

    public void startBeaconScanning()
    {
        if (isInRegion)
        {
            try
            {
                if (mRegionList != null)
                {
                    for (Region region : mRegionList)
                    {
                        beaconManager.startRangingBeaconsInRegion(region);
                    }
                }
            }
            catch (RemoteException e)
            {
                DDLog.e(DDLog.DEFAULT_TAG, e.getMessage(), e);
            }
        }
    }

    /**
     * Stops ranging in every known region before unbinding. Monitoring and the bootstrap are left
     * to onDestroy.
     */
    public void stopBeaconScanning()
    {
        try
        {
            if (beaconManager != null)
            {
                if (mRegionList != null)
                {
                    for (Region region : mRegionList)
                    {
                        beaconManager.stopRangingBeaconsInRegion(region);
                    }
                }

                beaconManager.unbind(this);
            }
        }
        catch (RemoteException e)
        {
            DDLog.e(DDLog.DEFAULT_TAG, e.getMessage(), e);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // mContext must be set first, because getApplicationContext and every helper below read
        // it.
        mContext = getBaseContext().getApplicationContext();
        beaconManager = BeaconManager.getInstanceForApplication(mContext);
        if (checkValidEnvironment(beaconManager))
        {
            // A null intent also takes the full setup path, since START_STICKY restarts deliver no
            // intent.
            if (intent == null
                    || intent.getAction() == null
                    || !intent.getAction().equals(UPDATE_BEACON_REGION))
            {
                setupBeaconManager();

                if (checkTransmitPrerequisites(beaconManager))
                {
                    startTransmitting();
                }
            }
            else if (intent.getExtras() != null && intent.getExtras().get(BEACON_UUID_EXTRA) != null)
            {
                // Extras missing the UUID list are ignored, leaving current regions unchanged.
                addRegions(intent.getExtras().getStringArrayList(BEACON_UUID_EXTRA));
            }
        }
        else
        {
            DDLog.e(TAG, "Stopping the beacon service");
            stopSelf();
        }
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public void onBeaconServiceConnect()
    {
        try
        {
            // The notifier is assigned in setupBeaconManager, which calls bind before creating it,
            // and is installed here once the library connects.
            beaconManager.setRangeNotifier(rangeNotifier);
        }
        catch (Exception e)
        {
            DDLog.e(TAG, e.toString());
        }
    }

    /**
     * Returns the context captured in onStartCommand, which the beacon library uses through the
     * consumer interface; it is null before the first start command.
     */
    @Override
    public Context getApplicationContext()
    {
        return mContext;
    }

    @Override
    public void didEnterRegion(Region region)
    {
        // Ranging starts only for the region just entered, not for all regions.
        isInRegion = true;
        try
        {
            beaconManager.startRangingBeaconsInRegion(region);
        }
        catch (RemoteException e)
        {
            DDLog.e(TAG, e.getMessage(), e);
        }
    }

    @Override
    public void didExitRegion(Region region)
    {
        isInRegion = false;
        try
        {
            beaconManager.stopRangingBeaconsInRegion(region);
        }
        catch (RemoteException e)
        {
            DDLog.e(TAG, e.getMessage(), e);
        }
    }

    @Override
    public void didDetermineStateForRegion(int i, Region region)
    {
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public void onDestroy()
    {
        // Stops ranging and unbinds first, then stops advertising and the bootstrap, then clears
        // the manager reference held by the application.
        stopBeaconScanning();
        if (mBeaconTransmitter != null)
        {
            mBeaconTransmitter.stopAdvertising();
        }
        if (regionBootstrap != null)
        {
            regionBootstrap.disable();
        }
        WelreTorApplication.getInstance().setBeaconManager(null);
        super.onDestroy();
    }

    /**
     * UUIDs already mapped are skipped to avoid duplicate regions. The REMOVE query then drops
     * every mapped UUID the database no longer returns.
     */
    private void addRegions(List<String> beaconUUIDList)
    {
        for (String beaconUUID : beaconUUIDList)
        {
            Identifier uuid = Identifier.parse(beaconUUID);
            if (!mMonitorregionHashMap.containsKey(uuid))
            {
                startScanningForBeaconsInRegion(uuid);
            }
        }
        updateRanging(REMOVE_STALE_UUIDS_FROM_RANGING);
    }

    private void startTransmitting()
    {
        String userId = StateManager.getUserId(mContext);
        try
        {
            // A non-numeric or null user id throws NumberFormatException, which is logged and
            // leaves any previous transmitter as it was.
            int userIdInt = Integer.parseInt(userId);

            // Extract a major and minor ID from the user id.
            int major = majorIdForExhibitor(userIdInt);
            int minor = minorIdForExhibitor(userIdInt);
            // The old transmitter is stopped before being replaced, so only one advertisement
            // runs.
            if (mBeaconTransmitter != null)
            {
                mBeaconTransmitter.stopAdvertising();
            }
            mBeaconTransmitter = new BeaconTransmitter(mContext, new BeaconParser().setBeaconLayout(IBEACON_LAYOUT));
            Beacon beacon = new Beacon.Builder()
                    .setId1(UUID)
                    .setId2("" + major) // Major
                    .setId3("" + minor) // Minor
                    .setManufacturer(0x0000)
                    .setTxPower(-59)
                    .setDataFields(Arrays.asList(new Long[]
                            {0l}))
                    .build();

            mBeaconTransmitter.startAdvertising(beacon);
        }
        catch (NumberFormatException e)
        {
            DDLog.e(TAG, e.toString());
        }
    }

    /**
     * Upper bits of the user id: 70000 >> 16 gives major 1.
     */
    private int majorIdForExhibitor(int userId)
    {
        return userId >> 16;
    }

    /**
     * Lower 16 bits of the user id: 70000 & 65535 gives minor 4464. Major and minor together map
     * back to the id as major * 65536 + minor.
     */
    private int minorIdForExhibitor(int userId)
    {
        return 65535 & userId;
    }

    private void setupBeaconManager()
    {
        // The parser is added only while no consumer is bound, so it is not appended again while a
        // binding exists.
        if (!beaconManager.isAnyConsumerBound())
        {
            // Register the iBeacon byte layout so the library can detect iBeacons
            beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout(IBEACON_LAYOUT));
        }
        beaconManager.bind(this);
        beaconManager.setForegroundScanPeriod(FOREGROUND_SCAN_PERIOD);
        beaconManager.setForegroundBetweenScanPeriod(FOREGROUND_BETWEEN_SCAN_PERIOD);
        beaconManager.setBackgroundScanPeriod(BACKGROUND_SCAN_PERIOD);
        beaconManager.setBackgroundBetweenScanPeriod(BACKGROUND_BETWEEN_SCAN_PERIOD);

        backgroundPowerSaver = new BackgroundPowerSaver(mContext);
        // Starts a fresh region list that the asynchronous ADD query fills later, so no regions
        // exist right after setup returns.
        mRegionList = new ArrayList<Region>();
        updateRanging(ADD_UUIDS_TO_RANGING);

        rangeNotifier = new BeaconRangeNotifier(mContext);

        WelreTorApplication.getInstance().setBeaconManager(beaconManager);
    }

    private void startScanningForBeaconsInRegion(Identifier uuid)
    {
        // The region matches this UUID with any major and minor.
        Region region = new Region(TAG + mCount, uuid, null, null);
        mCount++;
        mRegionList.add(region);
        try
        {
            beaconManager.startMonitoringBeaconsInRegion(region);
        }
        catch (RemoteException e)
        {
            DDLog.e(TAG, e.toString());
        }
        mMonitorregionHashMap.put(uuid, region);
        // Each new region rebuilds the bootstrap, so loading n UUIDs creates and disables n-1
        // intermediate bootstraps.
        setupRegionBootStrap();
    }

    /**
     * True only when the user is logged in, beacon notifications are on, and the manager reports
     * Bluetooth LE available. Any exception, including from the availability check, yields false.
     */
    private boolean checkValidEnvironment(BeaconManager beaconManager)
    {
        boolean enabled = false;
        try
        {
            enabled = (StateManager.isLoggedIn(mContext)
                    && StateManager.isBeaconNotificationEnabled(mContext)
                    && beaconManager.checkAvailability());
        }
        catch (Exception e)
        {
            DDLog.e(DDLog.DEFAULT_TAG, e.getMessage(), e);
        }

        return enabled;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private boolean checkTransmitPrerequisites(BeaconManager beaconManager)
    {
        boolean canTransmit = false;

        if (StateManager.isCurrentUserAnExhibitor(mContext)
                && CloudConfigFileManager.isSettingEnabled(mContext, CloudConfigSetting.EXHIBITOR_ADVERTISING_ENABLED))
        {
            if (!checkValidEnvironment(beaconManager))
            {
                return false;
            }

            try
            {
                // getBluetoothLeAdvertiser only exists from Lollipop, so on older systems the call
                // fails and is caught below as NoSuchMethodError.
                BluetoothManager bluetoothManager = (BluetoothManager) getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
                BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
                BluetoothLeAdvertiser bluetoothLeAdvertiser = bluetoothAdapter.getBluetoothLeAdvertiser();

                if (bluetoothLeAdvertiser == null)
                {
                    DDLog.e(TAG, "Bluetooth LE advertising is null, device probably isn't supported");
                }
                else
                {
                    canTransmit = true;
                }
            }
            catch (NoSuchMethodError | Exception e)
            {
                DDLog.e(TAG, "Bluetooth LE advertising unavailable");
            }
        }
        else
        {
            DDLog.d(TAG, "User should not transmit iBeacon signal");
        }

        return canTransmit;
    }

    /**
     * The query runs off the main thread, and the callback applies its result according to the
     * token passed as operationType.
     */
    private void updateRanging(final int operationType)
    {
        BeaconAsyncQueryHandler asyncQueryHandler = new BeaconAsyncQueryHandler(this, new BeaconAsyncQueryHandler.AsyncQueryCallBack() {
            @Override
            public void onQueryComplete(int token, Object cookie, Cursor cursor) {
                List<Identifier> uuids = getUUIDSFromCursor(cursor);
                if (token == ADD_UUIDS_TO_RANGING)
                {
                    for (Identifier uuid : uuids)
                    {
                        startScanningForBeaconsInRegion(uuid);
                    }
                }
                else if (token == REMOVE_STALE_UUIDS_FROM_RANGING)
                {
                    // Removal goes through the iterator so entries can be deleted while walking
                    // the map. If stopping monitoring throws, that UUID stays in both the map and
                    // the list.
                    Iterator<Identifier> uuidIterator = mMonitorregionHashMap.keySet().iterator();
                    while (uuidIterator.hasNext())
                    {
                        Identifier uuid = uuidIterator.next();
                        if (!uuids.contains(uuid))
                        {
                            try
                            {
                                Region region = mMonitorregionHashMap.get(uuid);
                                beaconManager.stopMonitoringBeaconsInRegion(region);
                                mRegionList.remove(region);
                                uuidIterator.remove();
                            }
                            catch (Exception e)
                            {
                                DDLog.e(TAG, e.toString());
                            }
                        }
                    }
                    setupRegionBootStrap();
                }

            }
        });

        Uri uri = BeaconMessagesTable.buildBeaconMesssageUniqueUUIDUri();
        asyncQueryHandler.startQuery(operationType, null, uri,
                UtilCursor.IBeaconMessagesUUIDQuery.PROJECTION, null, null, null);
    }

    private void setupRegionBootStrap()
    {
        if (regionBootstrap != null)
        {
            regionBootstrap.disable();
        }
        regionBootstrap = new RegionBootstrap(this, mRegionList);
    }

    /**
     * Reads column 0 of each row as a UUID, upper-cased before parsing. A null cursor gives an
     * empty list, an error mid-way returns the UUIDs read so far, and the cursor is always closed.
     */
    private List<Identifier> getUUIDSFromCursor(Cursor cursor)
    {
        List<Identifier> uuids = new ArrayList<Identifier>();

        try
        {
            if (cursor != null)
            {
                if (cursor.moveToFirst())
                {
                    do
                    {
                        uuids.add(Identifier.parse(cursor.getString(0).toUpperCase()));
                    }
                    while (cursor.moveToNext());
                }
            }
        }
        catch (Exception e)
        {
            DDLog.e(DDLog.DEFAULT_TAG, e.toString(), e);
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }

        return uuids;
    }
}
