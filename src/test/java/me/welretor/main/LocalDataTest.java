package me.welretor.main;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import me.welretor.Phone;
import me.welretor.cache.UserContextCache;
import me.welretor.cache.UserContextCacheImpl;
import me.welretor.db.tables.UserSyncTable;
import me.welretor.job.ApiJobManager;
import me.welretor.job.FollowerJob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * A job changes the device's data first and puts it back when the server refuses (the dumps the event picker
 * stores are read back in EventTest).
 */
@RunWith(RobolectricTestRunner.class)
public class LocalDataTest {

    /**
     * This test only reads the job's local effect before and after settle.
     */
    @Test
    public void aJobTheServerRefusesRollsItsLocalChangeBack() {
        Phone phone = Phone.signedInTo("WelreTor Summit", "ada@welretor.example", "ada-pass");
        UserContextCache cache = UserContextCacheImpl.getInstance();
        // a follow of someone the event's server doesn't know: on the device once added, refused by the server later
        ApiJobManager.getInstance(phone.activity()).addJob(new FollowerJob("999"));
        assertTrue(cache.isFollowing("999"));
        // Runs the job. The server refuses the follow and the job rolls its change back.
        phone.settle();
        assertFalse(cache.isFollowing("999"));
        // The rollback must reach the database as well as the cache: no sync row may be left for
        // "999".
        try (Cursor follows = phone.activity().getContentResolver().query(UserSyncTable.CONTENT_URI,
                null, UserSyncTable.UserSyncColumns.MAPPING_ID + "=?", new String[]{"999"}, null)) {
            assertEquals(0, follows.getCount());
        }
    }
}
