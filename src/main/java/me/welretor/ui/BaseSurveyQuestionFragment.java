package me.welretor.ui;

import android.app.Activity;
import android.os.Bundle;

import java.util.List;

import me.welretor.analytics.MetricBuilder;
import me.welretor.model.SurveyQuestion;

/**
 * A question page of a survey. The question and the item the survey is taken for come from the arguments
 * ("survey_question", "item_id"); once the answer is sent the page moves the survey pager on with
 * {@link SurveyPagerFragmentActivity#nextPage()}.
 */
public abstract class BaseSurveyQuestionFragment extends BaseFragment {

    protected SurveyQuestion mSurveyQuestion;

    protected String mItemId;

    protected SurveyPagerFragmentActivity mActivity;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof SurveyPagerFragmentActivity) {
            // Left null when the host is not a SurveyPagerFragmentActivity, so any use of it has
            // to allow for null.
            mActivity = (SurveyPagerFragmentActivity) activity;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment must be created with arguments; getArguments() is null otherwise and this
        // line throws.
        mSurveyQuestion = (SurveyQuestion) getArguments().getSerializable("survey_question");
        mItemId = getArguments().getString("item_id");
    }

    /**
     * Tracks the submit button of the question.
     *
     * @param selectedOptionIds the chosen options of a multiple-choice question, null for a free response
     */
    protected void trackSubmitSurveyResponseButton(List<String> selectedOptionIds) {
        MetricBuilder metricBuilder = MetricBuilder.create()
                .setMetricType("action")
                .setIdentifier("submitSurveyResponseButton")
                .addMetadata("SurveyId", mSurveyQuestion.getSurveyId())
                .addMetadata("SurveyQuestionId", mSurveyQuestion.getId())
                .addMetadata("View", getViewTrackerConstant());
        // A free response sends no SurveyResponseIds entry at all, rather than an empty list.
        if (selectedOptionIds != null) {
            metricBuilder.addMetadata("SurveyResponseIds", selectedOptionIds);
        }
        metricBuilder.track();
    }
}
