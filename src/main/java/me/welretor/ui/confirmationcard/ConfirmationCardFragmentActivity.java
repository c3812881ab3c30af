/*
 * Shows a swipeable pager of confirmation cards: one points card when there are point awards, then
 * one card per badge. showConfirmationCards checks its inputs and launches through
 * createConfirmationCardIntent, which packs the Confirmation as a serializable extra. onCreate
 * reads it back, builds the cards with createConfirmationCards and sets up the pager so
 * neighbouring cards peek in. The close button, a tap on the container and the back key all go
 * through closeActivity.
 */
package me.welretor.ui.confirmationcard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;

import java.util.ArrayList;
import java.util.List;

import me.welretor.R;
import me.welretor.model.Badge;
import me.welretor.model.Confirmation;

public class ConfirmationCardFragmentActivity extends FragmentActivity {

	/**
	 * Negative fraction of the screen width: on a 1080 px screen the margin is (int)(1080 * -0.18)
	 * = -194, so pages overlap.
	 */
	private static final float VIEW_PAGER_PAGE_MARGIN_MULTIPLIER = -0.18F;

	private ViewPager mViewPager;
	private ImageButton mCancelButton;

	public static void showConfirmationCards(Confirmation confirmation, Activity activity) {
		// Launch is skipped only when both lists are null; one null list with the other present
		// still launches, and empty lists pass this check.
		if (activity == null || activity.isFinishing() || confirmation == null || (confirmation.getBadges() == null && confirmation.getPointAwards() == null)) {
			return;
		}

		Intent confIntent = createConfirmationCardIntent(activity, confirmation);
		activity.startActivity(confIntent);
	}

	public static Intent createConfirmationCardIntent(Context context, Confirmation confirmation) {
		Intent intent = new Intent(context, ConfirmationCardFragmentActivity.class);
		intent.putExtra("ARGS", confirmation);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.confirmation_card_pager);

		overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.slide_out_to_bottom);

		mViewPager = (ViewPager) findViewById(R.id.confirmation_card_pager);

		Confirmation confirmation = (Confirmation) getIntent().getSerializableExtra("ARGS");
		// A score of 0 closes the screen even if badges were earned.
		if (confirmation == null || confirmation.getScore() == 0) {
			finish();
			return;
		}
		mViewPager.setAdapter(new ConfirmationCardViewPager(getSupportFragmentManager(), createConfirmationCards(confirmation)));
		mViewPager.setPageTransformer(true, new ConfirmationCardPageTransformer());
		mViewPager.setClipToPadding(false);

		//calculate page margin so that left and right pages can always be partially visible
		final Point size = new Point();
		getWindowManager().getDefaultDisplay().getSize(size);
		final int width = size.x;
		mViewPager.setPageMargin((int) (width * VIEW_PAGER_PAGE_MARGIN_MULTIPLIER));
		// Keeps two pages on each side alive, so the peeking neighbours are already built for the
		// page transformer.
		mViewPager.setOffscreenPageLimit(2);

		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.dimAmount = 0.8f;
		getWindow().setAttributes(lp);

		mCancelButton = (ImageButton) findViewById(R.id.confirmation_card_close_button);
		mCancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeActivity();
			}

		});
		findViewById(R.id.confirmation_card_container).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				closeActivity();
			}
		});
	}

	@Override
	public void onBackPressed() {
		closeActivity();
	}

	private void closeActivity() {
		finish();
		// Called after finish so this exit animation replaces the default one.
		overridePendingTransition(R.anim.slide_out_top, R.anim.slide_out_top);
	}

	private List<BaseConfirmationCardFragment> createConfirmationCards(Confirmation confirmation) {
		List<BaseConfirmationCardFragment> baseCardFragments = new ArrayList<BaseConfirmationCardFragment>();

		// The points card is added first, so it is always at index 0 when present.
		if (confirmation.getPointAwards() != null && !confirmation.getPointAwards().isEmpty()) {
			PointsInfoConfirmationCardFragment pointsInfoConfirmationCardFragment = PointsInfoConfirmationCardFragment.createInsatance(confirmation);
			baseCardFragments.add(pointsInfoConfirmationCardFragment);
		}

		if (confirmation.getBadges() != null && !confirmation.getBadges().isEmpty()) {
			for (Badge badge : confirmation.getBadges()) {
				BadgeConfirmationCardFragment badgeConfirmationCardFragment = BadgeConfirmationCardFragment.createInstance(badge);
				baseCardFragments.add(badgeConfirmationCardFragment);
			}
		}
		// With one card its button dismisses. With no cards the loop below does nothing and the
		// pager has no pages.
		if (baseCardFragments.size() == 1) {
			baseCardFragments.get(0).setCardButtonText(R.string.confirmation_card_button_dismiss);
			baseCardFragments.get(0).setCardButtonListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					closeActivity();
				}
			});
		} else {
			for (BaseConfirmationCardFragment cardFragment : baseCardFragments) {
				// The position is captured for the listener. With 3 cards, cards 0 and 1 get
				// "next" to pages 1 and 2, and card 2 gets a button back to page 0.
				final int cardIndex = baseCardFragments.indexOf(cardFragment);
				if (cardIndex < (baseCardFragments.size() - 1)) {
					cardFragment.setCardButtonText(R.string.confirmation_card_button_next);
					cardFragment.setCardButtonListener(new View.OnClickListener() {

						@Override
						public void onClick(View view) {
							mViewPager.setCurrentItem(cardIndex + 1, true);
						}
					});

				} else {
					cardFragment.setCardButtonText(R.string.confirmation_card_button_first);
					cardFragment.setCardButtonListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							mViewPager.setCurrentItem(0, true);
						}
					});
				}
			}
		}
		return baseCardFragments;
	}

}
