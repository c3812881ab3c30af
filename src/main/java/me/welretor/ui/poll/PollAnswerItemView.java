/*
 * Renders one poll answer row inflated from a layout: the option's name, a percent label and a bar
 * whose layout weight follows the percent. setAnswerSelected records whether the row is selected
 * and restyles its text and background. setSelectMode reads that recorded state to choose the
 * background when leaving select mode, so selection should be set before the mode. The option id
 * is stored only so callers can match results back to the row.
 */
package me.welretor.ui.poll;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import me.welretor.R;
import me.welretor.ui.util.UIUtils;

public class PollAnswerItemView extends RelativeLayout {

	@InjectView(R.id.poll_answer_name)
	TextView mName;
	@InjectView(R.id.poll_answer_percent)
	TextView mPercent;
	@InjectView(R.id.poll_answer_progress)
	View mProgressBar;

	@InjectView(R.id.poll_answer_progress_container)
	LinearLayout mProgressBarContainer;

	/**
	 * Read by setSelectMode when it leaves select mode; written only by setAnswerSelected.
	 */
	private boolean mIsSelected = false;
	private Context mContext;
	private String mOptionId;

	/**
	 * Only this attribute-set constructor exists, so rows come from layout inflation; mContext
	 * must be assigned before setup uses it.
	 */
	public PollAnswerItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		setup();
	}

	public String getOptionId() {
		return mOptionId;
	}

	public void setOptionId(String optionId) {
		this.mOptionId = optionId;
	}

	public void setName(String name) {
		mName.setText(name);
	}

	/**
	 * The bar's layout params are cast to LinearLayout ones, so the bar must sit inside a
	 * LinearLayout; for 42 the label reads 42% and the bar weight becomes 42.
	 */
	public void setPercent(int percent) {
		mPercent.setText(percent + "%");
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mProgressBar
				.getLayoutParams();
		params.weight = percent;
	}

	public void setSelectMode(boolean isInSelectMode) {
		if (isInSelectMode) {
			setBackgroundDrawable(getResources().getDrawable(
					R.drawable.v3_transparent_button_background_selector));
			// INVISIBLE rather than GONE keeps the label's space in the layout while answers are
			// being chosen.
			mPercent.setVisibility(View.INVISIBLE);
		} else {
			if (mIsSelected) {
				setBackgroundColor(getResources().getColor(
						R.color.poll_answer_background_color));
			} else {
				setBackgroundColor(getResources().getColor(R.color.white));
			}
			mPercent.setVisibility(View.VISIBLE);
		}
	}

	public void setAnswerSelected(boolean selected) {
		mIsSelected = selected;
		if (selected) {
			setBackgroundColor(getResources().getColor(
					R.color.poll_answer_background_color));
			mName.setTextColor(UIUtils.getPrimaryColor(mContext));
			mName.setTypeface(null, Typeface.BOLD);
			mPercent.setTextColor(getResources().getColor(R.color.white));
			// mPrimaryColor is filled in setup, which the constructor runs before any caller can
			// reach this method.
			mPercent.setBackgroundColor(mPrimaryColor);
		} else {
			setBackgroundDrawable(getResources().getDrawable(
					R.drawable.v3_transparent_button_background_selector));
			mName.setTextColor(getResources().getColor(
					R.color.poll_answer_out_of_focus_text_color));
			mName.setTypeface(null, Typeface.NORMAL);
			mPercent.setTextColor(mPrimaryColor);
			mPercent.setBackgroundColor(getResources().getColor(
					R.color.poll_answer_background_color));
		}
	}

	private int mPrimaryColor;

	private void setup() {
		LayoutInflater.from(mContext).inflate(R.layout.poll_answer_item, this);
		ButterKnife.inject(this);

		// The primary colour is cached here for the selected and unselected styling in
		// setAnswerSelected.
		mPrimaryColor = UIUtils.getPrimaryColor(mContext);
		mProgressBar.setBackgroundColor(mPrimaryColor);
		mPercent.setTextColor(mPrimaryColor);

		// Each row starts with an empty bar and 0% until results arrive.
		setPercent(0);

		UIUtils.setAnimateLayoutTransitionChanges(mProgressBarContainer);
	}
}
