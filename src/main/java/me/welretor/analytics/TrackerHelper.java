package me.welretor.analytics;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import java.lang.reflect.Method;
import java.util.Locale;

import me.welretor.R;
import me.welretor.image.Utils;
import me.welretor.util.DDLog;

import org.apache.commons.lang3.StringUtils;

/**
 * Helps the screens describe what they report: the view a metric was made on, and the small objects
 * (users, badges, surveys, beacons) that the impression metrics list in their metadata.
 */
public class TrackerHelper {

    private static final String TAG = Utils.getLoggerTag(TrackerHelper.class);

    private final Context mContext;

    public TrackerHelper(Context context) {
        mContext = context;
    }

    /**
     * @return the view tracker constant of the screen shown in the context's activity (e.g. "activities",
     * "profile"): the one of the fragment in its main container when that fragment has one, otherwise a name
     * made from the activity's class ("SearchActivity" -> "search"); null when the context is no activity
     */
    public String getViewFromContext() {
        Activity activity = findActivity(mContext);
        if (activity == null) {
            return null;
        }
        if (activity instanceof FragmentActivity) {
            FragmentActivity fragmentActivity = (FragmentActivity) activity;
            // root_container is asked before content_frame. Its fragment's constant wins when both
            // have one.
            String view = getViewOfFragment(fragmentActivity.getSupportFragmentManager().findFragmentById(R.id.root_container));
            if (view == null) {
                view = getViewOfFragment(fragmentActivity.getSupportFragmentManager().findFragmentById(R.id.content_frame));
            }
            if (view != null) {
                return view;
            }
        }
        return viewNameOfClass(activity.getClass().getSimpleName());
    }

    /**
     * Walks the ContextWrapper chain down to the first Activity.
     */
    private static Activity findActivity(Context context) {
        Context current = context;
        while (current != null) {
            if (current instanceof Activity) {
                return (Activity) current;
            }
            if (current instanceof ContextWrapper) {
                Context base = ((ContextWrapper) current).getBaseContext();
                // A wrapper whose base is itself would otherwise loop forever.
                if (base == current) {
                    return null;
                }
                current = base;
            } else {
                return null;
            }
        }
        return null;
    }

    /**
     * The app's fragments (BaseFragment, BaseListFragment and their kin) name their view with a public
     * getViewTrackerConstant(); it is looked up by name so that any of them can answer.
     */
    private static String getViewOfFragment(Fragment fragment) {
        if (fragment == null) {
            return null;
        }
        try {
            // getMethod finds only public methods, inherited ones included.
            Method method = fragment.getClass().getMethod("getViewTrackerConstant");
            Object view = method.invoke(fragment);
            // A null, non-string or blank result falls back to the activity's class name.
            return view instanceof String && StringUtils.isNotBlank((String) view) ? (String) view : null;
        } catch (NoSuchMethodException e) {
            // Fragments without the method are expected, so this is not logged.
            return null;
        } catch (Exception e) {
            DDLog.e(TAG, "View tracker constant unreadable", e);
            return null;
        }
    }

    private static String viewNameOfClass(String simpleName) {
        String name = simpleName;
        for (String suffix : new String[]{"FragmentActivity", "Activity"}) {
            // "FragmentActivity" is tried first, so "MainFragmentActivity" -> "main", not
            // "mainFragment". The length check keeps a class named just "Activity" as "activity".
            if (name.endsWith(suffix) && name.length() > suffix.length()) {
                name = name.substring(0, name.length() - suffix.length());
                break;
            }
        }
        return name.substring(0, 1).toLowerCase(Locale.US) + name.substring(1);
    }

    /**
     * A survey listed by a card
     */
    public static class TrackedSurvey {
        /**
         * Listed in metric metadata. With the tracker's naming policy, the fields become the keys
         * SurveyId and ItemId.
         */
        private final String surveyId;
        private final String itemId;

        public TrackedSurvey(String surveyId, String itemId) {
            this.surveyId = surveyId;
            this.itemId = itemId;
        }
    }

    /**
     * A user shown by a card, at its position, whether the current user follows them and whether they have a picture
     */
    public static class TrackedUser {
        /**
         * Serialized as UserId, Index, IsFollowing and HasImage.
         */
        private final String userId;
        private final int index;
        private final boolean isFollowing;
        private final boolean hasImage;

        public TrackedUser(String userId, int index, boolean isFollowing, boolean hasImage) {
            this.userId = userId;
            this.index = index;
            this.isFollowing = isFollowing;
            this.hasImage = hasImage;
        }
    }

    /**
     * A badge shown by a card, at its position
     */
    public static class TrackedBadge {
        private final String badgeId;
        private final int index;

        public TrackedBadge(String badgeId, int index) {
            this.badgeId = badgeId;
            this.index = index;
        }
    }

    /**
     * A beacon seen: its ids, its estimated distance (m) and its signal strength
     */
    public static class TrackedBeacon {
        /**
         * Serialized as Uuid, MajorId, MinorId, Distance and Rssi.
         */
        private final String uuid;
        private final int majorId;
        private final int minorId;
        private final double distance;
        private final int rssi;

        public TrackedBeacon(String uuid, int majorId, int minorId, double distance, int rssi) {
            this.uuid = uuid;
            this.majorId = majorId;
            this.minorId = minorId;
            this.distance = distance;
            this.rssi = rssi;
        }
    }
}
