package me.welretor.webnotif;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import me.dm7.barcodescanner.zbar.Result;
import me.welretor.Phone;
import me.welretor.SignInEventPickerActivity;
import me.welretor.ui.ActivityFeedFragmentActivity;
import me.welretor.ui.QRCodeActivity;
import me.welretor.ui.UpdateFragmentActivity;
import me.welretor.ui.WebViewActivity;
import me.welretor.ui.phone.ItemDetailsFragmentActivity;
import me.welretor.ui.phone.WebsiteFragmentActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The web micro apps, the badge, about, update and the QR code micro app, run from the start as ada. */
@RunWith(RobolectricTestRunner.class)
public class WebAppsTest {

    static Phone ada() {
        Phone phone = Phone.signedInTo("WelreTor Summit", "ada@welretor.example", "ada-pass");
        for (int i = 0; i < 30 && phone.activity() instanceof SignInEventPickerActivity; i++) {
            phone.settle(); // the data dump can take longer than one settle on a busy machine
        }
        return phone;
    }

    /** The page the shown web view loaded (nothing renders it here). */
    static String page(Phone phone) {
        return loadedUrl(phone.activity().getWindow().getDecorView());
    }

    private static String loadedUrl(View view) {
        if (view instanceof WebView && view.isShown()) {
            return shadowOf((WebView) view).getLastLoadedUrl();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String url = loadedUrl(((ViewGroup) view).getChildAt(i));
            if (url != null) {
                return url;
            }
        }
        return null;
    }

    @Test
    public void webPagesPhotoFeedBadgeAboutAndUpdate() {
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
    }

    @Test
    public void theAppsOwnLinksOpenInItsWebView() {
        Phone phone = new Phone().launch().tap("Privacy policy");
        assertEquals(WebViewActivity.class, phone.activity().getClass());
        assertTrue(String.valueOf(page(phone)), page(phone).endsWith("/privacy"));
    }

    @Test
    public void aScannedCodeOpensItsScreen() {
        Phone phone = ada();
        // the camera's zbar library cannot load here: the scanner's result is handed in
        QRCodeActivity scanner = Robolectric.buildActivity(QRCodeActivity.class).get();
        Result result = new Result();
        result.setContents("dd://item/1003");
        scanner.handleResult(result);
        phone.activity().startActivity(shadowOf(scanner).getNextStartedActivity());
        phone.settle();
        assertEquals(ItemDetailsFragmentActivity.class, phone.activity().getClass());
        assertTrue(phone.screen(), phone.screen().contains("Testing Android Apps on the JVM"));
        while (shadowOf(scanner).getNextStartedActivity() != null) {
            // the started activities are recorded app-wide: skip the ones the item screen started
        }
        result.setContents("http://127.0.0.1/web/welcome");
        scanner.handleResult(result);
        assertEquals(WebsiteFragmentActivity.class.getName(), shadowOf(scanner).getNextStartedActivity().getComponent().getClassName());
        result.setContents("just some text");
        scanner.handleResult(result);
        // a code the app cannot handle asks whether to scan again
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
