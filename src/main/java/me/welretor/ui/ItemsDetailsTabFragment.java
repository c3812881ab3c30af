/*
 * Tabbed hub for a regular or file item. createInstance turns the item id into an ItemTable item
 * URI and stores it in the arguments with the activity id, micro-app flag and list type.
 * getTabsForPager copies those values into two bundles, one for an info tab and one for an
 * activity feed tab, each paired with its fragment class.
 */
package me.welretor.ui;

import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

import me.welretor.R;
import me.welretor.db.tables.ItemTable;
import me.welretor.model.ListType;

/**
 * Hub class for showing ItemInfo and Items Activity Feed
 */
public class ItemsDetailsTabFragment extends BaseTabsFragment {
	
	public static ItemsDetailsTabFragment createInstance(String itemId, String activityId, ListType listType, boolean isMicroapp) {
		ItemsDetailsTabFragment f = new ItemsDetailsTabFragment();
		Bundle b = new Bundle();
		// The tabs receive the item URI string under ARGS, not the raw item id.
		Uri mUri = ItemTable.buildItemUri(itemId);
		b.putString("ARGS", mUri.toString());
		b.putString("activity_id", activityId);
		b.putBoolean("ARGS2", isMicroapp);
		b.putSerializable("ITEM_TYPE",listType);
		f.setArguments(b);
		return f;
	}    
    
    @Override
	public List<Pair<Class<?>, Bundle>> getTabsForPager() {
    	List<Pair<Class<?>, Bundle>> lTabHashMap = new ArrayList<>();
        Bundle totalArgs = new Bundle();
        totalArgs.putString("ARGS", getArguments().getString("ARGS"));
        totalArgs.putString("activity_id", getArguments().getString("activity_id"));
        totalArgs.putSerializable("ITEM_TYPE",(ListType)getArguments().getSerializable("ITEM_TYPE"));
        
        // Each tab bundle starts as a copy of the shared arguments, so per-tab keys such as
        // tabTitle stay separate between tabs.
        Bundle args = new Bundle(totalArgs);
        args.putString("tabTitle", getString(R.string.info));
        // Only the info tab receives the micro-app flag; the activity feed bundle has no ARGS2
        // key.
        args.putBoolean("ARGS2", getArguments().getBoolean("ARGS2", false));
        lTabHashMap.add(new Pair<Class<?>, Bundle>(ItemInfoFragment.class, args));
        
        args = new Bundle(totalArgs);
        args.putString("tabTitle",getString(R.string.activity));
        lTabHashMap.add(new Pair<Class<?>, Bundle>(ActivityFeedFragment.class, args));
        
        return lTabHashMap;
    }



}
