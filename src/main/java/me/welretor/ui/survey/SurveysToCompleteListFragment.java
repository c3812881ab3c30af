/*
 * Lists the surveys passed in the host intent's "surveyslist" extra, one
 * SurveyToCompleteRowItemView per survey; a tap records an action metric and starts that survey.
 * The adapter and the click handler share mSurveys, so a list position indexes the same survey in
 * both.
 */
package me.welretor.ui.survey;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import me.welretor.R;
import me.welretor.analytics.MetricBuilder;
import me.welretor.model.SurveyToComplete;
import me.welretor.ui.StartSurveyFragmentActivity;

/**
 * The whole list of surveys the user still has to complete, handed to
 * {@link SurveysToCompleteListFragmentActivity} in its intent ("surveyslist"). Tapping a survey starts it.
 */
public class SurveysToCompleteListFragment extends ListFragment {

    /**
     * Starts empty so the adapter and the click handler still work when the intent carries no
     * list.
     */
    private List<SurveyToComplete> mSurveys = new ArrayList<SurveyToComplete>();

    @Override
    @SuppressWarnings("unchecked")
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The extra must be an ArrayList of SurveyToComplete; when it is missing, the empty list
        // stays and the empty text is shown.
        ArrayList<SurveyToComplete> surveys =
                (ArrayList<SurveyToComplete>) getActivity().getIntent().getSerializableExtra("surveyslist");
        if (surveys != null) {
            mSurveys = surveys;
        }
        setEmptyText(getString(R.string.no_surveys_have_been_created_yet_));
        // The adapter is built on mSurveys itself, which keeps row positions in step with
        // onListItemClick.
        setListAdapter(new SurveysAdapter(getActivity(), mSurveys));
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        SurveyToComplete survey = mSurveys.get(position);

        // Index is the row's position in the list, counted from 0.
        MetricBuilder.create()
                .setMetricType("action")
                .setIdentifier("surveysToCompleteButton")
                .addMetadata("View", "surveysToComplete")
                .addMetadata("SurveyId", survey.getSurveyId())
                .addMetadata("Index", position)
                .addMetadata("ItemId", survey.getItemId())
                .addMetadata("Type", "survey")
                .track();

        startActivity(StartSurveyFragmentActivity.createIntent(getActivity(), survey.getSurveyId(), survey.getItemId(), null));
    }

    private static class SurveysAdapter extends ArrayAdapter<SurveyToComplete> {

        SurveysAdapter(Context context, List<SurveyToComplete> surveys) {
            // Resource id 0 because getView builds its rows in code instead of inflating a layout.
            super(context, 0, surveys);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled view is reused only when it is already a survey row; anything else is
            // replaced with a new one.
            SurveyToCompleteRowItemView row = convertView instanceof SurveyToCompleteRowItemView
                    ? (SurveyToCompleteRowItemView) convertView
                    : new SurveyToCompleteRowItemView(getContext());
            row.setSurveyToComplete(getItem(position));
            return row;
        }
    }
}
