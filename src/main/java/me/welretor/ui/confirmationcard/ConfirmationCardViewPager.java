package me.welretor.ui.confirmationcard;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * The pages of the confirmation cards pager: one card fragment per page, in the given order.
 */
public class ConfirmationCardViewPager extends FragmentPagerAdapter {

    private final List<BaseConfirmationCardFragment> mCards;

    public ConfirmationCardViewPager(FragmentManager fragmentManager, List<BaseConfirmationCardFragment> cards) {
        super(fragmentManager);
        // The list is kept as given, not copied.
        mCards = cards;
    }

    @Override
    public Fragment getItem(int position) {
        // Returns the list's own fragment instance; position must be from 0 to getCount() - 1, as
        // the list's get throws otherwise.
        return mCards.get(position);
    }

    @Override
    public int getCount() {
        return mCards.size();
    }
}
