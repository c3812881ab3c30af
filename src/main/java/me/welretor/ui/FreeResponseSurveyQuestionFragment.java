/*
 * Shows one free-text survey question and submits the typed answer through ServerApi. A text
 * watcher enables the submit menu item only while the text has non-whitespace characters, and logs
 * a metric on the first edit. On a successful response, the question is stored as answered in
 * StateManager and the host activity moves to the next page. mSurveyQuestion, mItemId and
 * mActivity are inherited fields. Typed text is kept in the instance state bundle across
 * recreation.
 */
package me.welretor.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.analytics.MetricBuilder;
import me.welretor.api.ServerApi;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.model.v2.requests.SurveyQuestionRequest;
import me.welretor.api.network.NetworkRequestProgressDialogCallback;
import me.welretor.api.services.ResponseException;
import me.welretor.model.SurveyQuestion;

import org.apache.commons.lang3.StringUtils;

public class FreeResponseSurveyQuestionFragment extends BaseSurveyQuestionFragment {

	/**
	 * SCENARIO:
	 * You're viewing a survey question with a free response, you type something in and accidentally orientation changes
	 * WITHOUT SAVED STATE:
	 * - activity is completely destroyed and new one recreated
	 * - text view is recreated with no text
	 * RESULT:
	 * - lost what was typed
	 * 
	 * WITH SAVED STATE:
	 * - activity is completely destroyed and new one recreated
	 * - text view is recreated with what it had before
	 * RESULT:
	 * - text survives!
	 * 
	 */
	private static final String SAVED_ANSWER_TEXT = "savedAnswer";
	/**
	 * Makes the text-entry metric fire at most once per fragment instance, on the first text
	 * change.
	 */
	private boolean isTextViewEnterTextTracked = false;

	private EditText mQuestionResponseView;
	private MenuItem mSubmitButton;

	/**
	 * Leaves "item_id" out of the arguments, so Bundle.getString returns null for it in
	 * SurveyNetworkRequestCallback.
	 */
	public static Fragment createFragment(SurveyQuestion surveyQuestion, String activityId) {
		FreeResponseSurveyQuestionFragment fragment = new FreeResponseSurveyQuestionFragment();
		Bundle args = new Bundle();
		args.putSerializable("survey_question", surveyQuestion);
		args.putString("activity_id", activityId);
		fragment.setArguments(args);

		return fragment;
	}

	/**
	 * Same as the other factory but also stores an item id, which the question is answered
	 * against.
	 */
	public static Fragment createFragment(SurveyQuestion surveyQuestion, String itemId, String activityId) {
		FreeResponseSurveyQuestionFragment fragment = new FreeResponseSurveyQuestionFragment();
		Bundle args = new Bundle();
		args.putSerializable("survey_question", surveyQuestion);
		args.putString("item_id", itemId);
		args.putString("activity_id", activityId);
		fragment.setArguments(args);

		return fragment;
	}

	public FreeResponseSurveyQuestionFragment() {}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Needed for onCreateOptionsMenu to be called, which is where the submit item is found.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.free_response_survey_question, null);

		TextView nameView = (TextView) root.findViewById(R.id.survey_question_name);
		nameView.setText(mSurveyQuestion.getName());

		TextView descView = (TextView) root.findViewById(R.id.survey_question_description);
		String desc = mSurveyQuestion.getDescription();

		// isBlank hides the description for null, empty or whitespace-only text.
		if (!StringUtils.isBlank(desc)) {
			descView.setVisibility(View.VISIBLE);
			descView.setText(mSurveyQuestion.getDescription());
		} else {
			descView.setVisibility(View.GONE);
		}

		mQuestionResponseView = (EditText) root.findViewById(R.id.survey_question_response);
		mQuestionResponseView.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (!isTextViewEnterTextTracked) {
					trackSurveyResponseFieldTextChange();
					isTextViewEnterTextTracked = true;
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Runs after every edit, so the submit item's enabled state follows the current
				// text.
				toggleSubmitButtonState();
			}
		});

		// Setting the restored text fires the watcher, which logs the first-edit metric once and
		// re-checks the submit button.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey(SAVED_ANSWER_TEXT)) {
				mQuestionResponseView.setText(savedInstanceState.getString(SAVED_ANSWER_TEXT));
			}
		}

		return root;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putString(SAVED_ANSWER_TEXT, mQuestionResponseView.getText().toString());
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.survey_question_menu, menu);

		// Assumes the submit action is the first item in survey_question_menu. The toggle is
		// repeated here because earlier watcher calls ran while mSubmitButton was still null.
		mSubmitButton = menu.getItem(0);
		toggleSubmitButtonState();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handledMenuClick;
		if (item.getItemId() == R.id.menu_submit_response) {
			answerSurveyQuestion(mQuestionResponseView.getText().toString());
			handledMenuClick = true;
		} else {
			handledMenuClick = super.onOptionsItemSelected(item);
		}

		return handledMenuClick;
	}

	@Override
	public String getViewTrackerConstant() {
		return "surveyQuestion";
	}

	private void toggleSubmitButtonState() {
		// Example: "   " trims to length 0 and disables submit, while " a " trims to "a" and
		// enables it. A null view or text also disables it.
		if (mQuestionResponseView != null && (mQuestionResponseView.getText() != null && mQuestionResponseView.getText().toString().trim().length() > 0)) {
			if (mSubmitButton != null) {
				mSubmitButton.setEnabled(true);
			}
		} else {
			if (mSubmitButton != null) {
				mSubmitButton.setEnabled(false);
			}
		}
	}

	private void answerSurveyQuestion(String answer) {
		final String activityId = getArguments().getString("activity_id");

		// A non-blank mItemId selects the ServerApi overload that also takes the item id;
		// otherwise the answer is sent without one.
		if (StringUtils.isNotBlank(mItemId)) {
			ServerApi.answerFreeFormQuestion(mSurveyQuestion.getSurveyId(), mSurveyQuestion.getId(), answer, mItemId, activityId, new SurveyNetworkRequestCallback(getActivity(),
					R.string.submitting_response_));
		} else {
			ServerApi.answerFreeFormQuestion(mSurveyQuestion.getSurveyId(), mSurveyQuestion.getId(), answer, activityId, new SurveyNetworkRequestCallback(getActivity(),
					R.string.submitting_response_));
		}

		// Logged right after the request call, without waiting for its result, with a null
		// argument.
		trackSubmitSurveyResponseButton(null);
	}

	private void trackSurveyResponseFieldTextChange() {
		MetricBuilder.create().setMetricType("action").setIdentifier("enterSurveyResponseTextField")
				.addMetadata("SurveyId", mSurveyQuestion.getSurveyId())
				.addMetadata("SurveyQuestionId", mSurveyQuestion.getId())
				.addMetadata("View", getViewTrackerConstant()).track();
	}

	private class SurveyNetworkRequestCallback extends NetworkRequestProgressDialogCallback<SurveyQuestionRequest> {

		public SurveyNetworkRequestCallback(Context context, int beforeMessageResourceId) {
			super(context, beforeMessageResourceId);
		}

		@Override
		public void onResult(ApiResponse<SurveyQuestionRequest> response) {
			SurveyQuestionRequest answeredQuestion = response.getValue();
			String questionId = answeredQuestion.getQuestionId();
			String itemId = getArguments().getString("item_id");
			// item_id is null when the fragment was created by the factory without an item id.
			StateManager.storeSurveyQuestionAnswered(questionId, itemId);
			// Moving on is left to the host activity's nextPage.
			mActivity.nextPage();
		}

		@Override
		public void onError(ResponseException e) {}

	}
}
