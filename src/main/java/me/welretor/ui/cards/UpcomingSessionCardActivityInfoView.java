/*
 * Draws an activity-feed card for one upcoming session, taken from the feed item's favorite: its
 * name, its start time in the event's time zone, an optional location, and an attendee count with
 * a facepile. renderSingleItem binds the views, records an impression metric and fills each view.
 * It then sets a click listener on the whole card that tracks an action metric and opens the
 * session's item details.
 */
package me.welretor.ui.cards;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import me.welretor.R;
import me.welretor.analytics.MetricBuilder;
import me.welretor.model.activityfeed.ActivityFeedItem;
import me.welretor.ui.agenda.UpcomingSessions;
import me.welretor.ui.agenda.details.view.HorizontalPersonListView;
import me.welretor.ui.phone.ItemDetailsFragmentActivity;
import me.welretor.ui.util.UIUtils;
import me.welretor.util.CloudConfigFileManager;
import me.welretor.views.activityfeed.ActivityInfoView;

import org.apache.commons.lang3.StringUtils;

public class UpcomingSessionCardActivityInfoView extends ActivityInfoView{

    /**
     * Shared by every instance. "h:mm a" gives output such as "3:05 PM", and the time zone is
     * reset on each render.
     */
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("h:mm a");
    
    @InjectView(R.id.upcoming_session_attending_container) ViewGroup mSessionAttendingContainer;
    @InjectView(R.id.upcoming_session_name) TextView mSessionName;
    @InjectView(R.id.upcoming_session_facepile) HorizontalPersonListView mSessionFacepile;
    @InjectView(R.id.upcoming_session_attending_textview) TextView mSessionAttendingCount;
    @InjectView(R.id.upcoming_session_time) TextView mSessionTime;
    @InjectView(R.id.upcoming_session_location) TextView mSessionLocation;
    /**
     * Used for the event config lookup, the primary color and starting the details activity.
     */
    private Context mContext;
    
    public UpcomingSessionCardActivityInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }
    
    @Override
    protected int getLayoutResourceId() {
        return R.layout.upcoming_session_card;
    }

    @Override
    protected void renderSingleItem(ActivityFeedItem feedItem) {
        ButterKnife.inject(this);
        if (feedItem != null && feedItem.getActivityContext() != null) {
            // The zone must be set before the format call below; otherwise the shared formatter
            // keeps whatever zone it last had.
            DATE_FORMAT.setTimeZone(TimeZone.getTimeZone(CloudConfigFileManager.getEventConfig(mContext).getTimeZone()));

            // Every field filled below, and the click target, comes from this one session object.
            final UpcomingSessions upcomingSessions = feedItem.getActivityContext().getFavorite();            
            MetricBuilder.create()
                      .setMetricType("impression")
                      .setIdentifier("upcomingSession")
                      .addMetadata("ItemId", upcomingSessions.getId())
                      .track();
            
            mSessionTime.setText(getResources().getString(R.string.starting_at_, DATE_FORMAT.format(upcomingSessions.getStartTime())));
            final String location = upcomingSessions.getLocation();
            // isNotBlank treats null, empty and whitespace-only text as absent, and GONE then
            // frees the row's space.
            if (StringUtils.isNotBlank(location)) {
                mSessionLocation.setVisibility(View.VISIBLE);
                mSessionLocation.setText(getResources().getString(R.string.where_, upcomingSessions.getLocation()));
            } else {
                mSessionLocation.setVisibility(View.GONE);    
            }
            
            mSessionName.setText(upcomingSessions.getName());
            mSessionName.setTextColor(UIUtils.getPrimaryColor(mContext));
            
            // Both checks must pass: a count of 3 with an empty attendee list hides the section.
            // The label shows getAttendingCount, not the size of the list.
            if (upcomingSessions.getAttendingCount() > 0 && !upcomingSessions.getAttendees().isEmpty()) {
                mSessionAttendingContainer.setVisibility(View.VISIBLE);
                mSessionAttendingCount.setText(getResources().getString(R.string.x_attending, upcomingSessions.getAttendingCount()));  
                mSessionFacepile.bindData(upcomingSessions.getAttendees(), mViewTrackerConstant);
                
            } else {
                mSessionAttendingContainer.setVisibility(View.GONE);
            }

            // The listener is set on the card view itself and replaced on each render. The metric
            // is tracked before the details screen starts.
            setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View view) {
                    Intent intent = ItemDetailsFragmentActivity.createItemDetailsIntent(upcomingSessions.getId(), mContext);
                    MetricBuilder.create()
                              .setMetricType("action")
                              .setIdentifier("upcomingSessionButton")
                              .addMetadata("ItemId", upcomingSessions.getId())
                              .addMetadata("View", "activities")
                              .track();
                    mContext.startActivity(intent);
                }
            });
            
        }
    }
}
