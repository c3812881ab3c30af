/*
 * Shows the user's bookmarked items as a list sorted by list name and then item name, each row
 * with a name, an optional HTML summary and a circular image; tapping a row opens that item's
 * details. The base list fragment drives the flow: onCreate configures the shared adapter,
 * onCreateLoader builds a cursor query from the favorite item ids held in the user context cache,
 * and getViewImpl binds each cursor row. onAttach has to run before getEmptyViewText and the click
 * handler, because both read the stored context. Search is switched off both through
 * setSearchEnabled and by isSearch returning false.
 */
package me.welretor.ui.bookmarks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Html;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import me.welretor.R;
import me.welretor.analytics.MetricBuilder;
import me.welretor.cache.UserContextCacheImpl;
import me.welretor.db.tables.ItemTable;
import me.welretor.ui.itemlists.BaseItemsListFragment;
import me.welretor.ui.phone.ItemDetailsFragmentActivity;
import me.welretor.views.CircularPersonView;

import org.apache.commons.lang3.StringUtils;

public class BookmarksListFragment extends BaseItemsListFragment {

    private Context mContext;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The attaching activity is kept as the context for string lookups and detail intents, and
        // it is set before onCreate in the fragment lifecycle.
        mContext = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Adapter settings are applied once at creation, before the loader delivers a cursor, so
        // the first binding already uses them.
        getAdapter().setFavorite(true);
        getAdapter().setGroupByColumn(8);
        getAdapter().setIsFullHeaderText(true);
        setSearchEnabled(false);
    }

    @Override
    protected boolean isSearch() {
        return false;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // The id list is read only when the loader is created and becomes part of the query URI.
        // Bookmarks added later are only included once a new loader is created.
        List<String> itemIds = UserContextCacheImpl.getInstance().getFavoriteItemIds();

        // There are no selection arguments because the ids travel in the URI. Rows are sorted by
        // list name, then item name, both with localized collation.
        return new CursorLoader(getActivity(), ItemTable.buildItemListUri(itemIds), Bookmark.BookmarksQuery.PROJECTION, null, null, "list.name COLLATE LOCALIZED ,items.name COLLATE LOCALIZED");

    }

    @Override
    protected String getEmptyViewText() {
        return mContext.getString(R.string.no_bookmarks);
    }

    @Override
    protected void getIntentArgs() {
        // Do nothing, there are no passed in arguments
    }

    @Override
    public void getViewImpl(View view, Context context, Cursor cursor) {
        TextView descTextView = (TextView) view.findViewById(R.id.generic_list_item_description);

        Bookmark bookmark = new Bookmark(cursor);

        ((TextView) view.findViewById(R.id.generic_list_item_text)).setText(bookmark.getName());

        // Visibility is set in both branches so a reused row view does not keep the previous row's
        // description; a null or whitespace-only summary hides the description.
        if (!StringUtils.isBlank(bookmark.getSummary())) {
            // The summary is parsed as HTML, so its markup is rendered rather than shown as text.
            descTextView.setText(Html.fromHtml(bookmark.getSummary()));
            descTextView.setVisibility(View.VISIBLE);
        } else {
            descTextView.setVisibility(View.GONE);
        }

        CircularPersonView imageView = (CircularPersonView) view.findViewById(R.id.generic_list_item_icon);

        String imageUrl = bookmark.getImageUrl();

        imageView.setGenericData(imageUrl, bookmark.getName());
    }

    @Override
    protected void startItemOnClickActivity(AbsListView listView, View view, int position, long id) {

        // Column 1 of the clicked row is taken as the business id, so this depends on the column
        // order of Bookmark.BookmarksQuery.PROJECTION.
        String businessId = ((Cursor) getAdapter().getItem(position)).getString(1);
        Intent intent = ItemDetailsFragmentActivity.createItemDetailsIntent(businessId, mContext);
        startActivity(intent);
    }

    @Override
    public void onResume() {
        super.onResume();

        HashMap<String, String> analyticsMap = new HashMap<String, String>();

        // Each resume logs a "view" metric for bookmarks, so returning to the screen counts again.
        MetricBuilder.create().setMetricType("view").setIdentifier("bookmarks").addMetadata("Type", "global").track();
    }
}
