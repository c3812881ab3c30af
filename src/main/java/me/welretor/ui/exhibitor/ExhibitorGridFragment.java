/*
 * Shows the exhibitors under one filter as cards, building on BaseItemsListFragment for loading
 * and list handling. When the arguments carry a filter id, onCreateLoader answers loader id 1 with
 * all items for that filter and id 103 with a search inside it. Any other id, or no filter id,
 * falls back to the base loader. Each card shows name, description and a bookmark icon for
 * favorites, and a tap opens item details after recording a click metric.
 */
package me.welretor.ui.exhibitor;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import me.welretor.R;
import me.welretor.analytics.MetricBuilder;
import me.welretor.cache.UserContextCacheImpl;
import me.welretor.db.tables.ItemTable;
import me.welretor.model.Item;
import me.welretor.model.ListType;
import me.welretor.ui.itemlists.BaseItemsListFragment;
import me.welretor.ui.itemlists.UtilCursor;
import me.welretor.ui.phone.ItemDetailsFragmentActivity;
import me.welretor.ui.util.UIUtils;

import org.apache.commons.lang3.StringUtils;

public class ExhibitorGridFragment extends BaseItemsListFragment {

	public static final String FILTER_NAME = "filtername";
	public static final String FILTER_ID = "filterid";

	private Drawable mBookmarkedIcon;
	private String mFilterId;

	/**
	 * The filter id is stored twice, under FILTER_ID and under "ARGS". onCreate accepts the name
	 * and id only if both are non-blank.
	 */
	public static ExhibitorGridFragment createFragment(final String filterName, final String filterId) {

		final Bundle args = new Bundle();
		args.putString(FILTER_NAME, filterName);
		args.putString(FILTER_ID, filterId);
		args.putString("ARGS", filterId);
		final ExhibitorGridFragment fragment = new ExhibitorGridFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The bookmark drawable is tinted once, in the primary color, and the same instance is set
		// on every card newViewImpl inflates.
		mBookmarkedIcon = UIUtils.colorImageDrawablesAndMutate(R.drawable.bookmarked, getActivity(), UIUtils.getPrimaryColor(getActivity()));
		final Bundle args = getArguments();
		// A blank name or id leaves mFilterId null, so onCreateLoader defers to the base class and
		// onResume logs a list view instead of a filter view.
		if ((args != null) && (StringUtils.isNotBlank(args.getString(FILTER_NAME)) && (StringUtils.isNotBlank(args.getString(FILTER_ID))))) {
			setFlockActionBarTitle(args.getString(FILTER_NAME));
			mFilterId = args.getString(FILTER_ID);
			setHasOptionsMenu(true);
		} else {
			setHasOptionsMenu(false);
		}

		informActionBarModeChange(0);
		setListType(ListType.EXHIBITORS);
	}

	@Override
	public Loader<Cursor> onCreateLoader(final int loaderId, final Bundle bundle) {
		Uri itemsUri;
		if (StringUtils.isNotBlank(mFilterId)) {
			// 1 is the normal loader, 103 the search loader
			if (loaderId == 1) {
				itemsUri = ItemTable.buildGetItemByFilterUri(mFilterId);
				// LOCALIZED collation makes the name order follow the device locale rather than
				// plain byte order.
				return new CursorLoader(getActivity(), itemsUri, UtilCursor.IItemsQuery.PROJECTION, null, null, "name COLLATE LOCALIZED");
			} else if (loaderId == 103) {
				String filter = bundle.getString("search_filter");
				// Empty search text becomes a single space, as in the filter group list, e.g. a
				// null "search_filter" value yields " ".
				if (StringUtils.isEmpty(filter)) {
					filter = " ";
				}
				itemsUri = ItemTable.buildGetItemByFilterSearchUri(mFilterId, filter);
				return new CursorLoader(getActivity(), itemsUri, UtilCursor.IItemsQuery.PROJECTION, null, null, "name COLLATE LOCALIZED");
			}
		}

		return super.onCreateLoader(loaderId, bundle);
	}

	@Override
	public int getViewIdToInflate() {
		return R.layout.exhibitors_grid;
	}

	@Override
	protected boolean isSectionEnabled() {
		return false;
	}

	@Override
	public View newViewImpl(final Context context, final Cursor cursor, final ViewGroup parent) {
		final View view = getActivity().getLayoutInflater().inflate(R.layout.exhibitor_card_item, parent, false);

		view.findViewById(R.id.exhibitor_card_bookmarked_icon).setBackgroundDrawable(mBookmarkedIcon);

		return view;
	}

	@Override
	public void getViewImpl(final View view, final Context context, final Cursor cursor) {
		// columns: 4 name, 24 description, 1 item id, 5 list id
		((TextView) view.findViewById(R.id.exhibitor_card_title)).setText(cursor.getString(4));
		((TextView) view.findViewById(R.id.exhibitor_card_subtitle)).setText(cursor.getString(24));

		// The ids are copied into finals so the click listener keeps this row's values after the
		// cursor moves on to bind other cards.
		final String businessId = cursor.getString(1);
		final String listId = cursor.getString(5);
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {

				// A bare Item holding only the id and the list id is built just to feed
				// trackItemClick.
				final Item item = new Item();
				item.setId(businessId);
				item.setListId(listId);

				trackItemClick(item);

				final Intent intent = ItemDetailsFragmentActivity.createItemDetailsIntent(businessId, getActivity());
				startActivity(intent);
			}
		});

		// The favorite check runs on every bind, since recycled card views must have the icon
		// hidden as well as shown.
		final boolean itemIsBookmarked = UserContextCacheImpl.getInstance().isFavorite(cursor.getString(1));
		final View bookmarkedIcon = view.findViewById(R.id.exhibitor_card_bookmarked_icon);
		if (itemIsBookmarked) {
			bookmarkedIcon.setVisibility(View.VISIBLE);
		} else {
			bookmarkedIcon.setVisibility(View.GONE);
		}

	}

	@Override
	public void onResume() {
		super.onResume();

		// mFilterId is only set when non-blank, so this isEmpty check matches the isNotBlank test
		// used in onCreate.
		if (!StringUtils.isEmpty(mFilterId)) {
			MetricBuilder.create().setMetricType("view").setIdentifier("exhibitorFilter")
					.addMetadata("FilterId", mFilterId).track();
		} else {
			MetricBuilder.create().setMetricType("view").setIdentifier("list")
					.addMetadata("ListId", getListId()).track();
		}

	}

	private void trackItemClick(final Item item) {
		// Records the tapped item's id, with the view tagged as list.
		MetricBuilder.create().setMetricType("action").setIdentifier("itemButton")
				.addMetadata("ItemId", item.getId()).addMetadata("View", "list").track();
	}
}
