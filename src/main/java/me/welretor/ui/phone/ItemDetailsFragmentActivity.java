/*
 * Opens an item's details. The factories put the item id, an optional activity id and, for
 * notifications, a tracking flag and a notification id into the intent. onCreate rejects a blank
 * item id with a toast. For notification launches it then dismisses the notification and records
 * an action metric. On first creation it adds an ItemRouterFragment built from the item id,
 * activity id and micro-app flag.
 */
package me.welretor.ui.phone;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import me.welretor.R;
import me.welretor.activity.BaseFragmentActivity;
import me.welretor.analytics.MetricBuilder;
import me.welretor.ui.ItemRouterFragment;

import org.apache.commons.lang3.StringUtils;

/**
 * Host of every item's details: it hands the item id to an {@link ItemRouterFragment}, which picks the screen
 * (session, speaker, exhibitor or the generic item tabs) from the item's list type.
 */
public class ItemDetailsFragmentActivity extends BaseFragmentActivity {

    public static final String ARGS = "ARGS";
    /**
     * Read in onCreate with false as the default.
     */
    public static final String ARG_IS_MICRO_APP = "ARGS2";
    public static final String ARG_ACTIVITY_ID = "activity_id";
    public static final String ARG_FROM_NOTIFICATION = "from_notification";
    public static final String ARG_NOTIFICATION_ID = "NOTIFICATION_ID";

    /**
     * Same as the three-argument form, with no activity id.
     */
    public static Intent createItemDetailsIntent(String itemId, Context context) {
        return createItemDetailsIntent(itemId, context, null);
    }

    public static Intent createItemDetailsIntent(String itemId, Context context, String activityId) {
        Intent intent = new Intent(context, ItemDetailsFragmentActivity.class);
        intent.putExtra(ARGS, itemId);
        intent.putExtra(ARG_ACTIVITY_ID, activityId);
        return intent;
    }

    /**
     * The intent of a notification that opens the item: opening it is tracked, and the notification with the given
     * id (when above 0) is dismissed.
     */
    public static Intent createItemDetailsIntentWithNotificationTracking(String itemId, Context context, int notificationId) {
        Intent intent = createItemDetailsIntent(itemId, context, null);
        intent.putExtra(ARG_FROM_NOTIFICATION, true);
        intent.putExtra(ARG_NOTIFICATION_ID, notificationId);
        // A notification starts the activity from outside any existing activity, and there Android
        // requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFinishing()) {
            return;
        }

        String itemId = getIntent().getStringExtra(ARGS);
        // Null, empty and whitespace-only ids all end here: the user sees an error toast and the
        // screen closes before any fragment is made.
        if (StringUtils.isBlank(itemId)) {
            Toast.makeText(this, getString(R.string.error_bad_screen_configuration_), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        if (getIntent().getBooleanExtra(ARG_FROM_NOTIFICATION, false)) {
            // Defaults to 0, so with the check below no notification is cancelled when the id is
            // missing.
            int notificationId = getIntent().getIntExtra(ARG_NOTIFICATION_ID, 0);
            if (notificationId > 0) {
                ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(notificationId);
            }
            MetricBuilder.create()
                    .setMetricType("action")
                    .setIdentifier("notification")
                    .addMetadata("ItemId", itemId)
                    .track();
        }

        // On recreation the fragment manager restores the routed fragment, so it is added only the
        // first time.
        if (savedInstanceState == null) {
            String activityId = getIntent().getStringExtra(ARG_ACTIVITY_ID);
            boolean isMicroApp = getIntent().getBooleanExtra(ARG_IS_MICRO_APP, false);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.root_container, ItemRouterFragment.createInstance(itemId, activityId, isMicroApp))
                    .commit();
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // Clears any title, so the action bar shows none until something else sets one.
            getSupportActionBar().setTitle(null);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
