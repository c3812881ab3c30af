/*
 * Draws an activity-feed card that lists up to three surveys to complete, a count label and, when
 * the list is longer, a view-all button. renderSingleItem binds the injected views and clears the
 * row container. It then adds one row per shown survey through addRowItem and records an
 * impression metric with the shown surveys' tracking data and the full count. Each row and the
 * view-all button get click listeners that start an activity and then track an action metric built
 * on createBaseSurveyToCompleteButtonMetricBuilder. mContext and mInflater are set in the
 * constructor and used by every row-building method.
 */
package me.welretor.ui.cards;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import java.util.ArrayList;
import java.util.List;

import me.welretor.R;
import me.welretor.analytics.Metric;
import me.welretor.analytics.MetricBuilder;
import me.welretor.analytics.TrackerHelper;
import me.welretor.model.SurveyToComplete;
import me.welretor.model.activityfeed.ActivityFeedItem;
import me.welretor.ui.StartSurveyFragmentActivity;
import me.welretor.ui.survey.SurveyToCompleteRowItemView;
import me.welretor.ui.survey.SurveysToCompleteListFragmentActivity;
import me.welretor.ui.util.UIUtils;
import me.welretor.views.activityfeed.ActivityInfoView;

public class SurveysToCompleteCardActivityInfoView extends ActivityInfoView {
	
    /**
     * Cap on rows drawn inline: a list of 5 shows rows 0 to 2 plus the view-all button.
     */
    private static final int MAX_SURVEYS = 3;
    
    @InjectView(R.id.surveys_to_complete_surveys_number) TextView mSurveyNumber;
    @InjectView(R.id.surveys_to_complete_card_row_container) ViewGroup mRowContainer;
    /**
     * Kept from the constructor so click listeners can start activities and the primary color can
     * be resolved.
     */
    private Context mContext;
    /**
     * Created once from mContext and reused to inflate every row and the view-all button.
     */
    private LayoutInflater mInflater;
    
    public SurveysToCompleteCardActivityInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
    }
	
	@Override
    protected int getLayoutResourceId() {
        return R.layout.surveys_to_complete_card;
    }

    @Override
    protected void renderSingleItem(ActivityFeedItem feedItem) {
        // Injection runs on every render so mSurveyNumber and mRowContainer are bound before they
        // are used below.
        ButterKnife.inject(this);
        if (feedItem != null && feedItem.getActivityContext() != null) {
            setOrientation(VERTICAL);

            final List<SurveyToComplete> surveys = feedItem.getActivityContext().getSurveysToComplete();
            final int numberOfSurveys = surveys.size();
            final List<TrackerHelper.TrackedSurvey> trackedSurveys = new ArrayList<TrackerHelper.TrackedSurvey>(); 
            // The label uses the full list size, not the capped count: with 5 surveys it reports 5
            // while only 3 rows are drawn.
            mSurveyNumber.setText(getResources().getQuantityString(R.plurals.surveys, numberOfSurveys, numberOfSurveys));
            final int maxSurveys = Math.min(numberOfSurveys, MAX_SURVEYS);

            // Clearing first keeps rows from piling up when the same card is rendered again.
            mRowContainer.removeAllViews();

            for (int i = 0; i < maxSurveys; i++) {
                final SurveyToComplete surveyToComplete = surveys.get(i);
                addRowItem(surveyToComplete, i);
                // Only drawn surveys with a non-null tracked survey go into the impression
                // metadata, so "Surveys" holds at most three entries while "Count" holds the full
                // size.
                TrackerHelper.TrackedSurvey trackedSurvey = surveyToComplete.getTrackedSurvey();
                if (trackedSurvey != null) {
                    trackedSurveys.add(surveyToComplete.getTrackedSurvey());
                }
            }
            // The button appears only for strictly more than MAX_SURVEYS; with exactly 3 surveys
            // there is none.
            if (numberOfSurveys > MAX_SURVEYS) {
                addViewAllSurveysButton(surveys);
            }
            
            
            MetricBuilder.create()
                .setMetricType("impression")
                .setIdentifier("surveysToComplete")
                .addMetadata("Surveys", trackedSurveys)
                .addMetadata("Count", numberOfSurveys)
                .track();
        }
    }

    private void addRowItem(final SurveyToComplete survey, int index) {
        // Inflated without attaching, so the container supplies layout params but the row is added
        // only after its listener is set.
        SurveyToCompleteRowItemView view = (SurveyToCompleteRowItemView) mInflater.inflate(R.layout.surveys_to_complete_row_item_view, mRowContainer, false);
        view.setSurveyToComplete(survey);
        // Built once per row with the survey's id, its position and its item id; every click
        // tracks this same prebuilt metric.
        final Metric metricToTrack = createBaseSurveyToCompleteButtonMetricBuilder()
           .addMetadata("SurveyId", survey.getSurveyId())
           .addMetadata("Index", index)
           .addMetadata("ItemId", survey.getItemId())
           .addMetadata("Type", "survey")
           .build();
  
         view.setOnClickListener(new OnClickListener() {
             @Override
             public void onClick(View view) {
                 // The survey screen is started before the click is tracked.
                 mContext.startActivity(StartSurveyFragmentActivity.createIntent(mContext, survey.getSurveyId(), survey.getItemId(), null));
              metricToTrack.track();
             }  
         });
        mRowContainer.addView(view);
    }

    private void addViewAllSurveysButton(final List<SurveyToComplete> surveys) {
        // This inflate attaches to mRowContainer at once, so the returned view is the container
        // itself and findById searches the container for the button.
        View button = mInflater.inflate(R.layout.view_all_surveys, mRowContainer);
        TextView viewAllSurveysButton = ButterKnife.findById(button, R.id.surveys_to_complete_view_all_surveys); 
        viewAllSurveysButton.setTextColor(UIUtils.getPrimaryColor(mContext));
        
        // Null id and index fields keep the same metadata keys as a row click, and only "Type"
        // tells the two apart.
        final Metric metricToTrack = createBaseSurveyToCompleteButtonMetricBuilder()
          .addMetadata("Type", "viewAll")
          .addMetadata("SurveyId", null)
          .addMetadata("Index", null)
          .addMetadata("ItemId", null)
          .build();
  
         viewAllSurveysButton.setOnClickListener(new OnClickListener() {
             @Override
             public void onClick(View view) {
                 // The full list is copied into a new ArrayList, including surveys beyond the
                 // three drawn rows.
                 mContext.startActivity(SurveysToCompleteListFragmentActivity.createIntent(mContext, new ArrayList<SurveyToComplete>(surveys)));
              metricToTrack.track();
             }
         });
    }
    
    /**
     * Common base for both click metrics: callers add their own keys and then call build.
     */
    private MetricBuilder createBaseSurveyToCompleteButtonMetricBuilder() {
        return MetricBuilder.create()
               .setMetricType("action")
               .setIdentifier("surveysToCompleteButton")
               .addMetadata("View", "activities");
   
    }
}
