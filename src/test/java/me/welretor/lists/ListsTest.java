package me.welretor.lists;

import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSearchManager;

import java.util.List;

import me.welretor.Answer;
import me.welretor.Phone;
import me.welretor.api.ServerApi;
import me.welretor.db.tables.FilterTable;
import me.welretor.model.ItemFavorite;
import me.welretor.model.Lead;
import me.welretor.ui.ItemDetailsWebView;
import me.welretor.ui.MapsActivity;
import me.welretor.ui.SearchActivity;
import me.welretor.ui.exhibitor.ExhibitorGridFragmentActivity;
import me.welretor.ui.phone.ItemDetailsFragmentActivity;
import me.welretor.ui.phone.ItemsWithDescriptionFragmentActivity;
import me.welretor.ui.phone.WebsiteFragmentActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Lists and exhibitors (jobs 22-27), each from the start: sign in, pick the event, open the micro app from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class ListsTest {

    private final Phone phone = Phone.signedInTo("WelreTor Summit", "ada@welretor.example", "ada-pass");

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void topicListsShowSectionsSearchSpeakersAndFiles() {
        String speakers = phone.drawer("Speakers").screen();
        assertTrue(speakers, speakers.contains("H\n  GH\n  Grace Hopper\n  Rear Admiral, US Navy\n  J\n  KJ\n  Katherine Johnson"));
        String found = phone.tap("Search").type("search_src_text", "grace").screen();
        assertTrue(found, found.contains("Grace Hopper") && !found.contains("Katherine Johnson"));
        String speaker = phone.tap("Grace Hopper").screen();
        assertEquals(ItemDetailsFragmentActivity.class, phone.activity().getClass());
        assertTrue(speaker, speaker.contains("Opening Keynote"));
        phone.back();
        phone.drawer("Documents").tap("Venue guide");
        assertEquals(WebsiteFragmentActivity.class, phone.activity().getClass());
    }

    @Test
    public void subjectsAndGroupsOpenTheirItems() {
        String subjects = phone.drawer("Subjects").screen();
        assertTrue(subjects, subjects.contains("Artificial Intelligence") && subjects.contains("Mobile"));
        String mobile = phone.tap("Mobile").screen();
        assertEquals(ItemsWithDescriptionFragmentActivity.class, phone.activity().getClass());
        assertTrue(mobile, mobile.contains("Java on Android") && mobile.contains("Offline Sync") && !mobile.contains("Privacy by Design"));
        phone.back();
        String tracks = phone.drawer("Tracks").tap("Artificial Intelligence").screen();
        assertTrue(tracks, tracks.contains("Machine Learning on Device") && !tracks.contains("Offline Sync"));
    }

    @Test
    public void itemDetailsShowTheItemsInfo() {
        String item = phone.drawer("Sponsors").tap("Gold Sponsor: Acme Robotics").screen();
        assertEquals(ItemDetailsFragmentActivity.class, phone.activity().getClass());
        assertTrue(item, item.contains("Info") && item.contains("Gold Sponsor: Acme Robotics") && item.contains("Add a review")
                && item.contains("No activity yet"));
        ItemDetailsWebView web = find(phone.activity().getWindow().getDecorView(), ItemDetailsWebView.class);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Thanks to Acme Robotics for the expo hall."));
    }

    @Test
    public void exhibitorsShowTheNameGridFilterGroupTabsAndSearch() {
        String grid = phone.drawer("Exhibitors").screen();
        assertTrue(grid, grid.contains("Acme Robotics\n  Globex Software\n  Initech Maps\n  Umbrella Devices"));
        String industry = phone.tap("Industry").screen();
        assertTrue(industry, industry.contains("Hardware\n  2 exhibitors\n  Software\n  2 exhibitors"));
        String software = phone.tap("Software").screen();
        assertEquals(ExhibitorGridFragmentActivity.class, phone.activity().getClass());
        assertTrue(software, software.contains("Globex Software\n  Initech Maps") && !software.contains("Acme"));
        String found = phone.back().tap("All").tap("Search").type("search_src_text", "glob").screen();
        assertTrue(found, found.contains("Globex Software") && !found.contains("Initech Maps"));
        // the filter groups load again (a sync): the search still reaches the shown page
        phone.activity().getContentResolver().notifyChange(FilterTable.CONTENT_URI, null);
        found = phone.settle().tap("Search").type("search_src_text", "init").screen();
        assertTrue(found, found.contains("Initech Maps") && !found.contains("Globex Software"));
    }

    @Test
    public void anExhibitorProfileBookmarksRequestsInformationMessagesAndShowsItsBooth() throws InterruptedException {
        String profile = phone.drawer("Exhibitors").tap("Globex Software").screen();
        assertTrue(profile, profile.contains("Booth A14") && profile.contains("https://globex.welretor.example")
                && profile.contains("info@globex.welretor.example") && profile.contains("Software"));
        phone.tap("https://globex.welretor.example");
        assertEquals(WebsiteFragmentActivity.class, phone.activity().getClass());
        phone.back().tap("Booth A14");
        assertEquals(MapsActivity.class, phone.activity().getClass());
        phone.back().menu("menu_bookmark");
        String asked = phone.tap("Request information").screen();
        assertTrue(asked, asked.contains("Request sent") && asked.contains("https://globex.welretor.example"));
        assertTrue(phone.tap("Send a message").menu("Send").screen().contains("[toast: Please enter a message]"));
        String sent = phone.type("Type your message", "Can we meet at 3?").menu("Send").screen();
        assertTrue(sent, sent.contains("[toast: Message sent]"));

        Answer<List<Lead>> lead = new Answer<>();
        ServerApi.cancelInformationRequest("1202", lead);
        assertNull(lead.await().error);
        Answer<ItemFavorite> bookmark = new Answer<>();
        ServerApi.deleteFavorite("101", "1202", bookmark);
        assertNull(bookmark.await().error);
    }

    /** The system's search dialog (not here): it keeps what the app hands it when the search key opens it. */
    @Implements(SearchManager.class)
    public static class SystemSearch extends ShadowSearchManager {
        static Bundle appData;

        @Implementation
        protected void startSearch(String query, boolean select, ComponentName from, Bundle appSearchData, boolean global) {
            appData = appSearchData;
        }
    }

    @Test
    @Config(shadows = SystemSearch.class)
    public void searchingPeopleListsThoseWhoseNameMatches() {
        phone.drawer("People").activity().onSearchRequested();
        // the query typed into the dialog goes to the app's searchable activity with what the app handed the dialog
        phone.activity().startActivity(new Intent(Intent.ACTION_SEARCH).setClass(phone.activity(), SearchActivity.class)
                .putExtra(SearchManager.QUERY, "chlo").putExtra(SearchManager.APP_DATA, SystemSearch.appData));
        String found = phone.settle().screen();
        assertEquals(SearchActivity.class, phone.activity().getClass());
        assertTrue(found, found.contains("Chloe Diaz") && !found.contains("Ben Carter"));
    }
}
