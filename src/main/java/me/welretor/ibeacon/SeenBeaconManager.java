/*
 * Tracks how long each beacon message has been seen across successive scans and fires a
 * notification once its countdown runs out. processBeacons drives each scan: for every beacon it
 * fetches the messages and carries each countdown forward from the previous scan's map via
 * processBeaconMessage. It then lets checkForNotificationsToShow fire and drop expired entries,
 * replaces the countdown map with the one built for this scan, and flags fired messages as seen in
 * the content provider. A message absent from a scan drops out of the map, so its countdown
 * restarts from its full value next time. The scan timestamps persist between calls so the elapsed
 * time can be subtracted.
 */
package me.welretor.ibeacon;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import me.welretor.WelreTorApplication;
import me.welretor.R;
import me.welretor.api.ServerApi;
import me.welretor.db.tables.BeaconMessagesTable;
import me.welretor.model.BeaconMessage;

public class SeenBeaconManager {
    /**
     * Ten minutes, in milliseconds.
     */
    protected static final int TIME_BEFORE_HEADCOUNT_NOTIFICATION = 600000;

    /**
     * Wall-clock milliseconds of the last completed scan; 0 means no scan has finished yet, which
     * calcScanInterval treats as no elapsed time.
     */
    long mPreviousScanTime = 0;
    long mCurrentScanTime = 0;

    // Keyed by the BeaconMessage id
    private Map<String, BeaconMessage> mBeaconCountdownHashmap = new HashMap<String, BeaconMessage>();

    /**
     * Messages whose notification has already fired; markIgnoreBeacon appends to it, and
     * updateHasSeenBeacon writes has_seen for the whole list on every scan.
     */
    protected List<BeaconMessage> mBeaconMessagesToIgnore = new ArrayList<BeaconMessage>();



    private Context mContext;
    private BeaconNotificationManager mBeaconNotificationManager;


    SeenBeaconManager(Context context, BeaconNotificationManager beaconNotificationManager) {
        mContext = context;
        mBeaconNotificationManager = beaconNotificationManager;
    }

    public Map<String, BeaconMessage> getBeaconCountdownHashmap() {
        return mBeaconCountdownHashmap;
    }

    public void setBeaconCountdownHashmap(Map<String, BeaconMessage> beaconCountdownHashmap) {
        this.mBeaconCountdownHashmap = beaconCountdownHashmap;
    }

    public List<BeaconMessage> getBeaconIdsToIgnore() {
        return mBeaconMessagesToIgnore;
    }

    public void setBeaconIdsToIgnore(List<BeaconMessage> beaconIdsToIgnore) {
        this.mBeaconMessagesToIgnore = beaconIdsToIgnore;
    }



    /**
     * Elapsed milliseconds between two scans, or 0 on the first scan. Example: previous 10000 and
     * current 12500 give 2500, while previous 0 gives 0 whatever the current time.
     */
    public int calcScanInterval(long previousScanTime, long currentScanTime) {
        return previousScanTime == 0 ? 0 : (int) (currentScanTime - previousScanTime);
    }

    protected void processBeacons(List<DDBeacon> beacons) {
        mCurrentScanTime = System.currentTimeMillis();

        // Built fresh each scan and swapped in afterwards, so only messages seen in this scan keep
        // their countdown.
        Map<String, BeaconMessage> curBeaconHashmap = new HashMap<String, BeaconMessage>();

        BeaconMessage beaconMessage;
        DDBeacon ddBeacon;

        for (Iterator<DDBeacon> beaconIndex = beacons.iterator(); beaconIndex.hasNext(); ) {

            ddBeacon = beaconIndex.next();
            List<BeaconMessage> beaconMessages = ddBeacon.getBeaconMessagesFromBeacon(mContext);

            // Same value for every beacon in this call, because both timestamps stay fixed during
            // the loop.
            int scanInteval = calcScanInterval(mPreviousScanTime, mCurrentScanTime);

            for (Iterator<BeaconMessage> beaconMessageIndex = beaconMessages.iterator(); beaconMessageIndex.hasNext(); ) {
                beaconMessage = beaconMessageIndex.next();

                // Messages rejected for the current time are left out of the new map, so any
                // countdown they had is lost.
                if (beaconMessage.shouldProcessBeaconMessage(mCurrentScanTime) == true) {

                    Pair<String, BeaconMessage> entry = processBeaconMessage(beaconMessage, scanInteval);

                    curBeaconHashmap.put(entry.first, entry.second);
                    // May remove the entry just put above if its countdown has reached zero and
                    // the notification fired.
                    curBeaconHashmap = checkForNotificationsToShow(curBeaconHashmap, beaconMessage, ddBeacon);
                }
            }
        }

        // The swap must follow the loop, because processBeaconMessage reads the previous scan's
        // map while the loop runs.
        mBeaconCountdownHashmap = curBeaconHashmap;

        updateHasSeenBeacon();

        // Updated last so the next call measures from the start of this scan.
        mPreviousScanTime = mCurrentScanTime;

    }

    /**
     * Builds one batched update that sets has_seen to 1 for every ignored message, matching rows
     * on beacon id, major and minor, plus exact start and end times when both exist. Null list
     * means nothing is written.
     */
    private void updateHasSeenBeacon() {
        String selection, uuid, majorId, minorId;

        if (mBeaconMessagesToIgnore != null) {
            ContentResolver mContentResolver = WelreTorApplication.getInstance().getContentResolver();
            ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();

            for (BeaconMessage beaconMessage : mBeaconMessagesToIgnore) {
                uuid = beaconMessage.getBeaconId();
                // String concatenation turns the numeric ids into selection arguments.
                majorId = "" + beaconMessage.getMajorId();
                minorId = "" + beaconMessage.getMinorId();

                // Build selection
                StringBuilder selectionBuilder = new StringBuilder("beacon_messages.beacon_id = ? AND "
                        + "beacon_messages.major_id = ? AND "
                        + "beacon_messages.minor_id = ? ");
                String[] selectionArgs = new String[] {uuid, majorId, minorId};

                // If dates exist then add it to selection and selection args array
                if (beaconMessage.getStartTime() != null && beaconMessage.getEndTime() != null) {
                    long startTime = beaconMessage.getStartTime().getTime();
                    long endTime = beaconMessage.getEndTime().getTime();
                    selectionBuilder.append(" AND beacon_messages.start_time = ? AND "
                            + "beacon_messages.end_time = ? ");
                    // The array is replaced so its five entries line up with the five placeholders
                    // now in the selection.
                    selectionArgs = new String[] {uuid, majorId, minorId, Long.toString(startTime), Long.toString(endTime)};
                }

                selection = selectionBuilder.toString();

                batch.add(ContentProviderOperation.newUpdate(BeaconMessagesTable.buildUpdateBeaconUri())
                        .withSelection(selection, selectionArgs)
                        .withValue("has_seen", 1)
                        .build());
            }
            // Failures are only printed, so a failed write does not stop scan processing.
            try {
                mContentResolver.applyBatch(WelreTorApplication.getInstance().getResources().getString(R.string.provider_authority), batch);
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (OperationApplicationException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Resets the incoming message's countdown to secondsToTrigger times 1000. If the id was in the
     * previous scan's map, the stored instance is used instead and the scan interval is
     * subtracted. Example: 30 seconds gives 30000; a stored 30000 with a 5000 interval becomes
     * 25000.
     */
    protected Pair<String, BeaconMessage> processBeaconMessage(BeaconMessage beaconMessage, int scanInterval) {

        String id = beaconMessage.getId() ;

        BeaconMessage processedBeaconMsg = beaconMessage;
        processedBeaconMsg.setMillisecondsToTrigger(beaconMessage.getSecondsToTrigger()*1000);

        // Check if id exists in last hashmap
        if (mBeaconCountdownHashmap.containsKey(id)) {
            // Reusing the stored instance is what lets the countdown accumulate across scans.
            processedBeaconMsg = mBeaconCountdownHashmap.get(id);

            int millisecondsRemaining = processedBeaconMsg.getMillisecondsToTrigger()-scanInterval;
            processedBeaconMsg.setMillisecondsToTrigger(millisecondsRemaining);
        }
        return new Pair<String, BeaconMessage>(id, processedBeaconMsg);
    }

    /**
     * The caller must already have put this message's id into the map, since the lookup result is
     * dereferenced. At or below zero the notification fires, the message is added to the ignore
     * list and its entry is removed.
     */
    protected Map<String, BeaconMessage> checkForNotificationsToShow(Map<String, BeaconMessage> beaconHashmap, BeaconMessage beaconMessage, DDBeacon beacon) {

        BeaconMessage processedBeaconMessage = beaconHashmap.get(beaconMessage.getId());

        if (processedBeaconMessage.getMillisecondsToTrigger() <= 0) {
            mBeaconNotificationManager.handleBeaconNotification(beacon,processedBeaconMessage);

            // Add to mBeaconMessagesToIgnore to avoid showing multiple notifications for the same beacon
            markIgnoreBeacon(processedBeaconMessage);

            // remove cleared BeaconMessages
            beaconHashmap.remove(processedBeaconMessage.getId());
        }
        return beaconHashmap;
    }

    private void markIgnoreBeacon(BeaconMessage beaconMessage) {
        mBeaconMessagesToIgnore.add(beaconMessage);
    }

    /**
     * Reports a soft showup for the given item id to the server.
     */
    private void postSoftShowup(String itemId) {
        ServerApi.createSoftShowup(itemId);
    }
}
