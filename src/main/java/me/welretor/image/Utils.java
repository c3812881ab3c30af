/*
 * Collects static helpers used across the app: image URL size rewriting and density-based size
 * choice, cache directory selection and bitmap file storage, screen and storage queries,
 * preconfigured Gson instances, cloud-config-driven start, logout and guest-mode navigation, and
 * small string and URL helpers. The methods keep no state of their own and read device state
 * through the passed Context. getNoFaceImageSizeToBeDownloaded, getImageSizeTobeDownloaded and
 * getDensityBucket cast that Context to Activity, so they need an Activity. DownloadImageTask uses
 * getCacheDir and storeBitmap to place and write its files.
 */
package me.welretor.image;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import me.welretor.ActivityLifeCycleHandler;
import me.welretor.WelreTorApplication;
import me.welretor.ProfileFillerActivity;
import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.api.MicroApps;
import me.welretor.api.model.v2.services.DataDumpFetcher;
import me.welretor.api.model.v2.services.UserDumpFetcher;
import me.welretor.api.model.v2.services.UsersInAppFetcher;
import me.welretor.cloudconfig.CloudConfigSetting;
import me.welretor.model.Configuration;
import me.welretor.model.Grid;
import me.welretor.model.User;
import me.welretor.ui.ActivityFeedFragment;
import me.welretor.ui.ActivityFeedFragmentActivity;
import me.welretor.ui.OnboardingFlowActivity;
import me.welretor.ui.TTUrlFragment;
import me.welretor.ui.TTUrlFragmentActivity;
import me.welretor.ui.WebSiteFragment;
import me.welretor.ui.dialog.GuestModeLogoutAlertDialog;
import me.welretor.ui.phone.WebsiteFragmentActivity;
import me.welretor.util.CloudConfigFileManager;
import me.welretor.util.CrashReportUtils;
import me.welretor.util.DDLog;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;

public class Utils {
    // Assets dir name definitions
    private static final String ASSETS_LOW = "low";     //ldpi
    private static final String ASSETS_MEDIUM = "medium";  //mdpi
    private static final String ASSETS_HIGH = "high";    //hdpi
    private static final String ASSETS_XHIGH = "xhigh"; //xdpi

    /**
     * Buffer size of the BufferedOutputStream in storeBitmap; the read loop there uses a smaller
     * 2048-byte array.
     */
    public static final int IO_BUFFER_SIZE = 8 * 1024;
    /**
     * Local part of 1 to 256 characters from letters, digits and the signs ' + . _ % -, then @,
     * then a host label that starts with a letter or digit, followed by one or more dot-separated
     * labels; a host with no dot never matches.
     */
    public static final Pattern EMAIL_ADDRESS = Pattern.compile(
      "[a-zA-Z0-9\'\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+"
    );
    private static final String TAG = getLoggerTag(Utils.class);

    /**
     * Private constructor, since the class holds only static members.
     */
    private Utils() {
    }

    /**
     * Create a logger tag
     */
    public static String getLoggerTag(Class clazz) {
        return clazz.getSimpleName();
    }

    @SuppressLint("NewApi")
    public static int getBitmapSize(Bitmap bitmap) {
        // getByteCount exists from API 12; older releases get the same figure as bytes per row
        // times rows, e.g. 400 bytes per row and 300 rows give 120000.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            return bitmap.getByteCount();
        }
        // Pre HC-MR1
        return bitmap.getRowBytes() * bitmap.getHeight();
    }

    @SuppressLint("NewApi")
    public static boolean isExternalStorageRemovable() {
        // Before API 9 the platform cannot answer, so storage is assumed removable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            return Environment.isExternalStorageRemovable();
        }
        return true;
    }

    public static File getExternalCacheDir(Context context) {
        final String cacheDir;
        File file;
        // From API 8 the platform provides the directory; before that the same layout, external
        // storage plus /Android/data/<package>/cache/, is built by hand and not created here.
        if (hasExternalCacheDir()) {
            return context.getExternalCacheDir();
        }
        // Before Froyo we need to construct the external cache dir ourselves
        cacheDir = "/Android/data/" + context.getPackageName() + "/cache/";
        file = new File(Environment.getExternalStorageDirectory().getPath() + cacheDir);
        return file;
    }

    @SuppressLint("NewApi")
    public static long getUsableSpace(File path) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            return path.getUsableSpace();
        }
        // The pre-API-9 fallback multiplies block size by free blocks after casting both to long,
        // so large volumes don't overflow int; e.g. 4096 × 1,000,000 = 4,096,000,000 bytes.
        final StatFs stats = new StatFs(path.getPath());
        return (long) stats.getBlockSize() * (long) stats.getAvailableBlocks();
    }

    /**
     * Check if OS version has built-in external cache dir method.
     */
    public static boolean hasExternalCacheDir() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
    }

  public static boolean isLollipopOrHigher() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
  }

  public static boolean isAPI17orHigher() {
    return Build.VERSION.SDK_INT >= 17;
  }

    /**
     * Replaces the size suffix of an image URL with the given one; PNG URLs are returned unchanged.
     */
    @SuppressLint("DefaultLocale")
    public static String formatImageSizeUrl(String url, String type) {
        // Null in, null out.
        if (url == null) {
            return null;
        }

        int indexToInsertAt;
        // The size suffix starts after the last underscore for noface URLs and after the last
        // hyphen otherwise; the marker itself is kept.
        if (isUrlNoFaceImage(url)) {
            indexToInsertAt = url.lastIndexOf("_");
        } else {
            indexToInsertAt = url.lastIndexOf("-");
        }
        // Only non-PNG URLs are rewritten, e.g. .../photo-S320x480.jpg with type S640x960.jpg
        // becomes .../photo-S640x960.jpg; if the marker is absent, lastIndexOf gives -1,
        // substring(0, 0) is empty and the result is just type.
        if (!(url.toLowerCase(Locale.US).contains(".png"))) {
            url = url.substring(0, indexToInsertAt + 1);
            url = url + type;
        }
        return url;
    }

    /**
     * This function takes in the image URL and gives out the appropriate URL for the Maximum available image 640,S640X960 or 320,S320x480
     */
    public static String formatFullScaleImageSizeUrl(String url, Context context) {
        // Noface images take the plain width names (320.jpg or 640.jpg); all others take the
        // S-prefixed dimension names.
        if (isUrlNoFaceImage(url)) {
            return formatImageSizeUrl(url, getNoFaceImageSizeToBeDownloaded(context));
        }
        return formatImageSizeUrl(url, getImageSizeTobeDownloaded(context));
    }

    /**
     * Is this a "noface" image URL
     */
    public static boolean isUrlNoFaceImage(String url) {
        // Case-insensitive substring test; null counts as not noface.
        return (url != null && url.toLowerCase(Locale.US).contains("noface_"));
    }

    /**
     * This function tells which image needs to be downloaded
     *
     * @return The string representing the image.
     */
    public static String getNoFaceImageSizeToBeDownloaded(Context context) {
        // The Context must be an Activity, or the cast below throws ClassCastException.
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay()
                .getMetrics(dm);

        String sizeTobeDownloaded;
        // Medium, TV and high densities get 320.jpg; extra-high, extra-extra-high and every other
        // density, including low, get 640.jpg.
        switch (dm.densityDpi) {
            case DisplayMetrics.DENSITY_MEDIUM:
            case DisplayMetrics.DENSITY_TV:
            case DisplayMetrics.DENSITY_HIGH:
                sizeTobeDownloaded = "320.jpg";
                break;
            case DisplayMetrics.DENSITY_XHIGH:
            case DisplayMetrics.DENSITY_XXHIGH:
                sizeTobeDownloaded = "640.jpg";
                break;
            default:
                sizeTobeDownloaded = "640.jpg";
        }
        return sizeTobeDownloaded;
    }

    /**
     * This function tells which image needs to be downloaded
     *
     * @return The string representing the image.
     */
    public static String getImageSizeTobeDownloaded(Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay()
                .getMetrics(dm);

        String sizeTobeDownloaded;
        // Same density split as getNoFaceImageSizeToBeDownloaded, with S320x480.jpg for medium, TV
        // and high, and S640x960.jpg for all others.
        switch (dm.densityDpi) {
            case DisplayMetrics.DENSITY_MEDIUM:
            case DisplayMetrics.DENSITY_TV:
            case DisplayMetrics.DENSITY_HIGH:
                sizeTobeDownloaded = "S320x480.jpg";
                break;
            case DisplayMetrics.DENSITY_XHIGH:
            case DisplayMetrics.DENSITY_XXHIGH:
                sizeTobeDownloaded = "S640x960.jpg";
                break;
            default:
                sizeTobeDownloaded = "S640x960.jpg";
        }
        return sizeTobeDownloaded;
    }

    public static File getCacheDir(Context context) {
        final File cacheDir;
        // With external storage mounted the cache is a hidden folder at its root; otherwise it is
        // the app's internal cache directory.
        if (Environment.getExternalStorageState().equals(
          android.os.Environment.MEDIA_MOUNTED)) {
            cacheDir = new File(Environment.getExternalStorageDirectory(), ".hivecache");
        } else {
            cacheDir = context.getCacheDir();
        }
        // Created on demand so callers such as DownloadImageTask can write into it directly.
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        return cacheDir;
    }

    /**
     * This function is to return the screen width
     */
    public static float getScreenWidthInPixels(Context context) {
        // Reads the default display through the window service, so any Context works here, unlike
        // the Activity casts above; the width is returned as a float.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        return metrics.widthPixels;
    }

    /**
     * This function is to return the screen height
     */
    public static float getScreenHeightInPixels(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        return metrics.heightPixels;
    }

    /**
     * @return the File instance if successful in storing the bitmap, otherwise null.
     */
    public static File storeBitmap(InputStream inputStream, String path) {
        // mkdirs also creates missing parent folders and does nothing when the directory already
        // exists.
        File dir = new File(path);
        dir.mkdirs();
        // generate the jpeg file name from the current time in milliseconds
        String jpegfilename = System.currentTimeMillis() + ".jpg";
        File aFile = new File(dir, jpegfilename);
        BufferedOutputStream out = null;
        try {
            out = new BufferedOutputStream(new FileOutputStream(aFile), IO_BUFFER_SIZE);
            byte[] buf = new byte[2048];
            int len;
            // Copies chunk by chunk until read returns no more bytes; on success the input stream
            // is closed here, so the caller hands ownership of it over.
            while ((len = inputStream.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            inputStream.close();
            out.flush();
            out.close();
            return aFile;
        } catch (FileNotFoundException e) {
            CrashReportUtils.reportException(e);
            DDLog.e(TAG, "Error storing bitmap", e);
        } catch (IOException e) {
            CrashReportUtils.reportException(e);
            DDLog.e(TAG, "Error storing bitmap", e);
        } catch (NullPointerException e) {
            CrashReportUtils.reportException(e);
            DDLog.e(TAG, "Error storing bitmap", e);
        }
        // Reached by every caught failure, including a null inputStream, which surfaces as a
        // NullPointerException on the first read.
        return null;
    }

    /**
     * Queries the DATA column for the content URI and returns the first row's file path parsed as
     * a Uri, or null when that value is null.
     */
    public static Uri getRealPathFromURI(Context context, Uri contentUri) {
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = context.getContentResolver().query(contentUri, proj, null, null,
                null);
        // getColumnIndexOrThrow throws IllegalArgumentException when the provider lacks the DATA
        // column.
        int column_index = cursor
                .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        String the_path = cursor.getString(column_index);
        cursor.close();
        if (the_path != null) {
            return Uri.parse(the_path);
        } else {
            return null;
        }
    }

    /**
     * resolveActivity returns null when no installed activity matches, so checking first lets
     * callers avoid ActivityNotFoundException from startActivity.
     */
    public static boolean canIntentBeHandled(Context context, Intent intent) {
        PackageManager manager = context.getPackageManager();
        return manager.resolveActivity(intent, 0) != null;
    }

    /**
     * This function will return the density of the display screen.
     */
    @SuppressLint("InlinedApi")
    public static int getDensityBucket(Context context) {
        // Returns the raw densityDpi value (e.g. 240 for high density), not a bucket name, and
        // needs an Activity Context.
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay()
                .getMetrics(dm);
        return dm.densityDpi;
    }

    /**
     * Utils function that tells whether Application is brought to the background
     */
    public static boolean isApplicationBroughtToBackground() {
        return !ActivityLifeCycleHandler.isAppInForeground();
    }

    public static String getAppVersion(Context context) {
        // Falls back to an empty string when the package lookup fails.
        String version = "";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            CrashReportUtils.reportException(e);
            DDLog.e(TAG, "Error retrieving app version", e);
        }
        return version;
    }

    /**
     * Opens a web page intent based on the URL
     */
    public static void browseWebsite(Context ctx, String url) {
        // startActivity throws ActivityNotFoundException when no app handles the URL;
        // canIntentBeHandled can check this first.
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        ctx.startActivity(i);
    }

    public static Gson createGsonParser() {
        // Serializes nulls and maps Java field names to upper camel case, e.g. field userId is
        // written as UserId.
        return new GsonBuilder().serializeNulls().setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE).create();
    }

    /**
     * This is a different gson which uses API v2 date format
     */
    public static Gson createV2GsonParser() {
        GsonBuilder builder = new GsonBuilder().serializeNulls().setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE);
        // Adds the v2 date pattern on top of the same settings as createGsonParser.
        builder.setDateFormat("yyyy-MM-dd'T'HH:mm.SZ'Z'");
        return builder.create();
    }

    /**
     * This is used to create the gson parser for tracking. This gives you the method
     * to get json array object and set date format.
     */
    public static Gson createV2GsonTrackingParser() {
        // Same as createV2GsonParser, plus ArrayParser for JSONArray values.
        GsonBuilder builder = new GsonBuilder().serializeNulls().setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE).registerTypeAdapter(JSONArray.class, new ArrayParser());
        builder.setDateFormat("yyyy-MM-dd'T'HH:mm.SZ'Z'");
        return builder.create();
    }

    private static class ArrayParser extends TypeAdapter<JSONArray>{
        @Override
        public void write(JsonWriter out, JSONArray value) throws IOException {
            // Writes the whole JSONArray as one JSON string inside a one-element array, e.g. [1,2]
            // is written as ["[1,2]"].
            out.beginArray();
            out.value(value.toString());
            out.endArray();
        }

        @Override
        public JSONArray read(JsonReader in) throws IOException {
            return null;
        }
    }

    /**
     * This is a different gson which excludes the "Updated" field
     */
    public static Gson createV2GsonParserExcludeDates() {
        GsonBuilder builder = new GsonBuilder().serializeNulls().setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE);
        builder.setExclusionStrategies(new ExclusionStrategy() {
            @Override
            public boolean shouldSkipField(FieldAttributes f) {
                // Skips a field whose Java name is exactly Updated, in any class; the match is
                // case-sensitive and uses the Java name, not the upper-camel JSON name.
                if ("Updated".equals(f.getName())) {
                    return true;
                }
                return false;
            }

            @Override
            public boolean shouldSkipClass(Class<?> clazz) {
                return false;
            }
        });
        return builder.create();
    }

    public static void sendSuicideBroadcast(Context context) {
        Intent intent = new Intent();
        // Sent with no extras or target package, so every receiver registered for this action gets
        // it.
        intent.setAction("me.welretor.suicide");
        context.sendBroadcast(intent);
    }

    public static void logout(Context c) {
        WelreTorApplication.getInstance().setLoggedOut(false);
        // Only an Activity can be finished with RESULT_OK; for other Contexts this step is skipped
        // and the rest still runs.
        if (c instanceof Activity) {
            Activity activity = (Activity) c;
            activity.setResult(Activity.RESULT_OK);
            activity.finish();
        }

        // The order is fixed: finish the caller, send the broadcast, then launch onboarding.
        Utils.sendSuicideBroadcast(c);
        Intent i = OnboardingFlowActivity.createIntent(c);
        c.startActivity(i);
    }

    public static String getLocalizeString(Context ctx, String microAppName) {
        String replacedString = microAppName;
        Resources resources = ctx.getResources();
        // Looks up a string resource named after the micro app with spaces turned into
        // underscores, e.g. "My Agenda" → My_Agenda; getIdentifier returns 0 when none exists, and
        // then the input is returned unchanged.
        int value = resources.getIdentifier(microAppName.replace(" ", "_"), "string", ctx.getPackageName());
        if (value > 0) {
            try {
                replacedString = ctx.getString(value);
            } catch (Exception e) {
                DDLog.e(TAG, e.getLocalizedMessage(), e);
            }
        }
        return replacedString;
    }

    public static void startMainActivity(Context c) {
        String altUrl = CloudConfigFileManager.getSetting(c, CloudConfigSetting.START_APP_URL);

        if (!StringUtils.isBlank(altUrl)) {
            if (altUrl.startsWith("http")) {
                Intent i = new Intent(c, WebsiteFragmentActivity.class);
                i.putExtra("ARGS", altUrl);
                // CLEAR_TOP closes the activities above an existing instance of the target in the
                // task, instead of stacking another copy.
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                c.startActivity(i);
            } else if (altUrl.startsWith("tt://") || altUrl.startsWith("dd://")) {
                Intent i = TTUrlFragmentActivity.createIntent(c, altUrl);
                c.startActivity(i);
            }
        } else {
            Intent i = ActivityFeedFragmentActivity.createIntent(c);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            c.startActivity(i);
        }
    }

    public static void fetchStartUpData() {
        // The three startup fetches are started one after another; the two that take an argument
        // get null.
        DataDumpFetcher.fetchDump(null);
        UserDumpFetcher.fetchDump(null);
        UsersInAppFetcher.fetchDump();
    }

    public static Fragment getStartUpFragment(Context c) {
        Fragment fragment;
        String altUrl = CloudConfigFileManager.getSetting(c, CloudConfigSetting.START_APP_URL);
        // Fragment counterpart of startMainActivity, except that any non-blank, non-http value
        // goes to TTUrlFragment rather than producing nothing.
        if (StringUtils.isBlank(altUrl)) {
            fragment = new ActivityFeedFragment();
        } else {
            if (altUrl.startsWith("http")) {
                fragment = WebSiteFragment.createFragment(altUrl);
            } else {
                fragment = TTUrlFragment.createFragment(altUrl);
            }
        }
        return fragment;
    }

    /**
     *  This function will return true if the Bookmarks Microapps is present in your application.
     */
    public static boolean isBookmarksMicroappsPresent(Context context) {
        boolean isPresent = false;
        // Scans the event configuration's grid for a FAVORITES micro app and stops at the first
        // match; an empty grid gives false.
        Configuration configuration = CloudConfigFileManager.getEventConfig(WelreTorApplication.getInstance())
                .getConfiguration();
        List<Grid> gridItems = configuration.getGrid();
        for (Grid gridItem : gridItems) {
            if (gridItem.getMicroAppsProperty().getMicroApps() == MicroApps.FAVORITES) {
                isPresent = true;
                break;
            }
        }
        return isPresent;
    }

    public static boolean checkAndHandleGuestMode(Context c) {
        // Returns whether the user is a guest; for guests it also starts profile completion when
        // registration is enabled and shows the logout dialog otherwise, while non-guests see
        // nothing.
        boolean guestMode = StateManager.isGuestMode(c);
        boolean isRegistrationEnabled = CloudConfigFileManager.isSettingEnabled(c, CloudConfigSetting.REGISTRATION_ENABLED);
        if (guestMode && isRegistrationEnabled) {
            Intent i = ProfileFillerActivity.createIntent(c);
            c.startActivity(i);
        } else if (guestMode && !isRegistrationEnabled) {
            GuestModeLogoutAlertDialog dialog = new GuestModeLogoutAlertDialog(c);
            dialog.show();
        }

        return guestMode;
    }

    public static String parseInitials(String name) {
        String res = "";
        if (name != null) {
            // Splits on runs of whitespace and takes the first character of up to two words,
            // upper-cased in the default locale: "alpha beta gamma" → "AB", "alpha" → "A"; leading
            // whitespace makes the first token empty, so " alpha" gives "".
            String[] split = name.split("\\s+");
            if (split.length > 0) {
                if (StringUtils.isNotBlank(split[0])) {
                    res += split[0].charAt(0);
                    if (split.length > 1 && StringUtils.isNotBlank(split[1])) {
                        res += split[1].charAt(0);
                    }
                }
            }
        }

        return res.toUpperCase(Locale.getDefault());
    }

    public static String getAssetsPackageType(Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Reads density from Resources, so any Context works; high and TV → high, xhigh and xxhigh
        // → xhigh, medium → medium, low → low, and every other value → xhigh.
        int density = displayMetrics.densityDpi;

        switch (density) {
            case DisplayMetrics.DENSITY_HIGH:
            case DisplayMetrics.DENSITY_TV:
                return ASSETS_HIGH; //hdpi
            case DisplayMetrics.DENSITY_XHIGH:
            case DisplayMetrics.DENSITY_XXHIGH:
                return ASSETS_XHIGH; //xhdpi - use default assets set
            case DisplayMetrics.DENSITY_MEDIUM:
                return ASSETS_MEDIUM; //mdpi
            case DisplayMetrics.DENSITY_LOW:
                return ASSETS_LOW; //ldpi
            default:
                return ASSETS_XHIGH;
        }
    }

    /**
     * Prefixes the url with "http://" when it has no http or https scheme
     * @param onpage url
     * @return url with http header
     */
    public static String getValidUrl(String onpage) {
        if (!(onpage.startsWith("http://") || onpage.startsWith("https://"))) {
            return "http://" + onpage;
        }
        return onpage;
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo is null when no network is active, and a network that is still
        // connecting also counts as connected.
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting()) {
            return true;
        } else {
            return false;
        }
    }

  public static boolean isCurrentUser(@NonNull User user, @NonNull Context context) {
    // Compares against the user held by StateManager with equals, so the passed user's id must be
    // non-null.
    return user.getUserId().equals(StateManager.getUser(context).getUserId());
  }

  public static boolean isCurrentUser(@NonNull String userId, @NonNull Context context) {
    return userId.equals(StateManager.getUser(context).getUserId());
  }

    public static String createTwitterProfileUrl(User user) {
        return createTwitterProfileUrl(user.getTwitterUserName());
    }

    public static String createTwitterProfileUrl(String userName) {
        return "https://twitter.com/" + userName;
    }

    public static String createFacebookProfileUrl(User user) {
        return createFacebookProfileUrl(user.getFacebookUserId());
    }

    public static String createFacebookProfileUrl(String username) {
        return "https://facebook.com/" + username;
    }

    public static String createLinkedInProfileUrl(User user) {
        return createLinkedInProfileUrl(user.getLinkedInId());
    }

    public static String createLinkedInProfileUrl(String userName) {
        // Places the app id and the user's id in the profile path, e.g. app id 12 and user abc
        // give .../profile/12/abc.
        String linkedInAppId = WelreTorApplication.getInstance().getLinkedInAppId();
        return String.format("https://www.linkedin.com/x/profile/%s/%s", linkedInAppId, userName);
    }

    public static boolean shouldUseBranch(Context context) {
        // True only when seamless login is on, SSO and the privacy-policy checkbox are off, a
        // network is connected, and username login is off; the resource flags come first, so the
        // network query runs only if they pass.
        return context.getResources().getBoolean(R.bool.enable_seamless_login)
          && !context.getResources().getBoolean(R.bool.sso_login_enabled)
          && !context.getResources().getBoolean(R.bool.privacy_policy_checkbox_enabled)
          && isNetworkConnected(context)
          && !isUsingUserName(context);
    }

    public static boolean isUsingUserName(Context context) {
        return context.getResources().getBoolean(R.bool.use_username);
    }

    public static int stringToInt(String valueToConvert) {
        // Null or unparsable input is logged and yields 0, so that result can't be told apart from
        // a real "0".
        int conversion = 0;
        try {
            conversion = Integer.parseInt(valueToConvert);
        } catch (NumberFormatException e) {
            DDLog.e("DD", e.getMessage(), e);
        }
        return conversion;
    }
}
