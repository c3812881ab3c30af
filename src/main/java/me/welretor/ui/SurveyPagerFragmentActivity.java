/*
 * Runs a survey one question per page. onCreate reads the Survey, item id and activity id from the
 * Intent, sets up a pager that cannot be swiped and its indicator, then starts a loader for the
 * survey's questions in display order. onLoadFinished wraps the cursor in a PagerAdapter that
 * builds one question fragment per row, then moves to the first unanswered question. Question
 * fragments advance through nextPage; after the last page the survey is marked complete through
 * UpdateSurveyTask, and the finished screen replaces this activity. hideViewPager closes the
 * adapter, which closes the shared cursor and removes its fragments.
 */
package me.welretor.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.analytics.MetricBuilder;
import me.welretor.db.tables.SurveyQuestionsTable;
import me.welretor.model.Survey;
import me.welretor.model.SurveyQuestion;
import me.welretor.tasks.UpdateSurveyTask;
import me.welretor.ui.itemlists.UtilCursor;
import me.welretor.ui.util.UIUtils;
import me.welretor.views.CustomViewPager;
import me.welretor.views.UnderlinePageIndicator;

import org.apache.commons.lang3.StringUtils;

public class SurveyPagerFragmentActivity extends
		BaseNavigationDrawerFragmentActivity implements LoaderManager.LoaderCallbacks<Cursor>, ViewPagerCallbacks {

	public static final int SURVEY_QUESTIONS_LOADER = 0;
	
	public static final String SURVEY = "survey";
	
	public static final String ITEM_ID = "itemId";
	
	private CustomViewPager mViewPager;
	
	private UnderlinePageIndicator mPagerIndicator;
	
	private Survey mSurvey;
	
	private String mItemId;
	
	private String mActivityId;
	
	public static Intent createIntent(Context context, Survey survey) {
		Intent intent = new Intent(context, SurveyPagerFragmentActivity.class);
		intent.putExtra(SURVEY, survey);
		
		return intent;
	}
	
	public static Intent createIntent(Context context, Survey survey, String itemId, String activityId) {
		Intent intent = new Intent(context, SurveyPagerFragmentActivity.class);
		intent.putExtra(SURVEY, survey);
		intent.putExtra(ITEM_ID, itemId);
		intent.putExtra("activity_id", activityId);
		
		return intent;
	}

	/**
	 * Moves to the next page, or finishes the survey when the current page is the last one. With 3
	 * questions, page 1 moves to page 2; on page 2, 2 + 1 is not below 3, so the survey is
	 * completed.
	 */
	public void nextPage() {
		int currentPage = mViewPager.getCurrentItem();
		
		if(currentPage + 1 < mViewPager.getAdapter().getCount()) {
			mViewPager.setCurrentItem(currentPage + 1, true);
		} else {
			// Set before the async update so the Survey handed to the finished screen already
			// shows as completed.
			mSurvey.setCompletedByCurrentUser(true);
			
			// mItemId may be null when the survey was opened without an item.
			UpdateSurveyTask.completeSurvey(mSurvey.getId(), mItemId, new UpdateSurveyTask.SurveyUpdatedCallback() {
				
				@Override
				public void surveyUpdated() {
					Intent intent = SurveyFinishedFragmentActivity.createIntent(SurveyPagerFragmentActivity.this, mSurvey);
					startActivity(intent);
					// finish() removes the pager from the back stack, so Back from the finished
					// screen does not return to the questions.
					finish();
				}
			});
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mSurvey = (Survey) getIntent().getSerializableExtra(SURVEY);
		mItemId = getIntent().getStringExtra(ITEM_ID);
		mActivityId = getIntent().getStringExtra("activity_id");
		
		mViewPager = (CustomViewPager) findViewById(R.id.pager);
		mViewPager.setVisibility(View.VISIBLE);
		// With swiping off, pages change only through code, such as nextPage and the indicator.
		mViewPager.setSwipeEnabled(false);
		
		mPagerIndicator = (UnderlinePageIndicator) findViewById(R.id.pager_indicator);
		mPagerIndicator.setVisibility(View.VISIBLE);
		int brandColor = UIUtils.getCustomColor(StateManager.getPrimaryColor(this), R.color.action_bar_background, this);
		mPagerIndicator.setBackgroundColor(brandColor);
		
		// mSurvey must already be set, because onCreateLoader builds the query URI from its id.
		getSupportLoaderManager().restartLoader(SURVEY_QUESTIONS_LOADER, null, this);
	}
	
	@Override
	public void hideViewPager() {
		if(mViewPager != null) {
			// Closing the adapter makes getCount return 0; hiding the pager and indicator then
			// leaves the screen free for other content.
			PagerAdapter adapter = (PagerAdapter)mViewPager.getAdapter();
			adapter.close();
			mViewPager.setVisibility(View.GONE);
			mViewPager.removeAllViews();
			mPagerIndicator.setVisibility(View.GONE);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int cursorId, Bundle args) {
		Uri surveyQuestionsUri = SurveyQuestionsTable.buildQuestionsForSurveyUri(mSurvey.getId());
		
		CursorLoader loader = new CursorLoader(this, surveyQuestionsUri, 
				UtilCursor.ISurveyQuestionsQuery.PROJECTION , null, null, 
				"survey_display_order");
		
		return loader; 
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// Each load gets a new adapter over the new cursor; onPageSelected later reads question
		// ids from this same cursor.
		PagerAdapter adapter = new PagerAdapter(mViewPager, cursor);

		mViewPager.setAdapter(adapter);
		mPagerIndicator.setViewPager(mViewPager);
		mPagerIndicator.setOnPageChangeListener(adapter);
		
		// skip ahead to the first question not answered yet (column 4 is the question id)
		if (!cursor.moveToFirst()) {
			return;
		}
		boolean answered = false;
		String questionId;
		
		// Stops at the first unanswered row. If the first two questions are answered and the third
		// is not, the position is 2 and the title reads question 3 of the total.
		do {
			questionId = cursor.getString(4);
			answered = StateManager.isSurveyQuestionAnswered(questionId, mItemId);
		} while (answered && cursor.moveToNext());
		
		// Moving the cursor here is safe: onPageSelected moves it back to the page's own row
		// before reading.
		int position = cursor.getPosition();
		mPagerIndicator.setCurrentItem(position);
		
		// Replaces the "question 1 of n" title the adapter constructor set.
		String title = getString(R.string.question_n_of_n, position + 1, cursor.getCount());
		setFlockActionBarTitle(title);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if (mSurvey != null) {
			MetricBuilder.create().setMetricType("view").setIdentifier("survey")
					.addMetadata("SurveyId", mSurvey.getId()).track();
		}
	}
	
	private class PagerAdapter extends FragmentPagerAdapter implements
			ViewPager.OnPageChangeListener {

		private List<Fragment> mFragments;

		private ViewPager mViewPager;

		private SurveyPagerFragmentActivity mActivity = SurveyPagerFragmentActivity.this;

		private Cursor mCursor;

		public PagerAdapter(ViewPager viewPager, Cursor cursor) {
			super(getSupportFragmentManager());

			mViewPager = viewPager;
			mCursor = cursor;
			mFragments = new ArrayList<Fragment>();
			createFragments();

			// Starting title for page 1; onLoadFinished and onPageSelected overwrite it later.
			String title = getString(R.string.question) + " 1 " + getString(R.string.of) + " " + mCursor.getCount();
			setFlockActionBarTitle(title);
		}

		/**
		 * Calling this twice is harmless: once mCursor is null, later calls do nothing. All
		 * fragments are removed in one transaction, and notifyDataSetChanged lets the pager pick
		 * up the count of 0.
		 */
		public void close() {
			if(mCursor != null) {
				mCursor.close();
				mCursor = null;
				
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				
				for(Fragment f : mFragments) {
					ft.remove(f);
				}
				
				ft.commit();
				mFragments.clear();
				notifyDataSetChanged();
			}
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int index) {
			// The shared cursor is moved to the selected page's row before its question id (column
			// 4) is read.
			mCursor.moveToPosition(index);

			String questionId = mCursor.getString(4);
			boolean answered = StateManager.isSurveyQuestionAnswered(questionId, mItemId);

			// A page whose question is already answered moves on through nextPage at once, so
			// several answered pages can be passed in a row. An answered last page starts
			// completion.
			if (answered) {
				nextPage();
			}

			String title = getString(R.string.question) + " " + (index + 1) + " " + getString(R.string.of) + " " + mCursor.getCount();
			setFlockActionBarTitle(title);
		}

		@Override
		public Fragment getItem(int index) {
			return mFragments.get(index);
		}

		@Override
		public int getCount() {
			// A closed or null cursor, as left by close(), gives an empty pager instead of an
			// error.
			if(mCursor == null || mCursor.isClosed()) {
				return 0;
			} else {
				return mCursor.getCount();
			}
		}
		
		/**
		 * Fragments are added in cursor order, so an index into mFragments equals both the cursor
		 * position and the page index that getItem receives.
		 */
		private void createFragments() {
			if (mCursor.moveToFirst()) {
				while (!mCursor.isAfterLast()) {
					Fragment fragment = createFragment(mCursor.getPosition());
					mFragments.add(fragment);
					mCursor.moveToNext();
				}
			}
		}
		
		private Fragment createFragment(int position) {
			mCursor.moveToPosition(position);
			SurveyQuestion question = new SurveyQuestion(mCursor);
			
			Fragment fragment = null;
			
			// Question type 1 is free response and type 2 is multiple choice. Each uses the
			// item-id overload only when the item id is not blank.
			switch (question.getType()) {
				// free response question
				case 1:
					if(StringUtils.isNotBlank(mItemId)){
						fragment = FreeResponseSurveyQuestionFragment.createFragment(question, mItemId, mActivityId);
					} else {
						fragment = FreeResponseSurveyQuestionFragment.createFragment(question, mActivityId);
					}
				
					break;
				// multiple choice question
				case 2:
					if(StringUtils.isNotBlank(mItemId)){
						fragment = MultipleChoiceSurveyQuestionFragment.createFragment(question, mItemId, mActivityId);
					} else {
						fragment = MultipleChoiceSurveyQuestionFragment.createFragment(question, mActivityId);
					}
				
					break;
				default:
					break;
			}
			
			return fragment;
		}
	}
}
