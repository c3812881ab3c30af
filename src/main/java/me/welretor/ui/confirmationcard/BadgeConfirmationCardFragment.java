/*
 * Draws a confirmation card for one badge: its name, its description and its image, plus an action
 * button. createInstance stores the badge in the arguments under "ARGS", and onCreate reads it
 * back, finishing the host activity when it is missing. onCreateView fills the layout and takes
 * the button's text, listener and color from BaseConfirmationCardFragment, which the host activity
 * sets while it builds the cards.
 */
package me.welretor.ui.confirmationcard;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import me.welretor.R;
import me.welretor.model.Badge;

public class BadgeConfirmationCardFragment extends BaseConfirmationCardFragment {

	private Badge mBadge;

	/**
	 * The badge travels in the arguments bundle, which the framework restores when the fragment is
	 * recreated; plain fields are not restored.
	 */
	public static BadgeConfirmationCardFragment createInstance(Badge badge) {
		Bundle args = new Bundle();
		args.putSerializable("ARGS", badge);
		BadgeConfirmationCardFragment fragment = new BadgeConfirmationCardFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mBadge = (Badge) getArguments().getSerializable("ARGS");
		// A missing badge closes the whole host activity, not just this page.
		if (mBadge == null) {
			getActivity().finish();
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// Inflated with a null parent; the pager adds the returned view itself.
		View rootView = inflater.inflate(R.layout.confirmation_card_badge, null);
		TextView badgeNameTextView = (TextView) rootView.findViewById(R.id.confirmation_card_badge_name);
		badgeNameTextView.setText(mBadge.getName());
		TextView badgeDescription = (TextView) rootView.findViewById(R.id.confirmation_card_badge_description);
		badgeDescription.setText(mBadge.getDescription());
		ImageView badgeImageView = (ImageView) rootView.findViewById(R.id.confirmation_card_badge_image);
		// Picasso loads the image asynchronously; fit sizes it to the ImageView, and centerInside
		// keeps the whole image visible.
		Picasso.with(getActivity()).load(mBadge.getImageUrl()).fit().centerInside().into(badgeImageView);
		Button button = (Button) rootView.findViewById(R.id.confirmation_card_badge_button);
		// The text and listener are whatever the host assigned before the page was shown: dismiss,
		// next or back-to-first.
		button.setText(getCardButtonText());
		button.setOnClickListener(getCardButtonListener());
		button.setBackgroundColor(getPrimaryColor());
		return rootView;
	}

}
