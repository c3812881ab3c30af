package me.welretor.ui.user.profilev2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import me.welretor.R;
import me.welretor.analytics.MetricBuilder;
import me.welretor.notifications.NotificationsFragmentActivity;

/**
 * Toolbar button of the user's own profile: a bell with the number of unread notifications. A tap opens the
 * notification list.
 */
public class NotificationCountButton extends FrameLayout implements View.OnClickListener {

    private final TextView mCountTextView;
    private int mCount;
    private String mViewTrackerConstant;

    public NotificationCountButton(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.notification_count_button, this, true);
        mCountTextView = (TextView) findViewById(R.id.notification_count_text);
        setOnClickListener(this);
        // mCount starts at 0, so the badge stays hidden until setup gives a count.
        updateCountView();
    }

    /**
     * @param count               the number of unread notifications
     * @param viewTrackerConstant the screen the button is on, for tracking
     */
    public void setup(int count, String viewTrackerConstant) {
        // A negative count is kept as 0, so the badge is hidden rather than showing a negative
        // number.
        mCount = Math.max(0, count);
        mViewTrackerConstant = viewTrackerConstant;
        updateCountView();
    }

    private void updateCountView() {
        if (mCount > 0) {
            mCountTextView.setVisibility(VISIBLE);
            // The badge shows at most three characters: 7 gives "7", and 100 or more (say 250)
            // gives "99+".
            mCountTextView.setText(mCount > 99 ? "99+" : String.valueOf(mCount));
        } else {
            mCountTextView.setVisibility(GONE);
        }
    }

    @Override
    public void onClick(View v) {
        MetricBuilder.create()
                .setMetricType("action")
                .setIdentifier("notificationsButton")
                .addMetadata("View", mViewTrackerConstant)
                .addMetadata("Count", mCount)
                .track();
        // The same count is passed to the notification list. mViewTrackerConstant is null in the
        // metric when setup was never called.
        getContext().startActivity(NotificationsFragmentActivity.createIntent(getContext(), mCount));
    }
}
