/*
 * Decides from stored data whether to offer a survey or show it as finished. After the activity is
 * created the fragment restarts loader 0, which queries one survey, either scoped to an item or by
 * survey id alone. The first row becomes mSurvey. If it is not yet completed, setupSurvey swaps
 * the spinner for the survey details and a start button; if it is completed, a Handler message
 * replaces root_container with SurveyFinishedFragment. The start button records the start, tracks
 * a metric, opens the survey pager and finishes the host activity.
 */
package me.welretor.ui;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import me.welretor.R;
import me.welretor.analytics.MetricBuilder;
import me.welretor.db.tables.SurveyTable;
import me.welretor.model.Survey;
import me.welretor.tasks.UpdateSurveyTask;
import me.welretor.ui.itemlists.UtilCursor;
import me.welretor.ui.util.UIUtils;
import me.welretor.views.ColoredButton;

import org.apache.commons.lang3.StringUtils;

/**
 * Shows the start screen of a {@link Survey}, or jumps to the finished screen
 * if the current user has already completed it.
 */
public class StartSurveyFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String ITEM_ID = "itemId";
    private static final String SURVEY = "survey";
    private static final String SURVEY_ID = "surveyId";
    private Survey mSurvey;
    private View mLayout;

    /**
     * Builds arguments from ids alone, with the SURVEY entry set to null; onCreateLoader then
     * looks the survey up by these ids.
     */
    public static StartSurveyFragment createFragment(String surveyId, String itemId,
                                                     String activityId) {

        Bundle arguments = new Bundle();
        arguments.putString(ITEM_ID, itemId);
        arguments.putString(SURVEY_ID, surveyId);
        arguments.putSerializable(SURVEY, null);
        arguments.putString("activity_id", activityId);

        StartSurveyFragment fragment = new StartSurveyFragment();
        fragment.setArguments(arguments);

        return fragment;
    }

    /**
     * Stores the survey and its id; with no ITEM_ID the loader queries by survey id only.
     */
    public static StartSurveyFragment createFragment(Survey survey, String activityId) {

        Bundle arguments = new Bundle();
        arguments.putSerializable(SURVEY, survey);
        arguments.putSerializable(SURVEY_ID, survey.getId());
        arguments.putString("activity_id", activityId);

        StartSurveyFragment fragment = new StartSurveyFragment();
        fragment.setArguments(arguments);

        return fragment;
    }

    public static StartSurveyFragment createFragment(Survey survey, String itemId, String activityId) {

        Bundle arguments = new Bundle();
        arguments.putSerializable(SURVEY, survey);
        arguments.putSerializable(SURVEY_ID, survey.getId());
        arguments.putString(ITEM_ID, itemId);
        arguments.putString("activity_id", activityId);

        StartSurveyFragment fragment = new StartSurveyFragment();
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // restartLoader discards any earlier loader with id 0, so the survey is read again each
        // time the activity is created.
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mLayout = inflater.inflate(R.layout.start_survey, container, false);

        return mLayout;
    }

    /**
     * @see LoaderManager.LoaderCallbacks#onCreateLoader(int, Bundle)
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle arg1) {

        final Uri uri;

        final String surveyId = getArguments().getString(SURVEY_ID);
        final String itemId = getArguments().getString(ITEM_ID);
        
        // A non-blank item id selects the item-scoped query; a null or blank one falls back to the
        // survey id alone.
        if (StringUtils.isNotBlank(itemId)) {
        	uri = SurveyTable.buildSurveyForItemUri(itemId, surveyId);
        } else {
        	uri = SurveyTable.buildSurveyForId(surveyId);
        }

        // Only the first row is used, so this order decides which one: incomplete rows first, then
        // the most recently started, then names in locale order.
        return new CursorLoader(getActivity(), uri, UtilCursor.ISurveysQuery.PROJECTION, null, null,
                "survey_reference.complete ASC, survey_reference.started DESC, surveys.name COLLATE LOCALIZED");

    }

    /**
     * @see LoaderManager.LoaderCallbacks#onLoadFinished(Loader, Object)
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

        // An empty cursor changes nothing and leaves the loading spinner in place.
        if (cursor.moveToFirst()) {
            mSurvey = new Survey(cursor);

            // When the fragment is not added, the start screen is set up even for a completed
            // survey.
            if (!isAdded() || !mSurvey.isCompletedByCurrentUser()) {
                this.setupSurvey();
            } else {
                // The fragment transaction is posted to a Handler rather than committed here,
                // because the support library rejects fragment transactions made directly inside
                // onLoadFinished.
                final JumpToFinishedHandler jumpToFinishedHandler =
                        new JumpToFinishedHandler(this.getActivity(), this.mSurvey);
                jumpToFinishedHandler.sendEmptyMessage(0);
            }
        }
    }

    /**
     * @see LoaderManager.LoaderCallbacks#onLoaderReset(Loader)
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public String getViewTrackerConstant() {
        return "survey";
    }

    /**
     * This method is called after data for the {@link Survey} has
     * been available.
     */
    private void setupSurvey() {
        mLayout.findViewById(R.id.survey_loading_spinner).setVisibility(View.GONE);
        mLayout.findViewById(R.id.survey_container).setVisibility(View.VISIBLE);

        TextView surveyNameView = (TextView) mLayout.findViewById(R.id.survey_name);
        surveyNameView.setText(this.mSurvey.getName());

        final String surveyDescription = this.mSurvey.getDescription();
        final TextView surveyDescriptionView =
                (TextView) this.mLayout.findViewById(R.id.survey_description);

        // A blank description leaves the view with the text the layout gives it.
        if (!StringUtils.isBlank(surveyDescription)) {
            surveyDescriptionView.setText(surveyDescription);
        }

        final ColoredButton startSurveyButton =
                (ColoredButton) this.mLayout.findViewById(R.id.start_survey_button);
        startSurveyButton.setVisibility(View.VISIBLE);
        startSurveyButton.setData(getString(R.string.start_survey),
                UIUtils.getPrimaryColor(getActivity()),

                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The arguments are read at click time, and the activity id is passed on
                        // to the pager along with the survey and the item id.
                        final String itemId = getArguments().getString(ITEM_ID);
                        final String activityId = getArguments().getString("activity_id");

                        UpdateSurveyTask.startSurvey(mSurvey.getId(), itemId, null);

                        trackStartSurveyMetrics(mSurvey.getId());

                        final Intent intent = SurveyPagerFragmentActivity.createIntent(getActivity(),
                                mSurvey, itemId, activityId);

                        startActivity(intent);
                        // Finishing the host removes the start screen, so going back from the
                        // survey does not return to it.
                        getActivity().finish();
                    }

                });

    }

    private void trackStartSurveyMetrics(String id) {
        MetricBuilder.create()
                .setMetricType("action")
                .setIdentifier("startSurveyButton")
                .addMetadata("SurveyId", id)
                .addMetadata("View", getViewTrackerConstant())
                .track();
    }

    private static class JumpToFinishedHandler extends Handler {

        /**
         * Weak references keep the pending message from holding the activity and the survey in
         * memory.
         */
        private WeakReference<FragmentActivity> mActivityRef;

        private WeakReference<Survey> mSurveyRef;

        public JumpToFinishedHandler(FragmentActivity activity, Survey survey) {

            mActivityRef = new WeakReference<FragmentActivity>(activity);
            mSurveyRef = new WeakReference<Survey>(survey);
        }

        @Override
        public void handleMessage(Message msg) {

            final FragmentActivity activity = mActivityRef.get();
            final Survey survey = mSurveyRef.get();

            // The replacement happens only while the activity is not finishing.
            if (!activity.isFinishing()) {
                activity.getSupportFragmentManager().beginTransaction()
                        .replace(R.id.root_container, SurveyFinishedFragment.createFragment(survey))
                        .commit();
            }
        }
    }
}
