/*
 * Hosts a RatingCardView and feeds it what the fragment keeps in its fields. The item id, name and
 * list id arrive through the arguments of createInstance or through the setters, survive
 * recreation through onSaveInstanceState, and reach the view through setItemInfo once the view
 * exists. The rating count and average are kept as well, so a setMetaRatingData call made while
 * there is no view is replayed when onCreateView builds one.
 */
package me.welretor.ui.cards;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * An item's rating card as a fragment (the booth screen of the map, the header of the reviews list):
 * the user's own rating and review of the item, and, when known, the item's average rating.
 */
public class RatingCardFragment extends Fragment {

    /**
     * Keys shared by the arguments bundle and the saved-state bundle, so onCreate reads either one
     * with the same names.
     */
    private static final String ITEM_ID = "itemId";
    private static final String ITEM_NAME = "itemName";
    private static final String LIST_ID = "listId";
    /**
     * Passed unchanged to RatingCardView.setItemData with every call.
     */
    private static final String VIEW_TRACKER_CONSTANT = "rating";
    private static final String IMPRESSION_TRACKER_CONSTANT = "ratingCard";

    private RatingCardView mRatingCardView;
    private String mItemId;
    private String mItemName;
    private String mListId;
    /**
     * Last values given to setMetaRatingData; a count of 0 means none yet.
     */
    private int mNumberOfRatings;
    private double mAverageRating;

    public static RatingCardFragment createInstance(String itemId, String itemName, String listId) {
        RatingCardFragment fragment = new RatingCardFragment();
        Bundle bundle = new Bundle();
        bundle.putString(ITEM_ID, itemId);
        bundle.putString(ITEM_NAME, itemName);
        bundle.putString(LIST_ID, listId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state wins over the arguments, and the current field is the fallback for each
        // missing or null key, so a value set through a setter before onCreate is kept when the
        // bundle lacks it.
        Bundle state = savedInstanceState != null ? savedInstanceState : getArguments();
        if (state != null) {
            mItemId = state.getString(ITEM_ID, mItemId);
            mItemName = state.getString(ITEM_NAME, mItemName);
            mListId = state.getString(LIST_ID, mListId);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A new view each time, filled from the fields, because onDestroyView dropped the previous
        // one.
        mRatingCardView = new RatingCardView(getActivity());
        setItemInfo();
        // Only a positive count is replayed; after setMetaRatingData(0, 0.0) the view keeps its
        // own default.
        if (mNumberOfRatings > 0) {
            mRatingCardView.setMetaRatingData(mNumberOfRatings, mAverageRating);
        }
        return mRatingCardView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(ITEM_ID, mItemId);
        outState.putString(ITEM_NAME, mItemName);
        outState.putString(LIST_ID, mListId);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // From here until the next onCreateView, setItemInfo and setMetaRatingData only update the
        // fields.
        mRatingCardView = null;
    }

    /**
     * The setters only store the value; call setItemInfo afterwards to show it in an existing
     * view.
     */
    public void setItemId(String itemId) {
        mItemId = itemId;
    }

    public void setItemName(String itemName) {
        mItemName = itemName;
    }

    public void setListId(String listId) {
        mListId = listId;
    }

    /**
     * Shows the user's rating of the item set with setItemId/setItemName/setListId (or createInstance).
     */
    public void setItemInfo() {
        // Needs a view, an item id and a name, while the list id may be null; otherwise nothing
        // happens and onCreateView calls this again later.
        if (mRatingCardView != null && mItemId != null && mItemName != null) {
            mRatingCardView.setItemData(mItemId, mItemName, mListId, VIEW_TRACKER_CONSTANT, IMPRESSION_TRACKER_CONSTANT);
        }
    }

    /**
     * Shows the number of ratings and the average rating of the item.
     */
    public void setMetaRatingData(int numberOfRatings, double averageRating) {
        // Stored before the view check so that a later onCreateView can replay them.
        mNumberOfRatings = numberOfRatings;
        mAverageRating = averageRating;
        if (mRatingCardView != null) {
            mRatingCardView.setMetaRatingData(numberOfRatings, averageRating);
        }
    }
}
