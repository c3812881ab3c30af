/*
 * Shows the ratings of one Item as a list of review cards under a header card that summarises
 * them. The Item travels in the fragment arguments from createFragment and is read in onCreate.
 * Each onResume asks the server for fresh ratings, while a CursorLoader reads the ratings stored
 * locally for that item, newest first. When the cursor arrives, onLoadFinished counts the rows and
 * averages their ratings into the header, and each row is bound to a ReviewCardView.
 */
package me.welretor.ui;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import me.welretor.R;
import me.welretor.analytics.MetricBuilder;
import me.welretor.api.ServerApi;
import me.welretor.db.tables.ItemRatingsTable;
import me.welretor.model.Item;
import me.welretor.model.ItemRating;
import me.welretor.ui.cards.RatingCardFragment;
import me.welretor.ui.cards.ReviewCardView;
import me.welretor.ui.itemlists.AbstractListView;
import me.welretor.ui.itemlists.UtilCursor;

public class RatingListFragment extends AbstractListView {
    public static final String ITEM = "item";
    private Activity mActivity;
    private Item mItem;
    private RatingCardFragment mRatingCardHeader;

    /**
     * Packs the Item as a Serializable under ITEM so that onCreate and createCursorLoader can read
     * it back from the arguments.
     */
    public static RatingListFragment createFragment(Item item) {
        Bundle arguments = new Bundle();
        arguments.putSerializable(ITEM, item);

        RatingListFragment fragment = new RatingListFragment();
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        mActivity = getActivity();
        // The arguments are read first; the saved state is consulted only when the arguments hold
        // no item.
        mItem = (Item) this.getArguments().getSerializable(ITEM);
        if (mItem == null) {
            mItem = (Item) savedInstanceState.getSerializable(ITEM);
        }
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onSaveInstanceState(Bundle outstate) {
        // Saves the current item under the same key that onCreate falls back to.
        outstate.putSerializable(ITEM, mItem);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getAbsListView() instanceof ListView) {
            ListView listView = (ListView) getAbsListView();
            // No divider lines but an 8 pixel gap, card-margin padding on all sides and
            // clipToPadding off make the rows look like separate cards on a background, with rows
            // scrolling through the padding.
            listView.setCacheColorHint(0);
            listView.setDivider(null);
            listView.setDividerHeight(8);
            listView.setBackgroundColor(getResources().getColor(R.color.card_holder_background_color));
            listView.setClipToPadding(false);
            int padding = getResources().getDimensionPixelOffset(R.dimen.card_margin);
            listView.setPadding(padding, padding, padding, padding);
            listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
        }

        setFlockActionBarTitle(mItem.getName());
    }

    @Override
    public void addHeader(ListView list) {
        View header = LayoutInflater.from(getActivity()).inflate(
                R.layout.rating_list_fragment_header, null);
        mRatingCardHeader = (RatingCardFragment)
                getActivity().getSupportFragmentManager().findFragmentById(R.id.rating_list_fragment_header);

        // The header card is found through the activity's fragment manager by its id, and is given
        // the item's id, name and list id before setItemInfo fills it.
        mRatingCardHeader.setItemId(mItem.getId());
        mRatingCardHeader.setItemName(mItem.getName());
        mRatingCardHeader.setListId(mItem.getListId());

        mRatingCardHeader.setItemInfo();

        // Passing false makes the header non-selectable, so taps on it are not treated as row
        // selections.
        list.addHeaderView(header, null, false);

    }

    @Override
    protected boolean isSearch() {
        return false;
    }

    @Override
    protected void onItemSelection(AbsListView l, View v, int position, long id) {

    }

    @Override
    protected CustomCursorAdapter createCursorAdapter() {
        // Sections are off here: getHeaderLayout and getGroupColumn both return 0 and
        // isSectionEnabled returns false.
        return new EmptyListViewWithHeaderAdapter(getActivity(), getCursor(), getHeaderLayout(),
                getGroupColumn());
    }

    @Override
    protected CursorLoader createCursorLoader(int id, Bundle args) {
        // The item is read again from the arguments, so the query uses the item the fragment was
        // created with.
        mItem = (Item) this.getArguments().getSerializable(ITEM);

        // Sorting on "updated DESC" puts the most recently changed ratings first.
        return new CursorLoader(getActivity(), ItemRatingsTable.buildRatingsForItemUri(mItem.getId()),
                UtilCursor.IItemRatingsQuery.PROJECTION, null, null,
                "updated DESC");
    }

    @Override
    protected void getIntentArgs() {

    }

    @Override
    protected int getLoaderIndentifier() {
        return 0;
    }

    @Override
    protected String getEmptyViewText() {
        return getString(R.string.no_reviews_yet_);
    }

    @Override
    protected void triggerDataSync() {
        // mActivity is captured in onCreate, and the server request is made only when it is set;
        // results come back through the base class's receiver.
        if (mActivity != null) {
            ServerApi.getItemRatings(mItem.getId(), getReceiver());
        }
    }

    @Override
    protected void goSearch() {

    }

    @Override
    protected int getGroupColumn() {
        return 0;
    }

    @Override
    protected int getHeaderLayout() {
        return 0;
    }

    @Override
    public boolean isSectionEnabled() {
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each return to the screen requests a refresh from the server, while the loader shows
        // whatever is stored locally.
        triggerDataSync();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        super.onLoadFinished(loader, data);

        int total = 0;
        int ratingTotal = 0;

        // Every row is read as an ItemRating; total counts the rows and ratingTotal sums their
        // ratings.
        if (data.moveToFirst()) {
            while (!data.isAfterLast()) {
                ItemRating ir = new ItemRating(data);
                ratingTotal = ratingTotal + ir.getRating();
                total++;
                data.moveToNext();
            }
        }
        double averagePoster = 0;

        // The division is done in double and only when there are rows, so an empty cursor gives an
        // average of 0; for ratings 4, 5 and 3 the header gets total 3 and average 12 / 3.0 = 4.0.
        if (total != 0) {
            averagePoster = ratingTotal / ((double) total);
        }
        mRatingCardHeader.setMetaRatingData(total, averagePoster);
    }

    @Override
    protected void getViewImpl(View view, Context context, Cursor cursor) {
        // The cursor is already on the row to bind; it is wrapped as an ItemRating and handed to
        // the card with the "rating" tracking constant.
        ItemRating rating = new ItemRating(cursor);
        ((ReviewCardView) view).setData(rating, getViewTrackerConstant());
    }

    @Override
    protected View newViewImpl(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(mActivity).inflate(R.layout.review_card_layout, parent, false);
    }

    @Override
    public String getViewTrackerConstant() {
        return "rating";
    }

    @Override
    protected void trackFragmentView() {
        // Records a "view" metric tagged with this screen's constant and the item id.
        MetricBuilder.create().setMetricType("view").setIdentifier(getViewTrackerConstant()).addMetadata("ItemId",mItem.getId()).track();
    }

    /**
     * Reporting the adapter as never empty keeps the list from swapping in its empty view, so the
     * header card stays visible even when the item has no ratings.
     */
    private class EmptyListViewWithHeaderAdapter extends CustomCursorAdapter {

        public EmptyListViewWithHeaderAdapter(Context context, Cursor c, int headerLayout, int groupColumn) {
            super(context, c, headerLayout, groupColumn);
        }

        @Override
        public boolean isEmpty() {
            return false;
        }

    }

}
