/*
 * Opens the local SQLite database and creates every cache table in it. The schema version is the
 * app's versionCode, so each new versionCode triggers onUpgrade, which drops and recreates all
 * tables, including leads. clearDatabase wipes everything except leads, and clearUserTables resets
 * only the user sync and notification tables. Every full wipe also clears the API shared
 * preferences and then rebuilds the schema through onCreate.
 */
package me.welretor.db.dao;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import me.welretor.WelreTorApplication;
import me.welretor.StateManager;
import me.welretor.db.tables.ActivityGroupTable;
import me.welretor.db.tables.ActivityTable;
import me.welretor.db.tables.BadgesTable;
import me.welretor.db.tables.BeaconMessagesTable;
import me.welretor.db.tables.BoothTable;
import me.welretor.db.tables.ConnectionTable;
import me.welretor.db.tables.FileTable;
import me.welretor.db.tables.FilterReferencesTable;
import me.welretor.db.tables.FilterTable;
import me.welretor.db.tables.GlobalSearchFTSTable;
import me.welretor.db.tables.GroupTable;
import me.welretor.db.tables.HashtagTable;
import me.welretor.db.tables.ItemFileTable;
import me.welretor.db.tables.ItemRatingsTable;
import me.welretor.db.tables.ItemRelationshipTable;
import me.welretor.db.tables.ItemTable;
import me.welretor.db.tables.LeadsTable;
import me.welretor.db.tables.ListTable;
import me.welretor.db.tables.NotificationsTable;
import me.welretor.db.tables.PollTable;
import me.welretor.db.tables.SearchSuggestTable;
import me.welretor.db.tables.ShowupTable;
import me.welretor.db.tables.SurveyListMappingTable;
import me.welretor.db.tables.SurveyQuestionsTable;
import me.welretor.db.tables.SurveyReferenceTable;
import me.welretor.db.tables.SurveyTable;
import me.welretor.db.tables.UserGroupsTable;
import me.welretor.db.tables.UserSyncTable;
import me.welretor.db.tables.UserTable;
import me.welretor.util.DDLog;

/**
 * Database Helper for the user data storage
 *
 */
public class DataBaseHelper extends SQLiteOpenHelper {
    private static final String FLOCK_DB = "Flock_DB";
    /**
     * Used only when the package's own info cannot be read.
     */
    private static final int DATABASE_VERSION = 8;
    private static final String TAG = "DDDatabase";

    /**
     * Instantiates a new data base helper.
     *
     * @param aContext
     *            the context used to open the database
     */
    public DataBaseHelper(Context aContext) {
        // getDatabaseVersion must be static because it runs as an argument to super, before the
        // instance exists.
        super(aContext, FLOCK_DB, null, getDatabaseVersion(aContext));
    }

    /**
     * Removes all data from the database, except the leads.
     *
     * @param mDb
     */
    public void clearDatabase(SQLiteDatabase mDb) {
        dropAndRecreateTables(mDb, false);
    }

    /**
     * removes all the user specific data from the database
     *
     * @param mDb
     */
    public void clearUserTables(SQLiteDatabase mDb) {
        // Only these two tables are dropped and recreated; all other cached data is kept.
        UserSyncTable.dropTable(mDb);
        NotificationsTable.dropTable(mDb);

        UserSyncTable.createTable(mDb);
        NotificationsTable.createTable(mDb);
    }

    @TargetApi(16)
    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        ListTable.createTable(db);
        ItemTable.createTable(db);
        UserTable.createTable(db);
        ActivityTable.createTable(db);
        SearchSuggestTable.createTable(db);
        ActivityGroupTable.createTable(db);
        BadgesTable.createTable(db);
        GroupTable.createTable(db);
        ConnectionTable.createTable(db);
        ItemRatingsTable.createTable(db);
        SurveyTable.createTable(db);
        SurveyQuestionsTable.createTable(db);
        LeadsTable.createTable(db);
        FilterTable.createTable(db);
        FilterReferencesTable.createTable(db);
        NotificationsTable.createTable(db);
        UserSyncTable.createTable(db);
        ItemRelationshipTable.createTable(db);
        UserGroupsTable.createTable(db);
        ShowupTable.createTable(db);
        ItemFileTable.createTable(db);
        FileTable.createTable(db);
        SurveyReferenceTable.createTable(db);
        GlobalSearchFTSTable.createTable(db);
        GlobalSearchFTSTable.createGlobalSearchDataTrigger(db);
        BoothTable.createTable(db);
        PollTable.createTable(db);
        HashtagTable.createTable(db);
        BeaconMessagesTable.createTable(db);
        SurveyListMappingTable.createTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {

        // When versionCode goes from 40 to 41, this branch destroys all cached data, including
        // leads. A lower versionCode instead reaches SQLiteOpenHelper's default onDowngrade, which
        // throws.
        if(newV != oldV) {
            DDLog.w(TAG, "Destroying old data during upgrade");
            // Destroy old database:
            dropAndRecreateTables(db, true);
        }
    }

    /**
     * gets the database version number from the app's current versionCode
     *
     * @param context
     */
    private static int getDatabaseVersion(Context context) {
        int version;

        try {
            // Any change in versionCode, even one without schema changes, makes SQLiteOpenHelper
            // see a new version and wipe the data.
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;

        } catch (PackageManager.NameNotFoundException exception) {
            DDLog.e(TAG, exception.getLocalizedMessage(), exception);
            version = DATABASE_VERSION; //On error, use the default version number specified above
        }

        return version;
    }

    /**
     * Drops all database tables and creates them again
     * @param db SQLiteDatabase object to clear
     * @param forUpgrade true if we are dropping tables for upgrading, false to keep the leads table
     */
    private void dropAndRecreateTables(SQLiteDatabase db, boolean forUpgrade) {
        ItemTable.dropTable(db);
        ListTable.dropTable(db);
        UserTable.dropTable(db);
        ActivityTable.dropTable(db);
        ActivityGroupTable.dropTable(db);
        SearchSuggestTable.dropTable(db);
        BadgesTable.dropTable(db);
        GroupTable.dropTable(db);
        ConnectionTable.dropTable(db);
        ItemRatingsTable.dropTable(db);
        SurveyTable.dropTable(db);
        SurveyQuestionsTable.dropTable(db);

        // When forUpgrade is false the leads table survives, and the onCreate call at the end
        // still runs LeadsTable.createTable against it.
        if (forUpgrade){
            // Leads data is only erased on upgrade
            LeadsTable.dropTable(db);
        }

        FilterTable.dropTable(db);
        FilterReferencesTable.dropTable(db);
        NotificationsTable.dropTable(db);
        UserSyncTable.dropTable(db);
        ItemRelationshipTable.dropTable(db);
        UserGroupsTable.dropTable(db);
        ShowupTable.dropTable(db);
        ItemFileTable.dropTable(db);
        FileTable.dropTable(db);
        SurveyReferenceTable.dropTable(db);
        GlobalSearchFTSTable.dropTable(db);
        BoothTable.dropTable(db);
        PollTable.dropTable(db);
        HashtagTable.dropTable(db);
        BeaconMessagesTable.dropTable(db);
        SurveyListMappingTable.dropTable(db);

        // Clears the API shared preferences in the same step as the tables, then rebuilds the
        // empty schema.
        StateManager.clearAPISharedPref(WelreTorApplication.getInstance());
        onCreate(db);
    }

    /**
     * Fields of an interface are implicitly public static final, so these are constant column
     * names.
     */
    interface BusinessSearchColumns {
        String BODY = "body";
        String ITEM_ID = "item_id";
        String TOPIC_ID = "topic_id";
    }
}
