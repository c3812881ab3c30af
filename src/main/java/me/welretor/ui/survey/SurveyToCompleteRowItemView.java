package me.welretor.ui.survey;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import me.welretor.R;
import me.welretor.model.SurveyToComplete;

import org.apache.commons.lang3.StringUtils;

/**
 * A row of a "surveys to complete" list: the survey's name and the item (session) it is taken for.
 * Its content comes from R.layout.survey_to_complete_row_item, inflated into the row unless the layout
 * that declares the row already holds it.
 */
public class SurveyToCompleteRowItemView extends LinearLayout {

    private TextView mSurveyName;
    private TextView mItemName;

    public SurveyToCompleteRowItemView(Context context) {
        this(context, null);
    }

    public SurveyToCompleteRowItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // With attrs the view comes from a layout: its children are not added yet, so binding now
        // would inflate the content before them. onFinishInflate binds instead.
        if (attrs == null) {
            // made in code, not inflated from a layout: add the row's content now
            bindContent();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Runs after the layout's children are in place, so the content is inflated only if the
        // layout does not hold it already.
        bindContent();
    }

    private void bindContent() {
        // Inflating only when the name view is missing keeps a second call from adding a second
        // copy of the content.
        if (findViewById(R.id.survey_to_complete_row_survey_name) == null) {
            LayoutInflater.from(getContext()).inflate(R.layout.survey_to_complete_row_item, this, true);
        }
        mSurveyName = (TextView) findViewById(R.id.survey_to_complete_row_survey_name);
        mItemName = (TextView) findViewById(R.id.survey_to_complete_row_item_name);
    }

    public void setSurveyToComplete(SurveyToComplete surveyToComplete) {
        // The survey name is always set; the item line is hidden when blank, so a reused row drops
        // the previous item.
        mSurveyName.setText(surveyToComplete.getSurveyName());

        if (StringUtils.isNotBlank(surveyToComplete.getItemName())) {
            mItemName.setVisibility(View.VISIBLE);
            mItemName.setText(surveyToComplete.getItemName());
        } else {
            mItemName.setVisibility(View.GONE);
        }
    }
}
