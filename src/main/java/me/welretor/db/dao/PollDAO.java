/*
 * Writes polls fetched from the server into the content provider and then tells observers. Each
 * method turns its model into a batch of provider operations through RemoteContentHandler. It
 * applies that batch under the authority read from resources, then notifies the URIs whose queries
 * may now return different rows.
 */
package me.welretor.db.dao;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import me.welretor.R;
import me.welretor.cache.service.RemoteContentHandler;
import me.welretor.db.tables.PollTable;
import me.welretor.model.BaseModel;
import me.welretor.model.Poll;

public class PollDAO extends BaseDao {
    @Override
    public String type() {
        return "Poll";
    }

    @Override
    public void cacheAll(Context ctx, List<? extends BaseModel> list, Object... extraArgs) throws Exception {
        ContentResolver resolver = ctx.getContentResolver();
        RemoteContentHandler poll_handler = new RemoteContentHandler();
        String mAuthority = ctx.getResources().getString(R.string.provider_authority);
        // The list is cast to polls without a check, so callers must pass only Poll instances.
        // After the batch, both the general poll URI and the global poll URI are notified.
        ArrayList<ContentProviderOperation> pollColumnValues = (ArrayList<ContentProviderOperation>) poll_handler.parsePolls((List<Poll>) list);
        resolver.applyBatch(mAuthority, pollColumnValues);
        resolver.notifyChange(PollTable.CONTENT_URI, null);
        resolver.notifyChange(PollTable.GLOBAL_POLL_URI, null);
    }

    @Override
    public void cache(Context ctx, BaseModel data, Object... extraArgs) throws Exception {
        ContentResolver resolver = ctx.getContentResolver();
        RemoteContentHandler poll_handler = new RemoteContentHandler();
        String mAuthority = ctx.getResources().getString(R.string.provider_authority);
        ArrayList<ContentProviderOperation> pollColumnValues = (ArrayList<ContentProviderOperation>) poll_handler.parseSinglePoll((Poll) data);
        resolver.applyBatch(mAuthority, pollColumnValues);
        // Only the URI built for this poll's id is notified, unlike cacheAll, which notifies both
        // poll list URIs.
        resolver.notifyChange(PollTable.buildPollForId(data.getId()), null);
    }

}
