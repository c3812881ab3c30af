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
import me.welretor.model.UserAction;

import static org.junit.Assert.assertEquals;

/** Issue 4: the data dump and the user dump the event picker downloads are stored and read back through DDProvider. */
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
                + count(resolver, UserSyncTable.buildByTypeUri(UserAction.FAVORITE)) + " bookmarks "
                + (cache.isFavorite("1005") && cache.isFavorite("1007")) + ", follows ada " + cache.isFollowing("101")
                + ", poll 701 answer " + cache.getPollAnswerOptionId("701");
        assertEquals("3 speakers, 8 agenda start dates, 2 bookmarks true, follows ada true, poll 701 answer 7013", found);
    }

    private static int count(ContentResolver resolver, Uri uri) {
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            return cursor.getCount();
        }
    }
}
