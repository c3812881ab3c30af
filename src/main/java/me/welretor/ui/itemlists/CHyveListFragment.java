/*
 * Turns the item list into a picker. A row click puts the item's id (column 1) and name (column 4)
 * as an "item" extra on the launching intent, returns it with RESULT_OK and finishes. Sections are
 * turned off.
 */
package me.welretor.ui.itemlists;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.AbsListView;

import me.welretor.model.Item;

public class CHyveListFragment extends BaseItemsListFragment {
	
	@Override
		protected void startItemOnClickActivity(AbsListView l, View v, int position, long id){

			final Cursor c = (Cursor) getListAdapter().getItem(position);
			final Item item = new Item();

			final String businessId = c.getString(1);
			final String businessName = c.getString(4);

			item.setId(businessId);
			item.setName(businessName);

			final Intent intent = getIntent();
			intent.putExtra("item", item);
			getActivity().setResult(Activity.RESULT_OK, intent);
			getActivity().finish();		
	}
	@Override
	public boolean isSectionEnabled(){return false;}
}
