/*
 * Renders one promoted feed entry from the first activity of a group: its notes as text, an
 * optional image and an optional call-to-action button. The image and the button are each set to
 * GONE when their data is missing. Tapping the button opens the screen resolved from the action's
 * route and records an "action" metric. Each call to setInfo records an "impression" metric. Both
 * metrics are labelled as a targeted offer or a promoted post, depending on the activity's
 * isTargetedAd flag, and carry the activity id under a matching key.
 */
package me.welretor.views.activityfeed;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.List;

import me.welretor.R;
import me.welretor.analytics.MetricBuilder;
import me.welretor.api.impl.util.RouteHelper;
import me.welretor.model.Image;
import me.welretor.model.activityfeed.ActivityFeedGroup;
import me.welretor.model.activityfeed.ActivityFeedItem;
import me.welretor.model.activityfeed.CallToAction;
import me.welretor.ui.util.UIUtils;
import me.welretor.views.ColoredButton;

import org.apache.commons.lang3.StringUtils;

public class PromotedPostInfoView extends ActivityInfoView {
    public PromotedPostInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.promoted_post_activity_info;
    }

    @Override
    public void setInfo(final ActivityFeedGroup activityGroup, String viewTrackerConstant) {
        mViewTrackerConstant = viewTrackerConstant;
        // The group must hold at least one activity. Only the first one is rendered, and later
        // entries are ignored.
        final ActivityFeedItem activity = activityGroup.getActivities().get(0);
        TextView promotedText = (TextView) findViewById(R.id.promoted_text);
        promotedText.setText(activity.getNotes());

        List<Image> images = activity.getImages();
        // The image shows only when the list exists, is non-empty and has a non-null first entry.
        // Both branches set the visibility, so each call leaves it matching the current activity.
        if (images != null && !images.isEmpty() && images.get(0) != null) {
            makePromotedImageVisible(true);
            ImageView imageView = (ImageView) findViewById(R.id.promoted_image);
            // fit() scales the image to the ImageView's measured size, and centerInside() keeps
            // the whole image visible at its original aspect ratio.
            Picasso.with(mContext)
                   .load(images.get(0)
                               .getUrl())
                   .fit()
                   .centerInside()
                   .into(imageView);
        } else {
            makePromotedImageVisible(false);
        }

        final List<CallToAction> callToActions = activity.getCallToAction();
        // The button appears only when the first call-to-action exists and has a non-empty title.
        // A null or "" title hides the button even when a route is present.
        if ((callToActions != null && !callToActions.isEmpty() && callToActions.get(0) != null) && !StringUtils.isEmpty(callToActions.get(0)
                                                                                                         .getTitle())) {
            ColoredButton callToActionButton = (ColoredButton) findViewById(R.id.promoted_call_to_action);
            callToActionButton.setMaxLines(1);
            makePromotedCallToActionVisible(true);
            callToActionButton.setData(callToActions.get(0)
                                                    .getTitle(), UIUtils.getPrimaryColor(mContext), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The route and title are read when the button is tapped, from the list
                    // captured when setInfo ran. The intent carries the activity id, and the title
                    // is added as the "TITLE" extra.
                    String route = callToActions.get(0)
                                                .getRoute();
                    Intent intent = RouteHelper.getIntentFromRoute(route, mContext, activity.getActivityId());
                    intent.putExtra("TITLE", callToActions.get(0)
                                                          .getTitle());
                    mContext.startActivity(intent);
                    // Each tap records one action metric, after startActivity has been called.
                    trackPromotedPostAction(activity);
                }
            });
        } else {
            makePromotedCallToActionVisible(false);
        }

        // The impression is recorded on every setInfo call, whether or not the image or button
        // ended up visible.
        trackPromotedPostImpression(activity);
    }

    /**
     * Hiding uses GONE rather than INVISIBLE, so a missing button or image takes up no layout
     * space.
     */
    private void makePromotedCallToActionVisible(boolean makeVisible) {
        int visibility = (makeVisible) ? View.VISIBLE : View.GONE;
        findViewById(R.id.promoted_call_to_action).setVisibility(visibility);
    }

    private void makePromotedImageVisible(boolean makeVisible) {
        int visibility = (makeVisible) ? View.VISIBLE : View.GONE;
        findViewById(R.id.promoted_image).setVisibility(visibility);
    }

    /**
     * Targeted ads record the activity id as OfferId. Other posts record it as ActivityId, plus an
     * Image flag built with the same test setInfo uses. For example, an images list of [null]
     * gives Image=false.
     */
    private void trackPromotedPostImpression(ActivityFeedItem activity) {
        MetricBuilder metricBuilder = MetricBuilder.create();
        metricBuilder.setMetricType("impression");
        if (activity.isTargetedAd()) {
            metricBuilder.setIdentifier("targetedOffer");
            metricBuilder.addMetadata("OfferId", activity.getActivityId());
        } else {
            metricBuilder.addMetadata("ActivityId", activity.getActivityId());
            List<Image> images = activity.getImages();
            metricBuilder.addMetadata("Image", images != null && !images.isEmpty() && images.get(0) != null);
            metricBuilder.setIdentifier("promotedPost");
        }
        metricBuilder.track();
    }

    /**
     * Works like the impression metric but omits the Image flag. setIdentifier returns a builder,
     * so addMetadata is chained onto it.
     */
    private void trackPromotedPostAction(ActivityFeedItem activity) {
        MetricBuilder metricBuilder = MetricBuilder.create();
        metricBuilder.setMetricType("action");
        if (activity.isTargetedAd()) {
            metricBuilder.setIdentifier("targetedOffer")
                         .addMetadata("OfferId", activity.getActivityId());
        } else {
            metricBuilder.setIdentifier("promotedPost")
                         .addMetadata("ActivityId", activity.getActivityId());
        }
        metricBuilder.track();
    }

}
