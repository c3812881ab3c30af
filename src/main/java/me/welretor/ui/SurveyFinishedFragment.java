/*
 * Shows the confirmation screen after a survey is submitted, with the survey's name, its optional
 * description and the points it earned. onCreateView reads the Survey from the arguments, binds
 * the text views and restarts a loader on the host activity. The loader queries that survey's
 * questions, and onLoadFinished adds up their points into the points view. mSurvey is assigned
 * before the loader starts because onCreateLoader needs its id.
 */
package me.welretor.ui;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import me.welretor.R;
import me.welretor.db.tables.SurveyQuestionsTable;
import me.welretor.model.Survey;
import me.welretor.ui.itemlists.UtilCursor;
import me.welretor.util.CrashReportUtils;
import me.welretor.util.DDLog;
import me.welretor.util.LogUtils;

import org.apache.commons.lang3.StringUtils;

public class SurveyFinishedFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {

	private static final String TAG = LogUtils.getTag(SurveyFinishedFragment.class);
	
	private static final int SURVEY_QUESTIONS_LOADER = 0;
	
	private static final String SURVEY = "survey";
	
	private Survey mSurvey;
	
	private TextView mPointsView;
	
	/**
	 * The Survey travels as a Serializable argument, so the fragment can rebuild it after being
	 * recreated.
	 */
	public static SurveyFinishedFragment createFragment(Survey survey) {
		Bundle bundle = new Bundle();
		bundle.putSerializable(SURVEY, survey);
		
		SurveyFinishedFragment fragment = new SurveyFinishedFragment();
		fragment.setArguments(bundle);
		
		return fragment;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		setFlockActionBarTitle(getString(R.string.survey_submitted));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.survey_finished, container, false);
		// Must run before restartLoader below, because onCreateLoader reads mSurvey.getId().
		mSurvey = (Survey) getArguments().getSerializable(SURVEY);
		TextView surveyNameView = (TextView) layout.findViewById(R.id.survey_name);
		surveyNameView.setText(mSurvey.getName());
		
		TextView surveyDescriptionView = (TextView) layout.findViewById(R.id.survey_description);
		
		// A blank or whitespace-only description leaves the view with whatever text the layout
		// gives it.
		if(!StringUtils.isBlank(mSurvey.getDescription())) {
			surveyDescriptionView.setText(mSurvey.getDescription());
		}
		
		mPointsView = (TextView) layout.findViewById(R.id.survey_points);
		
		// restartLoader drops any earlier load under the same id, so a recreated view always sums
		// from a fresh cursor.
		getActivity().getSupportLoaderManager().restartLoader(0, null, this);
		
		return layout;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Uri uri = SurveyQuestionsTable.buildQuestionsForSurveyUri(mSurvey.getId());
		
		CursorLoader loader = new CursorLoader(getActivity(), uri, UtilCursor.ISurveyQuestionsQuery.PROJECTION, 
				null, null, "survey_display_order");
		
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// Skips the update when the fragment is no longer attached, because getResources() needs
		// an attached fragment.
		if(isAdded()){
			try {
				cursor.moveToFirst();
				int pointsEarned = 0;
				
				// An empty cursor makes moveToFirst fail and isAfterLast true at once, so the loop
				// is skipped and the total stays 0. With rows worth 5, 0 and 3 points, the total
				// is 8.
				while(!cursor.isAfterLast()) {
					// column 10 holds the question's points
					int points = cursor.getInt(10);
					pointsEarned += points;
					
					cursor.moveToNext();
				}
				
				// The total is used both to pick the plural form and as the format argument. A
				// total of 0 hides the view with INVISIBLE, which keeps its layout space.
				if(pointsEarned > 0) {
					mPointsView.setText(getResources().getQuantityString(R.plurals.points_earned_, pointsEarned, pointsEarned));
				} else {
					mPointsView.setVisibility(View.INVISIBLE);
				}
			} catch (IllegalStateException e) {
				CrashReportUtils.reportException(e);
				DDLog.e(TAG, "IllegalStateException in onLoadFinished()", e);
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {
		
	}
}
