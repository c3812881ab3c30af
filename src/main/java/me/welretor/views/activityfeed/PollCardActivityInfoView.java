/*
 * Renders a single feed activity as a poll card, logging an impression for the poll before filling
 * the card.
 */
package me.welretor.views.activityfeed;

import android.content.Context;
import android.util.AttributeSet;

import butterknife.ButterKnife;
import butterknife.InjectView;

import me.welretor.R;
import me.welretor.analytics.MetricBuilder;
import me.welretor.model.activityfeed.ActivityFeedItem;
import me.welretor.ui.cards.PollCard;

public class PollCardActivityInfoView extends ActivityInfoView {

    @InjectView (R.id.poll_card_activity_style) PollCard mPollCard;

	public PollCardActivityInfoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.poll_card_activity_style_item;
	}

	@Override
	protected void renderSingleItem(ActivityFeedItem feedItem) {
        // mPollCard is bound here on each render, since the constructor does not bind it.
        ButterKnife.inject(this);

        // A null item, or one without an activity context, leaves the card as it was and logs
        // nothing; otherwise the poll id is logged first, then the card gets the poll, the
        // activities tracker tag and its name layout moved to the bottom.
        if (feedItem != null && feedItem.getActivityContext()!=null)
        {
            MetricBuilder.create()
                    .setMetricType("impression")
                    .setIdentifier("globalPollCard")
                    .addMetadata("PollId", feedItem.getActivityContext().getPoll().getId())
                    .track();


            mPollCard.setPoll(feedItem.getActivityContext().getPoll());
			mPollCard.setTrackerViewSet("activities");
            mPollCard.moveNameLayoutToBottom();
        }
	}
}
