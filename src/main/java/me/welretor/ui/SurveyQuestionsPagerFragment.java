/*
 * Shows the questions of one survey as swipeable pages, one page per question row. The creation
 * arguments carry a survey id and an activity id. Once the activity exists, the fragment reads
 * them and starts a cursor loader for that survey's questions. Each delivered cursor becomes a new
 * adapter on the ViewPager. The adapter turns the row at a page position into a free-response or
 * multiple-choice question fragment and passes the activity id on to it.
 */
package me.welretor.ui;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import me.welretor.R;
import me.welretor.db.tables.SurveyQuestionsTable;
import me.welretor.model.SurveyQuestion;
import me.welretor.ui.itemlists.UtilCursor;

public class SurveyQuestionsPagerFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>  {

    public static final int SURVEY_QUESTIONS_LOADER = 0;
    /**
     * Bundle key for the survey id; the activity id is stored under the literal key "activity_id"
     * instead of a constant.
     */
    public static final String SURVEY_ID = "surveyId";
    private int mSurveyId;
    private String mActivityId;

    private ViewPager mViewPager;

    /**
     * The values set here are read back only in onActivityCreated, so they come from the saved
     * arguments even when the framework re-creates the fragment.
     */
    public static Fragment createFragment(int surveyId, String activityId) {
        SurveyQuestionsPagerFragment fragment = new SurveyQuestionsPagerFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(SURVEY_ID, surveyId);
        bundle.putString("activity_id", activityId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The pager is built in code instead of inflated. It needs a view id because
        // FragmentPagerAdapter tags the page fragments it adds with the container id; without one
        // those pages could not be found again.
        mViewPager = new ViewPager(getActivity());
        mViewPager.setId(R.id.pager);
        return mViewPager;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A missing id falls back to -1, which then goes into the query URI as the string "-1".
        mSurveyId = getArguments().getInt(SURVEY_ID, -1);
        mActivityId = getArguments().getString("activity_id");
        // restartLoader discards any loader left from an earlier run, so every activity creation
        // queries afresh with the current survey id.
        getLoaderManager().restartLoader(SURVEY_QUESTIONS_LOADER, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int cursorId, Bundle args) {
        Uri surveyQuestionsUri = SurveyQuestionsTable.buildQuestionsForSurveyUri("" + mSurveyId);

        // Rows are sorted by survey_display_order, so page position N is the N-th question in that
        // order, which getItem relies on when it moves the cursor.
        return new CursorLoader(getActivity(), surveyQuestionsUri, UtilCursor.ISurveyQuestionsQuery.PROJECTION, null, null, "survey_display_order");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
       // A fresh adapter is made for every delivered cursor. A FragmentPagerAdapter reuses page
       // fragments already in the fragment manager and calls getItem only for positions that are
       // missing.
       PagerAdapter adapter = new PagerAdapter(mViewPager, cursor);
       mViewPager.setAdapter(adapter);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    private class PagerAdapter extends FragmentPagerAdapter
            implements ViewPager.OnPageChangeListener {
        private Cursor mCursor;
        private Context mContext = getActivity();
        private ViewPager mViewPager;

        public PagerAdapter(ViewPager viewPager, Cursor cursor) {
            // Uses the activity's fragment manager, so page fragments are added there and not as
            // children of this fragment.
            super(getActivity().getSupportFragmentManager());
            mViewPager = viewPager;
            mCursor = cursor;
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageSelected(int arg0) {
        }

        @Override
        public Fragment getItem(int position) {
            // All positions share one cursor, so it is moved to the row before the row is read.
            // Type 1 gives a free-response page and type 2 a multiple-choice page; any other type
            // leaves the result null.
            mCursor.moveToPosition(position);
            Fragment surveyFragment = null;
            SurveyQuestion question = new SurveyQuestion(mCursor);
            switch (question.getType()) {
                case 1:
                    surveyFragment = FreeResponseSurveyQuestionFragment.createFragment(question, mActivityId);
                    break;
                case 2:
                    surveyFragment = MultipleChoiceSurveyQuestionFragment.createFragment(question, mActivityId);
                    break;
            }
            return surveyFragment;
        }

        @Override
        public int getCount() {
            // One page per cursor row; an empty cursor leaves the pager with no pages.
            return mCursor.getCount();
        }

    }
}
