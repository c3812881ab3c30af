/*
 * Caches booth models and answers booth queries over the booth table joined with items on
 * items.booth_identifier = booth.booth_name. cacheAll writes through the content provider and
 * records the newest date. The protected query methods build SQL from a projection and sort order
 * and bind ids or search text as arguments. Each id-taking query returns null instead of a cursor
 * when an id fails DAOUtils.isValidId.
 */
package me.welretor.db.dao;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import me.welretor.R;
import me.welretor.cache.service.RemoteContentHandler;
import me.welretor.db.tables.BoothTable;
import me.welretor.model.BaseModel;
import me.welretor.model.Booth;

import org.apache.commons.lang3.StringUtils;

public class BoothDAO extends BaseDao {

    @Override
    public void cacheAll(Context context, List<? extends BaseModel> list, Object... params) throws Exception {
        List<Booth> booth_list = (List<Booth>) list;
        ContentResolver cr = context.getContentResolver();
        RemoteContentHandler rch = new RemoteContentHandler();
        String mAuthority = context.getResources().getString(R.string.provider_authority);
        cr.applyBatch(mAuthority, (ArrayList<ContentProviderOperation>) (ArrayList) rch.parseBooths(booth_list));
        cr.notifyChange(BoothTable.CONTENT_URI, null);
        // Runs only after applyBatch returns, because an exception there skips this line. The
        // stored max date under "booths/" therefore only advances when the batch was written.
        BaseModel.getAndStoreMaxDate(list,"booths/");
    }

    @Override
    public String type() {
        return "Booth";
    }

    protected Cursor getBoothsByLevelId(Uri uri, String[] projection, String sortOrder, SQLiteDatabase mDb){
        String levelId = uri.getLastPathSegment();
        Cursor rCursor = null;
        if (!DAOUtils.isValidId(levelId)) {
            return rCursor;
        }
        String columns = DAOUtils.getColumsfromProj(projection);
        // The query starts from booth, so booths with no matching item still appear. sortOrder is
        // concatenated raw, so an empty value leaves a dangling "order by" and the SQL fails.
        String query = "select distinct " +columns+" from booth LEFT OUTER JOIN items ON  "
                + "items.booth_identifier = booth.booth_name"
                + " where  level_id =  ? order by "
                + sortOrder;
        rCursor = mDb.rawQuery(query, new String[] {levelId });
        return rCursor;
    }

    protected Cursor getAllBooths(String[] projection,String sortOrder, SQLiteDatabase mDb) {
        String columns = DAOUtils.getColumsfromProj(projection);
        // The WHERE requires both items.id and booth.id to be non-null, which drops the outer rows
        // and leaves only items that have a booth. distinct removes duplicate rows.
        String query = "select distinct "+columns+" from items LEFT OUTER JOIN booth ON  "
                +"items.booth_identifier = booth.booth_name"
                + " where  items.id is not null AND "
                +"booth.id is not null order by "
                + sortOrder;
        return mDb.rawQuery(query, null);
    }

    protected Cursor searchBooths(Uri uri, String[] projection, String sortOrder, SQLiteDatabase db) {
        // Takes path segment index 2 as the search text, e.g. "abc" from a path /a/b/abc. A URI
        // with fewer than three segments throws IndexOutOfBoundsException, so the blank check
        // below covers only an empty segment.
        String newNameA = uri.getPathSegments().get(2);
        String excludedId = uri.getQueryParameter("BoothExcludedId");
        String levelId = uri.getQueryParameter("BoothLevel");
        if (StringUtils.isBlank(newNameA)) {
            newNameA = "";
        }
        String levelQuery="";
        if (StringUtils.isBlank(excludedId))
            excludedId = "-1";
        String[] args = {excludedId, "%" + newNameA + "%"};
        if(StringUtils.isNotBlank(levelId)){
            levelQuery = "booth.level_id = ?  AND ";
            // Argument order must match the placeholder order in the WHERE below. For example,
            // level "3" and text "Hall" with no exclusion bind {"-1", "3", "%Hall%"}.
            args = new String[] {excludedId,levelId, "%" + newNameA + "%"};
        }
        String where = "items.id is not null AND "
                +"booth.id is not null AND "
                +"booth.id != ? AND "
                +levelQuery+"items.name LIKE ? ";

        SQLiteQueryBuilder sqLiteQueryBuilder = new SQLiteQueryBuilder();
        sqLiteQueryBuilder.setTables("items LEFT OUTER JOIN booth ON  "
                +"items.booth_identifier = booth.booth_name");
        return sqLiteQueryBuilder.query(db, projection, where, args, null, null, sortOrder);
    }

    protected Cursor getMultipleBoothByIds(Uri uri, String[] projection, String sortOrder, SQLiteDatabase db) {
        if(StringUtils.isBlank(sortOrder)){
            sortOrder= "items.name COLLATE LOCALIZED";
        }
        Cursor rCursor = null;
        String id = uri.getLastPathSegment();
        // The ids are comma-separated, and a single invalid one returns null for the whole
        // request. "4,9,12" becomes three placeholders bound to "4", "9" and "12", matched against
        // items.id.
        String[] ids = id.split(",");
        for(int i = 0; i< ids.length;i++) {
            if (!DAOUtils.isValidId(ids[i])) {
                return rCursor;
            }
        }
        String columns = DAOUtils.getColumsfromProj(projection);
        String query = "select distinct " +columns+" from items LEFT OUTER JOIN booth ON  "
                + "items.booth_identifier = booth.booth_name"
                + " where  items.id is not null AND booth.id is not null AND "
                 + "items.id IN (" + DAOUtils.makePlaceholders(ids.length)
                + ") order by " + sortOrder;
        rCursor = db.rawQuery(query, ids);
        return rCursor;
    }

    protected Cursor getBoothByItemId(Uri uri, String[] projection, SQLiteDatabase db) {
        String itemId = uri.getLastPathSegment();
        Cursor rCursor = null;
        if (!DAOUtils.isValidId(itemId)) {
            return rCursor;
        }
        String columns = DAOUtils.getColumsfromProj(projection);
        String query = "select distinct " +columns+" from items LEFT OUTER JOIN booth ON  "
                + "items.booth_identifier = booth.booth_name"
                + " where  items.id =  ?  limit 1";
        rCursor = db.rawQuery(query, new String[] {itemId });
        return rCursor;
    }
}
