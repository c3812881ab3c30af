package me.welretor;

import android.app.Activity;
import android.app.Dialog;
import android.app.IntentService;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.AbsListView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.Polyline;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

import me.dm7.barcodescanner.zbar.BarcodeFormat;
import me.dm7.barcodescanner.zbar.Result;
import me.dm7.barcodescanner.zbar.ZBarScannerView;
import me.welretor.cache.UserContextCacheImpl;
import me.welretor.job.ApiJobManager;
import me.welretor.ui.BaseNavigationDrawerFragmentActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * What a person with a phone does: starts the app from the manifest's launcher activity, taps views by their text or
 * id, types, goes back, picks menu items and looks at the screen. Activities that the app starts are started, and
 * finished ones hand their result back, as Android would. Used by the start command and by the tests.
 */
public class Phone {

    /**
     * This list and requestCodes run in parallel: index i holds an activity and the request code
     * it was started with.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<Integer> requestCodes = new ArrayList<>();
    private int toastsSeen;
    /**
     * The last intent handed to another app; screen() shows it once and then clears it.
     */
    private Intent elsewhere;
    /**
     * Kept after screen() clears elsewhere, so pick() can still answer that request.
     */
    private ShadowActivity.IntentForResult handedOut;

    public Phone launch() {
        // a new phone: the app's process starts afresh, without what an earlier test's app kept in its singletons
        ReflectionHelpers.setStaticField(EventConfigManager.class, "sInstance", null);
        ReflectionHelpers.setStaticField(UserContextCacheImpl.class, "mInstance", null);
        ReflectionHelpers.setStaticField(ApiJobManager.class, "sInstance", null);
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // -1: the launcher activity wasn't started for a result, so its finish hands nothing back.
        start(intent, -1);
        settle();
        // the splash screen waits its time on a thread of its own (real time) before it moves on
        for (int i = 0; i < 40 && activity() != null && activity().getClass().getName().equals(intent.getComponent().getClassName()); i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            settle();
        }
        return this;
    }

    /** The camera is a device: the shown scanner's result handler gets this text, as zbar's decoder hands it over. */
    public Phone scan(String contents) {
        Result result = new Result();
        result.setContents(contents);
        result.setBarcodeFormat(BarcodeFormat.QRCODE);
        ((ZBarScannerView.ResultHandler) activity()).handleResult(result);
        return settle();
    }

    /** The phone's network goes down or comes back: requests fail or get through, and the system says so. */
    public Phone network(boolean up) {
        Server.reachable(up);
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        // The broadcast tells the app's receivers; setting the active network alone notifies no
        // one.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !up));
        return this;
    }

    /** A GCM message with this payload (the server's JSON) reaches the app's receiver. */
    public Phone push(String payload) {
        // Limited to the app's package, so only its own receivers get it.
        RuntimeEnvironment.getApplication().sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .setPackage(RuntimeEnvironment.getApplication().getPackageName()).putExtra("payload", payload), null);
        return settle();
    }

    /** A link opened in another app: the system's VIEW intent for it goes to the activity of the manifest that takes it. */
    public Phone open(String url) {
        // NEW_TASK because it is started from the application context, which has no task of its
        // own.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ComponentName taker = intent.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager());
        if (taker == null) {
            throw new IllegalArgumentException("no activity takes " + url);
        }
        RuntimeEnvironment.getApplication().startActivity(intent.setComponent(taker));
        return settle();
    }

    /** The other app handed the last request (the gallery) answers it with this file, as a person picking it there. */
    public Phone pick(File file) {
        if (handedOut == null) {
            throw new IllegalStateException("no other app was asked for anything");
        }
        // Goes to the activity on top now, under the intent that was handed out, so its request
        // code matches.
        shadowOf(activity()).receiveResult(handedOut.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        return settle();
    }

    /** Launches the app and signs in with an email and password, then picks the event: ends on its main screen. */
    public static Phone signedInTo(String event, String email, String password) {
        Server.ensureStarted();
        return new Phone().launch().type("Email address", email).tap("Continue")
                .type("Password", password).tap("Sign in").tap(event).settleWhile(SignInEventPickerActivity.class);
    }

    /**
     * Settles again while this screen stays on top (a slow machine can outlast one settle's rounds: the event's data
     * download after the picker runs in the background with no sign a person could wait on).
     */
    public Phone settleWhile(Class<? extends Activity> screen) {
        // At most 30 extra settles; stops as soon as another screen is on top.
        for (int i = 0; i < 30 && screen.isInstance(activity()); i++) {
            settle();
        }
        return this;
    }

    public Activity activity() {
        // Null before launch, and after the last activity has finished.
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent, int requestCode) {
        try {
            // The intent must name its component; intents for other apps never come here.
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // setup() takes the activity through create, start, resume and visible, as a screen
            // coming to the front.
            stack.add(Robolectric.buildActivity(type, intent).setup());
            requestCodes.add(requestCode);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lets the app run until it is quiet: the main looper, its background threads, started and finished activities. */
    public Phone settle() {
        int quiet = 0;
        // Quiet means 6 rounds in a row with nothing started, finished or waiting; at most 400
        // rounds of 100 ms looper time.
        for (int round = 0; round < 400 && quiet < 6; round++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (!stack.isEmpty()) {
                computeScroll(root());
            }
            // step() goes first; busy() is checked only when nothing moved this round.
            if (step() || busy()) {
                quiet = 0;
            } else {
                quiet++;
                try {
                    // quiet rounds last long enough in real time for the app's own short waits (the splash's 300 ms)
                    Thread.sleep(75);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        return this;
    }

    /** What drawing does to slides and scrolls in progress (drawer, sliding panels): nothing is drawn here. */
    private static void computeScroll(View view) {
        view.computeScroll();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                computeScroll(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** A progress dialog is up: the app is waiting for the server, and so does the person. */
    private boolean busy() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a shown ProgressDialog counts; other dialogs wait for a tap.
        boolean waiting = dialog instanceof ProgressDialog && dialog.isShowing();
        if (waiting) {
            try {
                // 25 ms of real time for the request's thread before the next round.
                Thread.sleep(25);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return waiting;
    }

    @SuppressWarnings("unchecked")
    private boolean step() {
        // One started service per step, so each round makes at most one change.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (service != null && service.getComponent() != null) {
            try {
                ServiceController<? extends Service> controller = Robolectric.buildService(
                        (Class<? extends Service>) Class.forName(service.getComponent().getClassName()), service).create();
                if (controller.get() instanceof IntentService) {
                    // Robolectric's ResultReceiver ignores its Handler: run the work here, so results reach the main thread
                    ReflectionHelpers.callInstanceMethod(controller.get(), "onHandleIntent", ClassParameter.from(Intent.class, service));
                    controller.destroy();
                } else {
                    // Start id 1 with no flags, as a first start.
                    controller.startCommand(0, 1);
                }
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            return true;
        }
        // From the second from top downwards: a finished activity below the top is dropped without
        // handing back a result.
        for (int i = stack.size() - 2; i >= 0; i--) {
            if (stack.get(i).get().isFinishing()) {
                // Removed at the same index as the activity, keeping both lists aligned.
                requestCodes.remove(i);
                stack.remove(i).pause().stop().destroy();
                return true;
            }
        }
        if (stack.isEmpty()) {
            return false;
        }
        ActivityController<? extends Activity> top = stack.get(stack.size() - 1);
        ShadowActivity shadow = shadowOf(top.get());
        ShadowActivity.IntentForResult forResult = shadow.getNextStartedActivityForResult();
        if (forResult != null && forResult.intent.getComponent() == null) {
            // for another app (a browser, mail, sharing, the gallery): none is here, the screen says what it was handed
            handedOut = forResult;
            // A chooser carries the real intent as its EXTRA_INTENT; that one is what the screen
            // shows.
            elsewhere = Intent.ACTION_CHOOSER.equals(forResult.intent.getAction()) ? forResult.intent.getParcelableExtra(Intent.EXTRA_INTENT) : forResult.intent;
        }
        if (forResult != null && forResult.intent.getComponent() != null) {
            // The caller is paused and stopped before the started activity comes up.
            top.pause().stop();
            start(forResult.intent, forResult.requestCode);
            return true;
        }
        if (top.get().isFinishing()) {
            // Removed together with the stack entry, so both lists stay the same length.
            int requestCode = requestCodes.remove(stack.size() - 1);
            stack.remove(stack.size() - 1);
            top.pause().stop().destroy();
            if (!stack.isEmpty()) {
                ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
                // A request code below 0 means no result was asked for.
                if (requestCode >= 0) {
                    ShadowActivity finished = shadowOf(top.get());
                    // Robolectric finds the caller's request code by this intent, so it names the
                    // finished activity's component.
                    shadowOf(below.get()).receiveResult(new Intent().setComponent(top.get().getComponentName()),
                            finished.getResultCode(), finished.getResultIntent());
                }
                // Restart, then resume: the caller comes back from stopped, as when the screen
                // above it goes.
                below.restart().resume();
            }
            return true;
        }
        return false;
    }

    private View root() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A shown dialog covers the activity: finding and tapping look only at its window.
        if (dialog != null && dialog.isShowing()) {
            return dialog.getWindow().getDecorView();
        }
        return activity().getWindow().getDecorView();
    }

    /** The visible view showing this text (or hint), or whose id has this name; else a text with a link on this word. */
    public View find(String textOrId) {
        // Exact text, hint or id first, in tree order with parents before children; a linked word
        // only when nothing matches exactly.
        List<View> found = shown(v -> shows(v, textOrId));
        if (found.isEmpty()) {
            found = shown(v -> link(v, textOrId) != null);
        }
        if (found.isEmpty()) {
            throw new IllegalArgumentException("nothing shows '" + textOrId + "' on " + screen());
        }
        return found.get(0);
    }

    private static boolean shows(View view, String key) {
        // Unset or non-positive ids have no resource name; text is trimmed and compared ignoring
        // case, the hint untrimmed.
        return view.getId() != View.NO_ID && view.getId() > 0 && key.equals(idName(view))
                || view instanceof TextView && (key.equalsIgnoreCase(String.valueOf(((TextView) view).getText()).trim())
                || key.equalsIgnoreCase(String.valueOf(((TextView) view).getHint())));
    }

    /** The visible views that match. */
    public List<View> shown(Predicate<View> matches) {
        List<View> found = new ArrayList<>();
        collect(root(), matches, found);
        return found;
    }

    private static void collect(View view, Predicate<View> matches, List<View> found) {
        // A hidden view hides its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (matches.test(view)) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), matches, found);
            }
        }
    }

    /** The link (a clickable span) on this word of a text view, if it holds one. */
    private static ClickableSpan link(View view, String word) {
        if (!(view instanceof TextView) || !(((TextView) view).getText() instanceof Spanned)) {
            return null;
        }
        Spanned text = (Spanned) ((TextView) view).getText();
        // Only the word's first occurrence is tried; at is -1 when it is absent, and the loop
        // checks that.
        int at = text.toString().indexOf(word);
        for (ClickableSpan span : text.getSpans(at, at + word.length(), ClickableSpan.class)) {
            // The span must cover the whole word, not just touch it.
            if (at >= 0 && text.getSpanStart(span) <= at && text.getSpanEnd(span) >= at + word.length()) {
                return span;
            }
        }
        return null;
    }

    /** Taps the link on this word of the text shown, as a finger on that word does. */
    public Phone tapSpan(String text, String word) {
        return tapLink(find(text), word);
    }

    private Phone tapLink(View view, String word) {
        ClickableSpan link = link(view, word);
        if (link == null) {
            throw new IllegalArgumentException("no link on '" + word + "' in " + ((TextView) view).getText());
        }
        link.onClick(view);
        return settle();
    }

    private static String idName(View view) {
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }

    public Phone tap(String textOrId) {
        View view = find(textOrId);
        // Matched only through a link, so the link is tapped, not the view.
        if (!shows(view, textOrId)) {
            return tapLink(view, textOrId);
        }
        if (!view.isEnabled()) {
            // a disabled view takes no taps
            return settle();
        }
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            // A clickable view whose parent is an AdapterView is a row: it falls through to the
            // list's item click below.
            if (v.hasOnClickListeners() || (v.isClickable() && !(v.getParent() instanceof AdapterView))) {
                v.performClick();
                return settle();
            }
            ViewParent parent = v.getParent();
            if (parent instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) parent;
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                return settle();
            }
        }
        // Nothing up the chain takes a click, so the view itself gets it.
        view.performClick();
        return settle();
    }

    /**
     * Opens the navigation drawer (as a swipe from the edge would: the drawer's slide is run to its end, since nothing
     * draws the frames that move it here), scrolls its list until the entry shows and taps it.
     */
    public Phone drawer(String entry) {
        ((BaseNavigationDrawerFragmentActivity) activity()).openNavDrawer();
        DrawerLayout layout = (DrawerLayout) activity().findViewById(R.id.drawer_layout);
        slide(layout, true);
        AbsListView list = (AbsListView) activity().findViewById(R.id.navigation_microapps_list);
        // From the top, then a page at a time until the entry shows or the last row is visible.
        list.setSelection(0);
        settle();
        while (shown(v -> shows(v, entry)).isEmpty() && list.getLastVisiblePosition() < list.getCount() - 1) {
            // The last visible row becomes the first: one page down per round.
            list.setSelection(list.getLastVisiblePosition());
            settle();
        }
        tap(entry);
        slide(layout, false);
        return this;
    }

    private void slide(DrawerLayout layout, boolean open) {
        // At most 100 frames of 20 ms looper time (2 s) until the drawer reaches the wanted state.
        for (int i = 0; i < 100 && layout.isDrawerOpen(GravityCompat.START) != open; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            layout.computeScroll();
        }
        settle();
    }

    /** Types into the field showing this text, hint or id; with none named, into the only one shown (a dialog's). */
    public Phone type(String textOrId, String text) {
        // An empty name takes every shown EditText; exactly one must be there.
        List<View> fields = textOrId.isEmpty() ? shown(v -> v instanceof EditText) : Collections.singletonList(find(textOrId));
        if (fields.size() != 1) {
            throw new IllegalArgumentException(fields.size() + " text fields on " + screen());
        }
        ((TextView) fields.get(0)).setText(text);
        return settle();
    }

    public Phone back() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            // dismiss runs dismiss listeners only; a cancel listener is not run.
            dialog.dismiss();
        } else {
            // through the window, as the system hands keys in: the action bar collapses an open search first
            View window = activity().getWindow().getDecorView();
            window.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
            window.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
        }
        return settle();
    }

    public Phone menu(String title) {
        Activity activity = activity();
        // Built afresh each time from the activity's own callbacks, so the items reflect its
        // current state.
        Menu menu = new RoboMenu(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        // The prepare step applies the visibility and enabled state that onPrepareOptionsMenu
        // sets.
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // The title is compared ignoring case; otherwise the item id's resource name must
            // match.
            if (title.equalsIgnoreCase(String.valueOf(item.getTitle())) || title.equals(idName(item.getItemId()))) {
                if (!item.isVisible() || !item.isEnabled()) {
                    // a person can't pick what the menu hides or greys out
                    throw new IllegalArgumentException("menu item '" + title + "' is " + (item.isVisible() ? "disabled" : "hidden") + " on " + screen());
                }
                activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
                return settle();
            }
        }
        throw new IllegalArgumentException("no menu item '" + title + "' on " + screen());
    }

    private static String idName(int id) {
        try {
            return RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The screen as text: the activity, the dialog shown over it, the last toast, the visible texts and web pages. */
    public String screen() {
        StringBuilder out = new StringBuilder("[").append(activity() == null ? "no activity" : activity().getClass().getSimpleName()).append("]");
        if (activity() == null) {
            return out.toString();
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append(" [dialog]");
        }
        // A toast, like a handed-out intent, is reported once; later calls leave it out until a
        // new one comes.
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount();
            out.append(" [toast: ").append(ShadowToast.getTextOfLatestToast()).append("]");
        }
        if (elsewhere != null) {
            out.append(" [to another app: ").append(elsewhere.getAction()).append(' ')
                    .append(elsewhere.getData() != null ? elsewhere.getData() : elsewhere.getType()).append("]");
            elsewhere = null;
        }
        texts(root(), out);
        webPages(out);
        map(out);
        return out.toString();
    }

    /** A map on the screen: what the app put on it for a phone to draw (markers, booth shapes, the route's points). */
    private void map(StringBuilder out) {
        // Only the support fragment manager's fragments are looked at; the list may be null.
        List<Fragment> fragments = activity() instanceof FragmentActivity
                ? ((FragmentActivity) activity()).getSupportFragmentManager().getFragments() : null;
        for (Fragment fragment : fragments != null ? fragments : Collections.<Fragment>emptyList()) {
            if (fragment instanceof SupportMapFragment && fragment.isVisible() && ((SupportMapFragment) fragment).getMap() != null) {
                // mShapes and mPoints are read as fields by reflection; no getter is used.
                for (Object shape : ReflectionHelpers.<List<?>>getField(((SupportMapFragment) fragment).getMap(), "mShapes")) {
                    if (shape instanceof Marker) {
                        out.append("\n  [map marker]").append(latLngs(Collections.singletonList(((Marker) shape).getPosition())));
                    } else if (shape instanceof Polygon || shape instanceof Polyline) {
                        out.append(shape instanceof Polygon ? "\n  [map shape]" : "\n  [map route]")
                                .append(latLngs(ReflectionHelpers.<List<LatLng>>getField(shape, "mPoints")));
                    }
                }
            }
        }
    }

    private static String latLngs(List<LatLng> points) {
        StringBuilder out = new StringBuilder();
        for (LatLng point : points) {
            // Locale.ROOT keeps the decimal point a dot on any machine, e.g. "
            // 1.500000,-0.250000".
            out.append(String.format(Locale.ROOT, " %.6f,%.6f", point.latitude, point.longitude));
        }
        return out.toString();
    }

    /** The page each shown web view loaded (nothing renders it here): its address, or that it was handed HTML. */
    private void webPages(StringBuilder out) {
        for (View view : shown(v -> v instanceof WebView)) {
            ShadowWebView web = shadowOf((WebView) view);
            // A loaded URL wins; for handed-in HTML only that fact is shown, not the content.
            out.append("\n  [web page: ").append(web.getLastLoadedUrl() != null ? web.getLastLoadedUrl()
                    : web.getLastLoadDataWithBaseURL() != null || web.getLastLoadData() != null ? "HTML handed to it" : "nothing loaded").append("]");
        }
    }

    private void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            // Text wins; the hint shows, in parentheses, only for an empty field.
            if (text != null && text.length() > 0) {
                out.append("\n  ").append(text);
            } else if (hint != null && hint.length() > 0) {
                out.append("\n  (").append(hint).append(")");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), out);
            }
        }
        // Checked state is added after the view's own text and its children's.
        if (view instanceof Checkable && ((Checkable) view).isChecked()) {
            out.append("\n  [checked]");
        }
    }

    /** A picture of the screen: each visible view's frame, and its text where it shows one. */
    public void png(File file) throws IOException {
        View root = root();
        // At least 1×1: a view that was never laid out has size 0, which BufferedImage rejects.
        BufferedImage image = new BufferedImage(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        draw(root, g, 0, 0);
        g.dispose();
        ImageIO.write(image, "png", file);
    }

    private void draw(View view, Graphics2D g, int x, int y) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        int left = x + view.getLeft(), top = y + view.getTop();
        g.setColor(Color.LIGHT_GRAY);
        g.drawRect(left, top, view.getWidth(), view.getHeight());
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Alpha is forced to opaque, so text with a transparent colour still shows.
            g.setColor(new Color(((TextView) view).getCurrentTextColor() | 0xFF000000, true));
            // Baseline 6 px above whichever is smaller, the view's height or 24 px, so the text
            // stays inside its frame.
            g.drawString(String.valueOf(((TextView) view).getText()), left + 4, top + Math.min(view.getHeight(), 24) - 6);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Children are offset by the parent's position minus its scroll, as scrolled
                // content is placed.
                draw(group.getChildAt(i), g, left - view.getScrollX(), top - view.getScrollY());
            }
        }
    }
}
