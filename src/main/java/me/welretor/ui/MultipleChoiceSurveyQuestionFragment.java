/*
 * Shows one multiple-choice survey question as a checkbox list, keeps the chosen option ids in the
 * adapter, and posts them to the server from a submit menu item. The selection list lives in
 * SurveyOptionsAdapter and is read back in three places: saving state, enabling the submit item,
 * and submitting. The question, item id and host activity come from the base fragment. Fragment
 * arguments carry the activity id used on submit and the item id stored once the answer succeeds.
 * On success the host moves to its next page; otherwise a toast is shown.
 */
package me.welretor.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.analytics.MetricBuilder;
import me.welretor.api.ServerApi;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.model.v2.requests.SurveyQuestionRequest;
import me.welretor.api.network.NetworkRequestProgressDialogCallback;
import me.welretor.api.services.ResponseException;
import me.welretor.model.SurveyQuestion;
import me.welretor.model.SurveyQuestionOption;
import me.welretor.ui.util.UIUtils;

import org.apache.commons.lang3.StringUtils;

public class MultipleChoiceSurveyQuestionFragment extends BaseSurveyQuestionFragment {

	private static final String SELECTED_OPTION_IDS = "selectedOptionIds";

	private SurveyOptionsAdapter mAdapter;

	private MenuItem mSubmitButton;

	/**
	 * Builds the fragment without an item id, so submitting uses the answer call without one, and
	 * the success handler stores the answer with a null item id.
	 */
	public static Fragment createFragment(SurveyQuestion surveyQuestion, String activityId) {
		MultipleChoiceSurveyQuestionFragment fragment = new MultipleChoiceSurveyQuestionFragment();
		Bundle args = new Bundle();
		args.putSerializable("survey_question", surveyQuestion);
		args.putString("activity_id", activityId);
		fragment.setArguments(args);
		return fragment;
	}

	public static Fragment createFragment(SurveyQuestion surveyQuestion, String itemId, String activityId) {
		MultipleChoiceSurveyQuestionFragment fragment = new MultipleChoiceSurveyQuestionFragment();
		Bundle args = new Bundle();
		args.putSerializable("survey_question", surveyQuestion);
		args.putString("item_id", itemId);
		args.putString("activity_id", activityId);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.multiple_choice_survey_question, null);

		String questionText = mSurveyQuestion.getName();
		String descriptionText = mSurveyQuestion.getDescription();

		// set this string to represent the number of choices
		String numberOfChoicesString = null;
		int minSelections = mSurveyQuestion.getMinSelections();
		int maxSelections = mSurveyQuestion.getMaxSelections();
		// Picks the hint from the selection limits, for example min 2, max 4 gives "at least 2 and
		// up to 4", and min 3, max 3 gives "must select 3". A single-choice question (max 1), or a
		// min below 1, gets no hint and the view is hidden.
		if (maxSelections != 1) {
			if (minSelections == 1) {
				numberOfChoicesString = getActivity().getString(R.string.select_up_to_d_choices_, maxSelections);
			} else if (minSelections == maxSelections) {
				numberOfChoicesString = getActivity().getString(R.string.you_must_select_d_choices_, maxSelections);
			} else if (minSelections > 1) {
				numberOfChoicesString = getActivity().getString(R.string.select_at_least_d_and_up_to_a_max_of_d_choices_, minSelections, maxSelections);
			}
		}

		TextView numberOfChoicesView = (TextView) root.findViewById(R.id.survey_question_number_of_choices);
		if (numberOfChoicesString != null) {
			numberOfChoicesView.setVisibility(View.VISIBLE);
			numberOfChoicesView.setText(numberOfChoicesString);
		} else {
			numberOfChoicesView.setVisibility(View.GONE);
		}

		TextView nameView = (TextView) root.findViewById(R.id.survey_question_name);
		nameView.setText(questionText);
		
		TextView descView = (TextView) root.findViewById(R.id.survey_question_description);
		if (!StringUtils.isBlank(descriptionText)) {
			descView.setVisibility(View.VISIBLE);
			descView.setText(descriptionText);
		} else {
			descView.setVisibility(View.GONE);
		}

		List<SurveyQuestionOption> surveyQuestionOptions = mSurveyQuestion.getOptions();

		// verify the question options are in displayOrder
		Collections.sort(surveyQuestionOptions, new Comparator<SurveyQuestionOption>() {
			public int compare(SurveyQuestionOption a, SurveyQuestionOption b) {
				return (a.getDisplayOrder() - b.getDisplayOrder());
			}
		});

		mAdapter = new SurveyOptionsAdapter(getActivity(), R.layout.multiple_choice_survey_question_option, surveyQuestionOptions);

		ListView optionsListView = (ListView) root.findViewById(R.id.survey_question_options);
		optionsListView.setAdapter(mAdapter);

		// Restores selections saved in onSaveInstanceState. The menu usually does not exist yet
		// here, so onCreateOptionsMenu reads the adapter again to set the submit state.
		if (savedInstanceState != null && savedInstanceState.containsKey(SELECTED_OPTION_IDS)) {
			@SuppressWarnings("unchecked")
			List<String> selectedOptionIds = (List<String>) savedInstanceState.getSerializable(SELECTED_OPTION_IDS);
			mAdapter.setSelectionOptionIds(selectedOptionIds);
		}

		UIUtils.hideKeyboard(getActivity());

		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.survey_question_menu, menu);
		// Treats the first menu item as submit, starting it disabled until the adapter exists and
		// reports enough selections.
		this.mSubmitButton = menu.getItem(0);
		this.mSubmitButton.setEnabled(false);
		if (this.mAdapter != null) {
			this.mSubmitButton.setEnabled(this.mAdapter.isSubmitButtonEnabled());
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		if (item.getItemId() == R.id.menu_submit_response) {
			// Sends the adapter's live selection list itself, not a copy.
			answerQuestion(this.mAdapter.getSelectedOptionIds());
		} else {
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (mAdapter != null) {
			// Saved as Serializable so onCreateView can restore it under the same key.
			outState.putSerializable(SELECTED_OPTION_IDS, (Serializable) mAdapter.getSelectedOptionIds());
		}
	}

	@Override
	public String getViewTrackerConstant() {
		return "surveyQuestion";
	}

	/**
	 * Uses the item-specific call only when mItemId is not blank. The submit metric is tracked
	 * right after the request starts, before any response arrives.
	 */
	private void answerQuestion(List<String> optionIds) {
		String activityId = getArguments().getString("activity_id");
		if (StringUtils.isNotBlank(mItemId)) {
			ServerApi.answerMultipleChoiceQuestion(mSurveyQuestion.getSurveyId(), mSurveyQuestion.getId(), optionIds, mItemId, activityId,
					new SurveyNetworkRequestCallback(getActivity(), R.string.submitting_response_));
		} else {
			ServerApi.answerMultipleChoiceQuestion(mSurveyQuestion.getSurveyId(), mSurveyQuestion.getId(), optionIds, activityId, new SurveyNetworkRequestCallback(
					getActivity(), R.string.submitting_response_));
		}
		trackSubmitSurveyResponseButton(this.mAdapter.getSelectedOptionIds());
	}

	private void trackSurveyResponseChoiceToggle(String state, int rowIndex, String optionId) {
		MetricBuilder.create().setMetricType("action").setIdentifier("toggleSurveyResponseChoice")
				                .addMetadata("SurveyId", mSurveyQuestion.getSurveyId())
				                .addMetadata("SurveyQuestionId", mSurveyQuestion.getId())
				                .addMetadata("SurveyResponseId", optionId)
				                .addMetadata("ToggledTo", state)
				                .addMetadata("Index", rowIndex)
				                .addMetadata("Count", mSurveyQuestion.getOptions().size())
				                .addMetadata("View", getViewTrackerConstant())
				                .track();
	}

	/**
	 * Shows a progress dialog with the given message while the answer is sent.
	 */
	private class SurveyNetworkRequestCallback extends NetworkRequestProgressDialogCallback<SurveyQuestionRequest> {

		public SurveyNetworkRequestCallback(Context context, int beforeMessageResourceId) {
			super(context, beforeMessageResourceId);
		}

		@Override
		public void onResult(ApiResponse<SurveyQuestionRequest> response) {
			// A response value means the answer was accepted: it is recorded against the returned
			// question id and the argument item id before the host pages forward.
			if (response.getValue() != null) {
				String questionId = response.getValue().getQuestionId();
				String itemId = getArguments().getString("item_id");
				StateManager.storeSurveyQuestionAnswered(questionId, itemId);
				mActivity.nextPage();
			} else {
				Toast.makeText(mActivity, R.string.error_submitting_answer_, Toast.LENGTH_SHORT).show();
			}

		}

		@Override
		public void onError(ResponseException e) {
			// TODO Handle error
		}

	}

	/**
	 * Owns the selection state as a list of option ids in the order they were picked. That order
	 * matters because the oldest pick is dropped when the maximum is reached.
	 */
	private class SurveyOptionsAdapter extends ArrayAdapter<SurveyQuestionOption> {

		private List<SurveyQuestionOption> mOptions;
		private List<String> mSelectedOptionIds = new ArrayList<String>();
		private Context mContext;

		public SurveyOptionsAdapter(Context context, int textViewResourceId, List<SurveyQuestionOption> objects) {
			super(context, textViewResourceId, objects);
			this.mOptions = objects;
			this.mContext = context;
		}

		public boolean isSubmitButtonEnabled() {
			// Enables submit once at least minSelections ids are picked, for example min 2 with
			// one pick stays disabled. A min of 0 enables it with nothing picked.
			return (this.mSelectedOptionIds != null && mSurveyQuestion != null && this.mSelectedOptionIds.size() >= mSurveyQuestion.getMinSelections());
		}

		public void toggleSubmitButton() {
			if (mSubmitButton != null) {
				mSubmitButton.setEnabled(isSubmitButtonEnabled());
			}
		}

		public List<String> getSelectedOptionIds() {
			return this.mSelectedOptionIds;
		}

		public void setSelectionOptionIds(List<String> optionIds) {
			this.mSelectedOptionIds = optionIds;
			notifyDataSetChanged();
			toggleSubmitButton();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are rebound here, so the checkbox state comes from the id list every
			// time and the click listener is replaced for the new option.
			View layout = convertView;

			if (convertView == null) {
				layout = LayoutInflater.from(this.mContext).inflate(R.layout.multiple_choice_survey_question_option, null);
			}

			final SurveyQuestionOption option = mOptions.get(position);

			TextView optionName = (TextView) layout.findViewById(R.id.survey_option_name);
			optionName.setText(mOptions.get(position).getName());
			
			final CheckBox checkbox = (CheckBox)layout.findViewById(R.id.survey_option_checkbox);
			
			final String optionId = option.getId();
			checkbox.setChecked(mSelectedOptionIds.contains(optionId));

			layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!mSelectedOptionIds.contains(optionId)) {
						
						//Remove the first item if you're at the max selections
						if (!mSelectedOptionIds.isEmpty() && mSelectedOptionIds.size() >= mSurveyQuestion.getMaxSelections()) {
							mSelectedOptionIds.remove(0);
							notifyDataSetChanged();
						}
						
						checkbox.setChecked(true);
						mSelectedOptionIds.add(optionId);

						trackSurveyResponseChoiceToggle("on", mOptions.indexOf(option), option.getId());
						
						
					} else if (mSelectedOptionIds.contains(optionId)) {
						checkbox.setChecked(false);
						mSelectedOptionIds.remove(optionId);
						
						trackSurveyResponseChoiceToggle("off", mOptions.indexOf(option), option.getId());
					}
					// Refreshes submit after each toggle so it tracks minSelections.
					toggleSubmitButton();
				}
			});
			return layout;
		}

	}

}
