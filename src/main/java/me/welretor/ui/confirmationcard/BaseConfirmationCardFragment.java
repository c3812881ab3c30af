package me.welretor.ui.confirmationcard;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import me.welretor.R;
import me.welretor.ui.util.UIUtils;

/**
 * A card of the confirmation cards pager (points earned, a badge earned). Each card has one button whose text and
 * action the pager's activity sets: "next" to the following card, "first" back to the first, "dismiss" to close.
 */
public abstract class BaseConfirmationCardFragment extends Fragment {

    private static final String CARD_BUTTON_TEXT_KEY = "cardButtonText";

    /**
     * Dismiss text is the default, for cards whose arguments hold no button text.
     */
    private int mCardButtonTextResId = R.string.confirmation_card_button_dismiss;
    private View.OnClickListener mCardButtonListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the text stored by setCardButtonText, so a recreated card keeps its button.
        if (getArguments() != null && getArguments().containsKey(CARD_BUTTON_TEXT_KEY)) {
            mCardButtonTextResId = getArguments().getInt(CARD_BUTTON_TEXT_KEY);
        }
    }

    public void setCardButtonText(int resId) {
        mCardButtonTextResId = resId;
        // kept with the arguments so that the card shows the same button when the pager recreates it
        if (getArguments() != null) {
            getArguments().putInt(CARD_BUTTON_TEXT_KEY, resId);
        }
    }

    /**
     * Needs the fragment attached to a context, as getString does.
     */
    public String getCardButtonText() {
        return getString(mCardButtonTextResId);
    }

    public void setCardButtonListener(View.OnClickListener listener) {
        mCardButtonListener = listener;
    }

    /**
     * The action of the card's button; a card recreated without one closes the cards.
     */
    public View.OnClickListener getCardButtonListener() {
        if (mCardButtonListener != null) {
            return mCardButtonListener;
        }
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button may be tapped after the card is detached; then there is no activity
                // to finish.
                if (getActivity() != null) {
                    getActivity().finish();
                }
            }
        };
    }

    public int getPrimaryColor() {
        return UIUtils.getPrimaryColor(getActivity());
    }
}
