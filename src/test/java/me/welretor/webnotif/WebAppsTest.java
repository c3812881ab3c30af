package me.welretor.webnotif;

import android.content.ContentValues;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.IOException;

import me.welretor.Phone;
import me.welretor.R;
import me.welretor.WelreTorApplication;
import me.welretor.api.services.ImageUploadService;
import me.welretor.db.tables.ItemTable;
import me.welretor.leads.ShadowZBarScannerView;
import me.welretor.ui.ActivityFeedFragmentActivity;
import me.welretor.ui.TTUrlFragmentActivity;
import me.welretor.ui.UpdateFragmentActivity;
import me.welretor.ui.VideoViewActivity;
import me.welretor.ui.WebViewActivity;
import me.welretor.ui.phone.ItemDetailsFragmentActivity;
import me.welretor.ui.phone.WebsiteFragmentActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The web micro apps, the badge, about, update and the QR code micro app, run from the start as ada. */
@RunWith(RobolectricTestRunner.class)
public class WebAppsTest {

    static Phone ada() {
        return ada("WelreTor Summit");
    }

    static Phone ada(String event) {
        return Phone.signedInTo(event, "ada@welretor.example", "ada-pass");
    }

    /** The page the shown web view loaded (nothing renders it here). */
    static String page(Phone phone) {
        return shadowOf(webView(phone)).getLastLoadedUrl();
    }

    private static WebView webView(Phone phone) {
        return (WebView) phone.shown(view -> view instanceof WebView).get(0);
    }

    @Test
    public void webPagesPhotoFeedBadgeAboutAndUpdate() throws IOException {
        Phone phone = ada().drawer("Welcome");
        assertTrue(phone.screen(), page(phone).endsWith("/web/welcome"));
        // the photo feed and about are the server's pages, signed for the user
        phone.drawer("Photos");
        assertTrue(page(phone), page(phone).contains("/web/photofeed.aspx?") && page(phone).contains("oauth_token=101"));
        phone.drawer("About");
        assertTrue(page(phone), page(phone).contains("/web/about.aspx?") && page(phone).contains("oauth_signature="));
        phone.drawer("My Badge");
        assertTrue(phone.screen(), phone.screen().contains("Ada Lovelace\n  WR-101"));
        phone.drawer("Post an Update");
        assertEquals(UpdateFragmentActivity.class, phone.activity().getClass());
        phone.type("What's happening?", "Robots at A12 #expo").menu("menu_post");
        assertTrue(phone.screen().contains("[toast: Update posted]"));
        assertEquals(ActivityFeedFragmentActivity.class, phone.activity().getClass());

        // a photo whose upload fails is not told as uploaded
        File photo = File.createTempFile("update", ".png");
        phone.png(photo);
        phone.network(false);
        ImageUploadService.uploadCheckinPhoto(phone.activity(), "1", Uri.fromFile(photo));
        phone.settle().network(true);
        assertFalse(ShadowToast.showedToast("Photo uploaded"));

        // an item stored without a name: the update screen opens without it
        ContentValues noName = new ContentValues();
        noName.putNull(ItemTable.ItemColumns.NAME);
        phone.activity().getContentResolver().update(ItemTable.buildItemUri("1001"), noName, null, null);
        assertEquals(UpdateFragmentActivity.class, phone.open("dd-me.welretor://42/update/1001").activity().getClass());
    }

    @Test
    public void theAppsOwnLinksOpenInItsWebView() {
        Phone phone = new Phone().launch().tap("Privacy policy");
        assertEquals(WebViewActivity.class, phone.activity().getClass());
        assertTrue(String.valueOf(page(phone)), page(phone).endsWith("/privacy"));
    }

    @Test
    @Config(shadows = ShadowZBarScannerView.class)
    public void aScannedCodeOpensItsScreen() {
        Phone phone = ada().drawer("Scan a Code").scan("just some text");
        // a code the app cannot handle asks whether to scan again
        assertTrue(phone.screen(), phone.screen().contains("[dialog]"));
        phone.tap("Yes").scan("dd://item/1003");
        assertEquals(ItemDetailsFragmentActivity.class, phone.activity().getClass());
        assertTrue(phone.screen(), phone.screen().contains("Testing Android Apps on the JVM"));
        phone.back().drawer("Scan a Code").scan(WelreTorApplication.getInstance().getWebviewUrl() + "/welcome");
        assertEquals(WebsiteFragmentActivity.class, phone.activity().getClass());
    }

    @Test
    public void theEventsStartLinkOpensItsMicroApp() {
        // the Lisbon meetup starts on its StartAppUrl, tt://agenda/251, instead of the activity feed
        Phone phone = ada("WelreTor Meetup Lisbon");
        assertEquals(TTUrlFragmentActivity.class, phone.activity().getClass());
        assertTrue(phone.screen(), phone.screen().contains("Lightning Talks"));
    }

    @Test
    public void theWebVenueMapShowsTheServersMapAndOpensTheClickedItem() {
        // the Lisbon meetup's config asks for the old (web) venue map
        Phone phone = ada("WelreTor Meetup Lisbon").drawer("Venue Map");
        String url = page(phone);
        assertTrue(url, url.contains("/web/map.aspx?") && url.contains("oauth_token=151"));
        // the page's script calls the map's handler with the item clicked on
        Object handler = shadowOf(webView(phone)).getJavascriptInterface("AndroidMapHandler");
        ReflectionHelpers.callInstanceMethod(handler, "click", ClassParameter.from(int.class, 2001));
        phone.settle();
        assertEquals(ItemDetailsFragmentActivity.class, phone.activity().getClass());
        assertTrue(phone.screen(), phone.screen().contains("Lightning Talks"));
    }

    @Test
    public void aVideoOfAWebPagePlaysFullScreen() {
        Phone phone = ada().drawer("Photos");
        // the web engine (not here) shows a page's video full screen in a VideoView holding its source
        Uri clip = Uri.parse(WelreTorApplication.getInstance().getWebviewUrl() + "/clip.mp4");
        VideoView video = new VideoView(phone.activity());
        ReflectionHelpers.setField(video, "mUri", clip);
        FrameLayout fullScreen = new FrameLayout(phone.activity());
        fullScreen.addView(video);
        video.setFocusable(true);
        video.requestFocus();
        shadowOf(webView(phone)).getWebChromeClient().onShowCustomView(fullScreen, null);
        phone.settle();
        assertEquals(VideoViewActivity.class, phone.activity().getClass());
        VideoView player = (VideoView) phone.activity().findViewById(R.id.video_view);
        assertEquals(clip.toString(), shadowOf(player).getVideoURIString());
        assertEquals(ShadowVideoView.START, shadowOf(player).getCurrentVideoState());
    }
}
