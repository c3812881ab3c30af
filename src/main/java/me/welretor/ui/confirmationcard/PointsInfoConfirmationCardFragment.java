/*
 * Draws the confirmation card that sums up the user's points: name and avatar, total score, the
 * gap to the leader or a leader message, a progress bar sized by score over leader score, and one
 * row per point award. createInsatance stores the Confirmation in the arguments, onCreate reads it
 * and onAttach keeps the context. onCreateView builds the view and keeps the progress bar, which
 * onViewCreated then animates growing from the left edge. The button's text, listener and color
 * come from the base class, as set by the host activity.
 */
package me.welretor.ui.confirmationcard;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.model.Confirmation;
import me.welretor.model.PointAward;
import me.welretor.model.User;
import me.welretor.views.CircularPersonView;

public class PointsInfoConfirmationCardFragment extends BaseConfirmationCardFragment {

	private Confirmation mConfirmation;
	private Context mContext;
	/**
	 * Assigned in onCreateView and read in onViewCreated, so the animation depends on onCreateView
	 * having run first.
	 */
	private View mProgressBar;

	public static PointsInfoConfirmationCardFragment createInsatance(Confirmation confirmation) {
		Bundle args = new Bundle();
		args.putSerializable("ARGS", confirmation);
		PointsInfoConfirmationCardFragment fragment = new PointsInfoConfirmationCardFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mConfirmation = (Confirmation) getArguments().getSerializable("ARGS");
		if (mConfirmation == null) {
			getActivity().finish();
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// onAttach runs before onCreateView, so the user lookup there has a context.
		mContext = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View rootView = inflater.inflate(R.layout.confirmation_card_points_info, null);
		User user = StateManager.getUser(mContext);
		// Without a user, the name and image keep their layout defaults.
		if (user != null) {
			TextView nameTextView = (TextView) rootView.findViewById(R.id.confirmation_card_points_info_user_name);
			CircularPersonView userImageView = (CircularPersonView) rootView.findViewById(R.id.confirmation_card_points_info_user_image);
			nameTextView.setText(user.createUserViewName());
			userImageView.setUserData(user, 1, null);
			userImageView.shouldHandleClicks(false);
		}
		TextView userPointsTextView = (TextView) rootView.findViewById(R.id.confirmation_card_points_info_total_points);
		userPointsTextView.setText(getResources().getString(R.string.total_points_, mConfirmation.getScore()));
		TextView pointTillLeadTextView = (TextView) rootView.findViewById(R.id.confirmation_card_points_info_until_lead);
		if (mConfirmation.isLeader()) {
			pointTillLeadTextView.setText(getString(R.string.leader_point_info));
		} else {
			// The gap is the leader score minus this score: a leader at 120 and a score of 90
			// gives 30.
			pointTillLeadTextView.setText(String.format(getString(R.string.point_to_lead_point_info), mConfirmation.getLeaderScore() - mConfirmation.getScore()));
		}
		mProgressBar = rootView.findViewById(R.id.confirmation_card_points_info_progress_bar);
		mProgressBar.setBackgroundColor(getPrimaryColor());
		// Float division: a score of 90 against a leader score of 120 gives a weight of 0.75. A
		// leader score of 0 gives Infinity, or NaN when the score is also 0.
		float weight = (float) mConfirmation.getScore() / (float) mConfirmation.getLeaderScore();
		// Zero width with a weight lets the parent LinearLayout share out the width in proportion
		// to the weight.
		mProgressBar.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, weight));
		if (mConfirmation.getPointAwards() != null && !mConfirmation.getPointAwards().isEmpty()) {
			LinearLayout pointInfoContainer = (LinearLayout) rootView.findViewById(R.id.confirmation_card_points_info_list);
			for (PointAward pointAward : mConfirmation.getPointAwards()) {
				ViewGroup targetLayout = (ViewGroup) inflater.inflate(R.layout.confirmation_card_points_earned_item, null);
				TextView pointValueText = (TextView) targetLayout.findViewById(R.id.point_awarded);
				pointValueText.setTextColor(getPrimaryColor());
				// An award of 15 points reads "+15".
				pointValueText.setText("+" + pointAward.getPoints());
				((TextView) targetLayout.findViewById(R.id.reason)).setText(pointAward.getReason());
				pointInfoContainer.addView(targetLayout);
			}
		}
		Button button = (Button) rootView.findViewById(R.id.confirmation_card_points_button);
		button.setText(getCardButtonText());
		button.setOnClickListener(getCardButtonListener());
		button.setBackgroundColor(getPrimaryColor());
		return rootView;
	}

	@SuppressLint("NewApi")
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// With the pivot at the left edge, the bar grows rightward as it scales.
		mProgressBar.setPivotX(0f);
		// Scales the bar's width from nothing to its full weighted size.
		ObjectAnimator anim = ObjectAnimator.ofFloat(mProgressBar, "scaleX", new float[] { 0f, 1f });
		anim.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animator) {
				// The bar is shown only when the animation actually starts, after the 500 ms
				// delay.
				mProgressBar.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animator animator) {
			}

			@Override
			public void onAnimationEnd(Animator animator) {
			}

			@Override
			public void onAnimationCancel(Animator animator) {
			}
		});
		// Runs for 1.2 s after a 0.5 s delay, slowing down toward the end.
		anim.setDuration(1200L);
		anim.setStartDelay(500L);
		anim.setInterpolator(new DecelerateInterpolator());
		anim.start();
	}
}
