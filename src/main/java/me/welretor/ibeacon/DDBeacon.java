package me.welretor.ibeacon;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import me.welretor.analytics.TrackerHelper;
import me.welretor.db.tables.BeaconMessagesTable;
import me.welretor.model.BeaconMessage;
import me.welretor.ui.itemlists.UtilCursor;
import me.welretor.util.DDLog;

import org.altbeacon.beacon.Beacon;

/**
 * A ranged iBeacon (uuid, major, minor) as the app sees it: the event's beacon messages that it triggers, the
 * item it stands for and its tracking record.
 */
public class DDBeacon {

    private static final String TAG = "DDBeacon";

    private final String mUuid;
    private final int mMajorId;
    private final int mMinorId;
    private final double mDistance;
    private final int mRssi;

    public DDBeacon(Beacon beacon) {
        // id1, id2 and id3 are the iBeacon uuid, major and minor.
        this(beacon.getId1().toString(), beacon.getId2().toInt(), beacon.getId3().toInt(), beacon.getDistance(),
                beacon.getRssi());
    }

    public DDBeacon(String uuid, int majorId, int minorId, double distance, int rssi) {
        // The uuid is upper-cased so equals, hashCode and the UPPER() query match whatever case it
        // came in. Locale.US avoids locale-specific case rules.
        mUuid = uuid.toUpperCase(Locale.US);
        mMajorId = majorId;
        mMinorId = minorId;
        mDistance = distance;
        mRssi = rssi;
    }

    /**
     * @return the beacon messages of this beacon that the user has not seen yet
     */
    public List<BeaconMessage> getBeaconMessagesFromBeacon(Context context) {
        List<BeaconMessage> messages = new ArrayList<BeaconMessage>();
        // Only unseen messages (has_seen = 0) are returned. A null cursor gives an empty list; a
        // read error keeps the messages read so far.
        Cursor cursor = context.getContentResolver().query(BeaconMessagesTable.CONTENT_URI,
                UtilCursor.IBeaconMessagesQuery.PROJECTION,
                "UPPER(beacon_messages.beacon_id) = ? AND beacon_messages.major_id = ? AND "
                        + "beacon_messages.minor_id = ? AND beacon_messages.has_seen = 0",
                new String[]{mUuid, String.valueOf(mMajorId), String.valueOf(mMinorId)},
                null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    messages.add(new BeaconMessage(cursor));
                }
            } catch (RuntimeException e) {
                DDLog.e(TAG, e.getMessage(), e);
            } finally {
                cursor.close();
            }
        }
        return messages;
    }

    /**
     * The item (a session's room, a booth) a beacon stands for is coded in its major and minor ids the way an
     * exhibitor's beacon codes the user id: major = id >> 16, minor = id & 0xFFFF.
     *
     * @return the id of the beacon's item
     */
    public String getBeaconItemId() {
        // The shift is done on a long so a major of 32768 or more cannot overflow an int, and the
        // mask keeps minor to 16 bits. For example, major 3 and minor 7 give 3 * 65536 + 7 =
        // 196615.
        return String.valueOf(((long) mMajorId << 16) | (mMinorId & 0xFFFFL));
    }

    public TrackerHelper.TrackedBeacon getBeaconTrackingObject() {
        return new TrackerHelper.TrackedBeacon(mUuid, mMajorId, mMinorId, mDistance, mRssi);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DDBeacon)) {
            return false;
        }
        DDBeacon other = (DDBeacon) o;
        // Distance and RSSI are left out, so the same beacon seen at another distance is equal.
        // hashCode uses the same three fields.
        return mMajorId == other.mMajorId && mMinorId == other.mMinorId && mUuid.equals(other.mUuid);
    }

    @Override
    public int hashCode() {
        return (mUuid.hashCode() * 31 + mMajorId) * 31 + mMinorId;
    }

    @Override
    public String toString() {
        return "DDBeacon{" + mUuid + ", " + mMajorId + ", " + mMinorId + ", " + mDistance + "m}";
    }
}
