/*
 * Lists surveys, either all of them or only those linked to one item id, grouped into incomplete
 * and completed sections. The query sorts by completion, then started state, then name, and a
 * sectioned adapter puts a header over each group. Tapping an incomplete survey opens the question
 * pager if the survey was started, or the start screen if it wasn't; the item id is passed along
 * when one exists. Completed rows are drawn in grey and consume touches, so they cannot be opened.
 */
package me.welretor.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.db.tables.SurveyTable;
import me.welretor.model.Survey;
import me.welretor.ui.itemlists.AbstractListView;
import me.welretor.ui.itemlists.UtilCursor;
import me.welretor.ui.util.UIUtils;

import org.apache.commons.lang3.StringUtils;

public class SurveyListFragment extends AbstractListView {

	public static final String ITEM_ID = "itemId";
	
	public static SurveyListFragment createFragment() {
		// A null item id makes createCursorLoader fall back to the unfiltered surveys URI.
		return createFragment(null);
	}
	
	public static SurveyListFragment createFragment(String itemId) {
		SurveyListFragment fragment = new SurveyListFragment();
		
		Bundle bundle = new Bundle();
		bundle.putString(ITEM_ID, itemId);
		fragment.setArguments(bundle);
		
		return fragment;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		triggerDataSync();
	}
	
	@Override
	public String getViewTrackerConstant() {
		return "surveys";
	}

	@Override
	protected boolean isSearch() {
		return false;
	}

	@Override
	protected void onItemSelection(AbsListView l, View v, int position, long id) {
		// Section headers take up list positions, so the sectioned adapter maps the tapped
		// position to the matching cursor row before the Survey is read.
		int actualPosition = 0;
		if(getAbstractAdapter() instanceof CustomCursorAdapter) {
			actualPosition = getAbstractAdapter().getPositionInAdaptor(position);
		}

		Cursor cursor = getAbstractAdapter().getCursor();
		cursor.moveToPosition(actualPosition);
		Survey survey = new Survey(cursor);

		// Completed surveys open nothing; their rows also consume touches in getViewImpl.
		if (!survey.isCompletedByCurrentUser()) {
			String itemId = getArguments().getString(ITEM_ID);
			Intent intent = null;

			// The choice has four outcomes, from two questions: whether an item id is present and
			// whether the survey was started. Only the item-id overloads forward the item id, with
			// a null activity id.
			if (StringUtils.isNotBlank(itemId)) {
				if (survey.isStarted()) {
					intent = SurveyPagerFragmentActivity.createIntent(
							getActivity(), survey, itemId, null);
				} else {
					intent = StartSurveyFragmentActivity.createIntent(
							getActivity(), survey, itemId, null);
				}

			} else {
				if (survey.isStarted()) {
					intent = SurveyPagerFragmentActivity.createIntent(
							getActivity(), survey);
				} else {
					intent = StartSurveyFragmentActivity.createIntent(
							getActivity(), survey);
				}
			}

			startActivity(intent);
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setFlockActionBarTitle(getString(R.string.surveys));
	}
	
	@Override
	protected void getIntentArgs() {}

	@Override
	protected CursorLoader createCursorLoader(int arg0, Bundle arg1) {
		String itemId = getArguments().getString(ITEM_ID);
		Uri uri;
		
		// A blank item id, null included, shows all surveys.
		if(StringUtils.isNotBlank(itemId)) {
			uri = SurveyTable.buildSurveysForItemIdUri(itemId);
		} else {
			uri = SurveyTable.CONTENT_URI;
		}
		
		// Sorting on the complete column first keeps each group together, which the sectioned
		// adapter needs. Started surveys come before unstarted ones inside a group, and names then
		// sort in a locale-aware order.
		CursorLoader loader = new CursorLoader(getActivity(), uri, UtilCursor.ISurveysQuery.PROJECTION, null, null, 
				"survey_reference.complete ASC, " +
				"survey_reference.started DESC, " +
				"surveys.name COLLATE LOCALIZED");
		
		return loader;
	}

	@Override
	protected void getViewImpl(View view, Context context, Cursor cursor) {
		// Rows are bound to recycled views. Every branch below therefore sets visibility, text
		// colour and the touch listener again, so no state from an earlier row is left behind.
		Survey survey = new Survey(cursor);
		
		TextView surveyNameView = (TextView) view.findViewById(R.id.survey_name);
		surveyNameView.setText(survey.getName());
		
		TextView surveyDescriptionView = (TextView) view.findViewById(R.id.survey_description);
		
		// isEmpty, not isBlank: a description made only of spaces is still shown.
		if(StringUtils.isEmpty(survey.getDescription())){
			surveyDescriptionView.setVisibility(View.GONE);
		} else {
			surveyDescriptionView.setVisibility(View.VISIBLE);
			surveyDescriptionView.setText(survey.getDescription());
		}
		
		if(!survey.isCompletedByCurrentUser()) {
			ImageView startedIcon = (ImageView) view.findViewById(R.id.survey_complete_icon);
			startedIcon.setVisibility(View.VISIBLE);
			// The tint comes from the stored primary colour, with action_bar_background given as
			// the resource fallback.
			int color = UIUtils.getCustomColor(StateManager.getPrimaryColor(getActivity()), R.color.action_bar_background, getActivity());
			
			if(survey.isStarted()) {
				Drawable drawable = UIUtils.colorImageDrawables(R.drawable.ic_started, getActivity(), color);
				startedIcon.setImageDrawable(drawable);
			} else {
				Drawable drawable = UIUtils.colorImageDrawables(R.drawable.ic_not_started, getActivity(), color);
				startedIcon.setImageDrawable(drawable);
			}
			
			surveyNameView.setTextColor(getResources().getColor(android.R.color.black));
			surveyDescriptionView.setTextColor(getResources().getColor(android.R.color.black));
			
			// Returning false lets the touch reach normal list click handling, so onItemSelection
			// fires.
			view.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return false;
				}
			});
			
		} else {
			ImageView startedIcon = (ImageView) view.findViewById(R.id.survey_complete_icon);
			startedIcon.setVisibility(View.GONE);
			surveyNameView.setTextColor(getResources().getColor(R.color.grey_color));
			surveyDescriptionView.setTextColor(getResources().getColor(R.color.gray_text_color));
			
			// completed surveys swallow touches so they can't be opened
			view.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});
		}
	}

	@Override
	protected View newViewImpl(Context context, Cursor cursor, ViewGroup parent) {
		return getActivity().getLayoutInflater().inflate(R.layout.survey_list_item, parent, false);
	}

	@Override
	protected void goSearch() {}

	@Override
	protected int getLoaderIndentifier() {
		return 0;
	}
	
	@Override
	public boolean isSectionEnabled() {
		return true;
	}
	
	// the "complete" column of the surveys query
	@Override
	protected int getGroupColumn(){
		// Must match the position of the complete column in UtilCursor.ISurveysQuery.PROJECTION;
		// the sectioned adapter groups rows on it.
		return 2;
	}
	
	@Override
	protected CustomCursorAdapter createCursorAdapter() {
		// The header layout passed here comes from getHeaderLayout, which returns 0.
		return new SectionedCursorAdapter(getActivity(), getCursor(), getHeaderLayout(), getGroupColumn());
	}
	
	private class SectionedCursorAdapter extends CustomCursorAdapter {

        public SectionedCursorAdapter(Context context, Cursor c, int headerLayout, int groupColumn) {
            super(context, c, headerLayout, groupColumn);
        }

		@Override
		public String getGroupCustomFormat(Object obj) {
			// A group value of exactly "1" gets the completed-surveys header; any other string,
			// such as "0", gets the incomplete-surveys header.
			return ((String)obj).equals("1") ? getString(R.string.completed_surveys) : getString(R.string.incomplete_surveys);
		}
    }
	
	@Override
	protected String getEmptyViewText() {
		return getString(R.string.no_surveys_have_been_created_yet_);
	}

	@Override
	protected void triggerDataSync() {
	}
	
	@Override
	protected int getHeaderLayout() {
		return 0;
	}

	@Override
	protected boolean isRefreshButtonVisible() {
		return false;
	}
}
