/*
 * Shows one poll in one of two modes: picking and submitting an answer, or viewing results that
 * refresh over time. The poll arrives either as an object argument, shown at once, or as an id,
 * loaded through a loader while a server fetch is also started. The mode comes from the user
 * context cache and the poll's end date. In results mode a timed progress animation drives a
 * cycle: when it ends a fetch is requested, a successful sync restarts the loader, and
 * onLoadFinished rebuilds the view and restarts the animation. Each countdown lasts at least five
 * seconds and at least the time left in the do-not-call manager for the poll's key.
 */
package me.welretor.ui.poll;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.InjectViews;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import me.welretor.WelreTorApplication;
import me.welretor.R;
import me.welretor.activity.BaseFragmentActivity;
import me.welretor.analytics.MetricBuilder;
import me.welretor.api.ApiDoNotCallManager;
import me.welretor.api.ServerApi;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.network.NetworkRequestCallBack;
import me.welretor.cache.UserContextCache;
import me.welretor.model.Poll;
import me.welretor.model.PollOption;
import me.welretor.model.PollResponses;
import me.welretor.model.SinglePollResponse;
import me.welretor.ui.BaseFragment;
import me.welretor.ui.ProgressBarAnimation;
import me.welretor.ui.SyncStatusUpdaterFragment;
import me.welretor.ui.confirmationcard.ConfirmationCardFragmentActivity;
import me.welretor.ui.util.UIUtils;
import me.welretor.util.DDLog;
import me.welretor.views.ColoredButton;

import org.apache.commons.lang3.StringUtils;

public class PollFragment extends BaseFragment implements
		LoaderManager.LoaderCallbacks<PollViewModelList> {

	/**
	 * Lower bound in milliseconds for the countdown, applied in both getRefreshDuration and
	 * setRefreshTime.
	 */
	private static final int MIN_REFRESH_DURATION = 5000;

	private static final String POLL_ID = "pollId";

	/**
	 * Matches the five injected answer rows; options past the fifth are never shown.
	 */
	private static final int MAX_RESPONSES = 5;

	/**
	 * Sets each view's visibility to the given value; used to swap the two mode-specific view
	 * groups.
	 */
	private static final ButterKnife.Setter<View, Integer> ENABLED = new ButterKnife.Setter<View, Integer>() {
		@Override
		public void set(View view, Integer value, int index) {
			view.setVisibility(value);
		}
	};

	/**
	 * Passing false also clears the row's click listener, so rows in results mode cannot change
	 * the choice.
	 */
	private static final ButterKnife.Setter<PollAnswerItemView, Boolean> SUBMIT_ANSWER_MODE = new ButterKnife.Setter<PollAnswerItemView, Boolean>() {
		@Override
		public void set(PollAnswerItemView view, Boolean value, int index) {
			view.setSelectMode(value);
			if (!value) {
				view.setOnClickListener(null);
			}
		}
	};

	/**
	 * The poll goes in under ARGS and is read back in onCreate; no POLL_ID is set, so getPollId
	 * falls back to the poll's own id.
	 */
	public static PollFragment createInstance(Poll poll) {
		PollFragment pollFragment = new PollFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("ARGS", poll);
		pollFragment.setArguments(bundle);
		return pollFragment;
	}

	public static PollFragment createInstance(String pollId) {
		PollFragment pollFragment = new PollFragment();
		Bundle bundle = new Bundle();
		bundle.putString(POLL_ID, pollId);
		pollFragment.setArguments(bundle);
		return pollFragment;
	}

	@Override
	public String getViewTrackerConstant() {
		return "poll";
	}

	@Override
	protected void trackFragmentView() {
		MetricBuilder.create()
				.setMetricType("view")
				.setIdentifier(getViewTrackerConstant())
				.addMetadata("PollId", getPollId())
				.track();
	}

	private static final ButterKnife.Action<PollAnswerItemView> DESELECT = new ButterKnife.Action<PollAnswerItemView>() {
		@Override
		public void apply(PollAnswerItemView view, int index) {
			view.setAnswerSelected(false);
		}
	};

	@InjectView(R.id.poll_title)
	TextView mTitle;
	@InjectView(R.id.poll_number_of_responses)
	TextView mNumberOfResponses;
	@InjectView(R.id.poll_bottom_button)
	ColoredButton mActionButton;
	@InjectView(R.id.poll_bottom_button_progress)
	ProgressBar mRefreshProgressBar;
	@InjectView(R.id.poll_bottom_button_progress_indeterminate)
	ProgressBar mRefreshProgressBarLoading;
	@InjectView(R.id.poll_answers_container)
	LinearLayout mAnswersContainer;
	@InjectViews({ R.id.poll_answer_1, R.id.poll_answer_2, R.id.poll_answer_3,
			R.id.poll_answer_4, R.id.poll_answer_5 })
	List<PollAnswerItemView> mAnswers;
	@InjectViews(R.id.poll_bottom_syncing_container)
	List<View> mShowResultsOnlyViews;
	@InjectViews(R.id.poll_bottom_button)
	List<View> mSubmitAnswerOnlyViews;

	private ProgressBarAnimation mProgressBarAnimation;
	private Context mContext;
	private Poll mPoll;
	private String mPollId;
	private boolean mSubmitAnswerMode = true;
	private String mSelectedPollOptionId;
	private int mRefreshDuration;
	private int mPrimaryColor;
	private SyncStatusUpdaterFragment mSyncStatusUpdaterFragment;
	@Inject
	UserContextCache mUserContextCache;
	private ApiDoNotCallManager mApiDoNotCallManager;
	/**
	 * Main-thread handler used to defer work in onLoadFinished.
	 */
	Handler handler = new Handler(Looper.getMainLooper());

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		WelreTorApplication app = (WelreTorApplication) getActivity()
				.getApplication();
		app.getObjectGraph().inject(this);

		// Which of these is set depends on the createInstance overload used; the other stays null.
		mPollId = getArguments().getString(POLL_ID);
		mPoll = (Poll) getArguments().getSerializable("ARGS");

		// The helper's receiver is handed to ServerApi in triggerPollDataRefresh, and its success
		// callback drives the reload cycle.
		mSyncStatusUpdaterFragment = new SyncStatusUpdaterFragment();
		mSyncStatusUpdaterFragment.setCallback(new PollServiceListener());

		mApiDoNotCallManager = ((WelreTorApplication) getActivity().getApplication())
				.getApiDoNotCallManager();
	}

	/**
	 * Never below five seconds: a stored 12000 yields 12000, a stored 0 yields 5000.
	 */
	public int getRefreshDuration() {
		return Math.max(MIN_REFRESH_DURATION, mRefreshDuration);
	}

	public void setRefreshDuration(int mRefreshDuration) {
		this.mRefreshDuration = mRefreshDuration;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mContext = activity;
		mPrimaryColor = UIUtils.getPrimaryColor(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.poll, container, false);
		ButterKnife.inject(this, view);

		// An id takes priority over a poll object: the cached copy is loaded and a fresh server
		// fetch starts in parallel. A poll object alone is shown immediately.
		if (StringUtils.isNotBlank(mPollId)) {
			getLoaderManager().restartLoader(1500, null, this);
			triggerPollDataRefresh(mPollId);
		} else if (mPoll != null) {
			setupView();
		}
		setRefreshTime();

		return view;
	}

	@Override
	public Loader<PollViewModelList> onCreateLoader(int id, Bundle args) {
		return new PollViewModelLoader(mContext, new PollViewModelLoader.PollQueryOptions(
				PollViewModelLoader.PollQueryType.SINGLE_POLL, getPollId(), null));
	}

	@Override
	public void onLoadFinished(Loader<PollViewModelList> loader,
			PollViewModelList data) {
		// Loader results can arrive after the fragment is detached, when its views and resources
		// should no longer be touched.
		if (!isAdded()) {
			return;
		}
		// No data, or status 2 or 3, is treated as unusable and falls back to a server fetch
		// instead of building the view.
		if (data == null || data.getStatus() == 2
				|| data.getStatus() == 3) {
			triggerPollDataRefresh(getPollId());
		} else {
			// Only a result holding exactly one poll is shown; otherwise the view is left as it
			// is.
			if (data.getPolls() != null && data.getPolls().size() == 1) {
				mPoll = data.getPolls().get(0);
				setupView();
				// Posted to the main looper so the count, the results and the animation restart
				// run after setupView has returned; in results mode the animation is the one
				// setupShowResultsMode just created.
				handler.post(new Runnable() {
					public void run() {
						refreshResponseCountView();

						if (!mSubmitAnswerMode) {
							mRefreshProgressBar.setVisibility(View.VISIBLE);
							mRefreshProgressBarLoading.setVisibility(View.GONE);
							refreshResults();

							if (mProgressBarAnimation != null) {
								mRefreshProgressBar
										.startAnimation(mProgressBarAnimation);
							}
						}
					}
				});
			}
			// Destroying the loader stops further deliveries until PollServiceListener restarts it
			// after the next successful sync.
			getLoaderManager().destroyLoader(1500);
		}
	}

	@Override
	public void onLoaderReset(Loader<PollViewModelList> loader) {
	}

	/**
	 * Uses the same polls/<id> key as the canCallAPi check, so the countdown lasts at least the
	 * remaining do-not-call time: 8000 ms left gives 8000, 1000 ms gives 5000.
	 */
	private void setRefreshTime() {
		if (StringUtils.isNotBlank(getPollId())) {
			final String key = String.format("polls/%s", getPollId());
			setRefreshDuration(Math.max(MIN_REFRESH_DURATION,
					(int) mApiDoNotCallManager.getDoNotCallTimeLeft(key)));
		}
	}

	private void setupView() {
		calcSubmitAnswerMode();
		if (mSubmitAnswerMode) {
			setupSubmitAnswerMode();
		} else {
			setupShowResultsMode();
		}
	}

	private void setupCommonViews() {
		mTitle.setText(mPoll.getName());

		int numOfResponses = mPoll.getResponses().getCount();
		mNumberOfResponses.setText(getResources().getQuantityString(
				R.plurals.responses, numOfResponses, numOfResponses));
		mNumberOfResponses.setTextColor(mPrimaryColor);

		List<PollOption> options = mPoll.getOptions();
		String answeredPollOptionId = mUserContextCache
				.getPollAnswerOptionId(mPoll.getId());
		// Walks all five rows; when the poll has fewer options, options.get throws, the exception
		// is logged and the row hidden, so three options leave rows four and five GONE.
		for (int i = 0; i < MAX_RESPONSES; i++) {
			final PollAnswerItemView view = mAnswers.get(i);
			try {
				final PollOption option = options.get(i);
				// The cached answer may be null, and equals never matches null, so no row is
				// highlighted for an unanswered poll.
				view.setAnswerSelected(option.getId().equals(
						answeredPollOptionId));
				view.setVisibility(View.VISIBLE);
				view.setName(option.getName());
				view.setOptionId(option.getId());
				if (mSubmitAnswerMode) {
					// Listeners are attached whenever the mode flag is set, even when called from
					// setupShowResultsMode; SUBMIT_ANSWER_MODE with false removes them afterwards,
					// so that order must be kept.
					view.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Every row is deselected first so only the tapped one stays
							// highlighted, then its id is remembered for the submit button.
							ButterKnife.apply(mAnswers, DESELECT);
							mSelectedPollOptionId = option.getId();
							view.setAnswerSelected(true);
							mAnswersContainer.setBackgroundColor(getResources()
									.getColor(R.color.white));
							mActionButton.setEnabled(true);
						}
					});
				}
			} catch (IndexOutOfBoundsException e) {
				DDLog.e(DDLog.DEFAULT_TAG, e.getMessage(), e);
				view.setVisibility(View.GONE);
			}
		}
	}

	private void setupSubmitAnswerMode() {
		setupCommonViews();

		ButterKnife.apply(mShowResultsOnlyViews, ENABLED, View.GONE);
		ButterKnife.apply(mSubmitAnswerOnlyViews, ENABLED, View.VISIBLE);

		ButterKnife.apply(mAnswers, SUBMIT_ANSWER_MODE, true);

		mActionButton.setData(getString(R.string.submit_your_response),
				mPrimaryColor, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						MetricBuilder
								.create()
								.setMetricType("action")
								.setIdentifier("submitPollButton")
								.addMetadata(
										"PollId",
										getPollId()).track();
						// The view switches to results before the answer request returns; the
						// cache records the answer only in the success callback inside answerPoll.
						setupShowResultsMode();
						answerPoll(mSelectedPollOptionId);
					}
				});
		// Disabled until a row is tapped, so mSelectedPollOptionId is set before submit can run.
		mActionButton.setEnabled(false);
		getFlockActionBar().setTitle(R.string.poll);
	}

	private String getPollId() {
		// Relies on one creation path having supplied an id or a poll; with neither, mPoll is null
		// here.
		return StringUtils.isNotBlank(mPollId) ? mPollId : mPoll.getId();
	}

	private void setupShowResultsMode() {
		setupCommonViews();

		ButterKnife.apply(mShowResultsOnlyViews, ENABLED, View.VISIBLE);
		ButterKnife.apply(mSubmitAnswerOnlyViews, ENABLED, View.GONE);

		ButterKnife.apply(mAnswers, SUBMIT_ANSWER_MODE, false);
		getFlockActionBar().setTitle(R.string.poll_results);

		// A new animation is built on each entry to results mode, filling the determinate bar from
		// 0 to 100 over getRefreshDuration.
		mProgressBarAnimation = new ProgressBarAnimation(mRefreshProgressBar,
				0, 100);
		mProgressBarAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// If the manager allows a call now, the refresh happens at once; otherwise the
				// listener passed in is the route for a later refresh once the manager signals it.
				boolean isSafeToCall = mApiDoNotCallManager.canCallAPi(
						String.format("polls/%s", getPollId()), new ApiDoNotCallManager.CanCallListener() {
							@Override
							public void onSafeToCall() {
								triggerPollDataRefresh(mPoll.getId());
							}
						});

				if (isSafeToCall) {
					triggerPollDataRefresh(mPoll.getId());
				}

				// While the fetch runs, the countdown bar gives way to the indeterminate spinner;
				// onLoadFinished swaps them back.
				mRefreshProgressBar.setVisibility(View.GONE);
				mRefreshProgressBarLoading.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				// unused
			}
		});
		mProgressBarAnimation.setDuration(getRefreshDuration()); // in
																	// milliseconds
		mProgressBarAnimation.setInterpolator(new LinearInterpolator());
		mRefreshProgressBar.setProgressDrawable(UIUtils.colorImageDrawables(
				R.drawable.progress_circle, mContext, mPrimaryColor));
		mRefreshProgressBar.startAnimation(mProgressBarAnimation);
		refreshResponseCountView();
		refreshResults();
	}

	private void refreshResponseCountView() {
		PollResponses responses = mPoll.getResponses();
		int numResponses = responses.getCount();

		mNumberOfResponses.setText(getResources().getQuantityString(
				R.plurals.responses, numResponses, numResponses));
	}

	/**
	 * Each percentage is rounded against the total on its own, so they need not add up to 100:
	 * counts 1, 1, 1 out of 3 show 33 in every row. Nothing changes when the count is zero or
	 * there are no options.
	 */
	private void refreshResults() {
		PollResponses responses = mPoll.getResponses();
		if (responses.getCount() > 0 && responses.getOptions() != null) {

			Map<String, Integer> responsePercentMap = new HashMap<String, Integer>();
			for (PollResponses.PollResponseOption responseOption : responses.getOptions()) {
				responsePercentMap.put(responseOption.getId(), (int) Math
						.round(responseOption.getCount() * 100.0
								/ responses.getCount()));
			}

			for (int i = 0; i < MAX_RESPONSES; i++) {
				final PollAnswerItemView view = mAnswers.get(i);
				try {
					// A row whose option id has no entry gets null, and unboxing it throws; the
					// catch logs this and leaves that row's bar unchanged.
					view.setPercent(responsePercentMap.get(view.getOptionId()));
				} catch (Exception e) {
					DDLog.e(DDLog.DEFAULT_TAG, e.getMessage(), e);
				}
			}
		}
	}

	/**
	 * Receives the outcome of triggerPollDataRefresh; only success is acted on.
	 */
	private class PollServiceListener implements SyncStatusUpdaterFragment.OnFinishedCallback {

		@Override
		public void onSuccess(Bundle resultData) {
			if (!isAdded()) {
				return;
			}
			// Reloads the freshly synced poll and resets the countdown to the new do-not-call
			// window before the next animation starts.
			getLoaderManager().restartLoader(1500, null, PollFragment.this);
			setRefreshTime();

			if (mProgressBarAnimation != null) {
				mProgressBarAnimation.setDuration(getRefreshDuration());
			}
		}

		@Override
		public void onRunning() {

		}

		@Override
		public void onError(Bundle resultData) {

		}
	}

	private void triggerPollDataRefresh(String pollId) {
		// Also tells the hosting activity to show its refresh state, so the host must be a
		// BaseFragmentActivity.
		ServerApi.getPollById(pollId, mSyncStatusUpdaterFragment.getReceiver());
		((BaseFragmentActivity) getActivity()).updateRefreshStatus(true);
	}

	private void answerPoll(final String optionId) {
		ServerApi.answerPoll(optionId, mPoll.getId(),
				new NetworkRequestCallBack<SinglePollResponse>() {

					@Override
					protected void handleResponse(
							ApiResponse<SinglePollResponse> response) {
						// Storing the answer makes later calcSubmitAnswerMode calls choose results
						// mode for this poll.
						mUserContextCache.storePollAnswer(mPoll.getId(),
								optionId);
						ConfirmationCardFragmentActivity.showConfirmationCards(
								response.getConfirmation(), getActivity());
					}
				});
	}

	private void calcSubmitAnswerMode() {
		// Submitting is allowed only for an unanswered poll whose end date is still in the future;
		// either an answer or expiry forces results mode.
		mSubmitAnswerMode = !mUserContextCache.hasAnsweredPoll(mPoll.getId())
				&& new Date().before(mPoll.getEndDate());
	}
}
