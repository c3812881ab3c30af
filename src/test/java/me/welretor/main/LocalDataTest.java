package me.welretor.main;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import me.welretor.Phone;
import me.welretor.Server;
import me.welretor.SignInEventPickerActivity;
import me.welretor.cache.UserContextCache;
import me.welretor.cache.UserContextCacheImpl;
import me.welretor.db.tables.ItemTable;
import me.welretor.db.tables.UserSyncTable;
import me.welretor.job.ApiJobManager;
import me.welretor.job.FollowerJob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * Issue 4: the data dump and the user dump the event picker downloads are stored and read back through DDProvider; a
 * job changes the device's data first and puts it back when the server refuses.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalDataTest {

    @Test
    public void theDumpsOfTheChosenEventAreReadBackThroughTheProvider() {
        Server.ensureStarted();
        // chloe has one event: the picker takes it by itself
        Phone phone = new Phone().launch().type("Email address", "chloe@welretor.example").tap("Continue")
                .type("Password", "chloe-pass").tap("Sign in").settleWhile(SignInEventPickerActivity.class);
        ContentResolver resolver = phone.activity().getContentResolver();

        UserContextCache cache = UserContextCacheImpl.getInstance();
        String found = count(resolver, ItemTable.buildGetByTopicUri("202")) + " speakers, "
                + count(resolver, ItemTable.buildDaysInAgendaUri("201")) + " agenda start dates, "
                + "bookmarks " + (cache.isFavorite("1005") && cache.isFavorite("1007"))
                + ", follows ada " + cache.isFollowing("101")
                + ", poll 701 answer " + cache.getPollAnswerOptionId("701");
        assertEquals("3 speakers, 8 agenda start dates, bookmarks true, follows ada true, poll 701 answer 7013", found);
    }

    private static int count(ContentResolver resolver, Uri uri) {
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            return cursor.getCount();
        }
    }

    @Test
    public void aJobTheServerRefusesRollsItsLocalChangeBack() throws InterruptedException {
        Phone phone = Phone.signedInTo("WelreTor Summit", "ada@welretor.example", "ada-pass");
        UserContextCache cache = UserContextCacheImpl.getInstance();
        // a follow of someone the event's server doesn't know: shown on the device at once, refused by the server
        ApiJobManager.getInstance(phone.activity()).addJobInBackground(new FollowerJob("999"));
        for (int i = 0; i < 100 && !cache.isFollowing("999"); i++) {
            Thread.sleep(20);
        }
        assertEquals(true, cache.isFollowing("999"));
        phone.settle();
        assertFalse(cache.isFollowing("999"));
        try (Cursor follows = phone.activity().getContentResolver().query(UserSyncTable.CONTENT_URI,
                null, UserSyncTable.UserSyncColumns.MAPPING_ID + "=?", new String[]{"999"}, null)) {
            assertEquals(0, follows.getCount());
        }
    }
}
