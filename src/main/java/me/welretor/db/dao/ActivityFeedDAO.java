/*
 * Writes activity feed data received from the server into the content provider. Each method has
 * RemoteContentHandler turn models into ContentProviderOperations, applies them as one batch under
 * the provider authority from resources, then notifies observers of the changed URI.
 */
package me.welretor.db.dao;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import me.welretor.R;
import me.welretor.cache.service.RemoteContentHandler;
import me.welretor.db.tables.ActivityGroupTable;
import me.welretor.db.tables.ActivityTable;
import me.welretor.model.BaseModel;
import me.welretor.model.activityfeed.ActivityFeedGroup;
import me.welretor.model.activityfeed.ActivityFeedItem;

/**
 * Extends the base DAO to cache activity feed data
 *
 */
public class ActivityFeedDAO extends BaseDao {

    @Override
    public void cacheAll(Context context, List<? extends BaseModel> list, Object... params) throws Exception {
        // The unchecked cast assumes every element is an ActivityFeedGroup; a wrong element type
        // fails later, inside the parse call, not here.
        List<ActivityFeedGroup> activityFeedList = (List<ActivityFeedGroup>) list;
        ContentResolver cr = context.getContentResolver();
        RemoteContentHandler rch = new RemoteContentHandler();
        String mAuthority = context.getResources().getString(R.string.provider_authority);
        // The params are positional: params[0] must be a Date and params[1] a String. Fewer params
        // throws ArrayIndexOutOfBoundsException, and other types throw ClassCastException.
        List<ContentProviderOperation> operationList = rch.parseActivityFeedGroup(activityFeedList, (Date) params[0], (String) params[1]);
        // The double cast only satisfies applyBatch's ArrayList parameter at compile time. At
        // runtime the parsed list must really be an ArrayList.
        cr.applyBatch(mAuthority, (ArrayList<ContentProviderOperation>) (ArrayList) operationList);
        // Runs only if applyBatch did not throw, so observers of the group table are told only
        // after a successful write.
        cr.notifyChange(ActivityGroupTable.CONTENT_URI,null);
    }

    @Override
    public void cache(Context context, BaseModel model, Object... Params) throws Exception {
        ActivityFeedItem item = (ActivityFeedItem) model;
        ContentResolver cr = context.getContentResolver();
        RemoteContentHandler rch = new RemoteContentHandler();
        String mAuthority = context.getResources().getString(R.string.provider_authority);
        cr.applyBatch(mAuthority, (ArrayList<ContentProviderOperation>) (ArrayList) rch.parseActivityFeedItem(item));
        // Notifies only the URI built from this item's id, not the whole activity table, so only
        // observers of that activity are refreshed.
        cr.notifyChange(ActivityTable.buildbyActivityId(item.getId()),null);
    }

    @Override
    public String type() {
        return "ActivityFeed";
    }

}
