/*
 * Exposes one SQLite table of per-interface counters through a content provider, routing each URI
 * through a static UriMatcher to either the whole table or a single row addressed by id. A nested
 * SQLiteOpenHelper creates the table on first open, seeds four rows, and on any version change
 * drops and recreates it. Inserts and the seed rows both pass through one shared defaulting
 * routine, so both paths fill the same columns. Successful inserts, and every delete and update,
 * notify the content resolver with the affected URI, and queries register their URI on the
 * returned cursor so observers can refresh.
 */
package com.renmeza.statslibrary.backend;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;

/**
 * Content provider for per-interface statistics rows, served under the com.renmeza.stats
 * authority.
 */
public class InterfaceStatsProvider extends ContentProvider
{
    // Database
    private static final String DATABASE_NAME = "stats.db";
    /**
     * Raising this triggers onUpgrade, which drops the table and every stored counter before
     * reseeding.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String INTERFACE_STATS_TABLE_NAME = "InterfaceStats";
    
    /* Interface Names */
    public static String INTERFACE_NAME_TYPE_ETHERNET = "eth";
    /**
     * These names, except calls_missed, are written as InterfaceName values by the seed rows
     * created with the table.
     */
    public static final String INTERFACE_NAME_TYPE_CALLSIN = "calls_in";
    public static final String INTERFACE_NAME_TYPE_CALLSOUT = "calls_out";
    public static final String INTERFACE_NAME_TYPE_CALLSMISSED = "calls_missed";
    public static final String INTERFACE_NAME_TYPE_SMSIN = "sms_in";
    public static final String INTERFACE_NAME_TYPE_SMSOUT = "sms_out";
    
    // Scheme (URIs)
    public static final Uri CONTENT_URI = Uri.parse("content://com.renmeza.stats/stats.interfacestats");
    /**
     * Returned by getType for the collection URI, while ITEM_CONTENT_TYPE below is returned for a
     * URI ending in a row id.
     */
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/stats.interfacestats";
    public static final String ITEM_CONTENT_TYPE = "vnd.android.cursor.item/stats.interfacestats";
    
    // URI match codes
    private static final int INTERFACESTATS = 1;
    /**
     * The '#' pattern only matches a numeric last segment, so code handling this match can read
     * the row id from path segment 1.
     */
    private static final int INTERFACESTATS_ID = 2;
    
    //Helpers
    private static final UriMatcher uriMatcher;
    /**
     * Maps each column name to itself; a projection map restricts queries to these columns, since
     * SQLiteQueryBuilder rejects requested columns it cannot find in the map.
     */
    private static final HashMap<String, String> sProjectionMap;
    /**
     * Created in onCreate; the database file itself is opened lazily on the first
     * getReadableDatabase or getWritableDatabase call.
     */
    private DatabaseHelper databaseHelper;
    
    // Static initializer
    static
    {
        // Unregistered URIs match as NO_MATCH, which each public method turns into an
        // IllegalArgumentException.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("com.renmeza.stats", "stats.interfacestats", INTERFACESTATS);
        uriMatcher.addURI("com.renmeza.stats", "stats.interfacestats/#", INTERFACESTATS_ID);
        
        sProjectionMap = new HashMap<String, String>();
        sProjectionMap.put("_id",
                           "_id");
        sProjectionMap.put("InterfaceName", 
                           "InterfaceName");
        sProjectionMap.put("Quantity", 
                           "Quantity");
        sProjectionMap.put("LastDate", 
                           "LastDate");
        sProjectionMap.put("BytesReceived",
                           "BytesReceived");
        sProjectionMap.put("BytesReceivedSystem",
                           "BytesReceivedSystem");
        sProjectionMap.put("BytesSent",
                           "BytesSent");
        sProjectionMap.put("BytesSentSystem",
                           "BytesSentSystem");
        sProjectionMap.put("BytesTransmissionLimit",
                           "BytesTransmissionLimit");
        sProjectionMap.put("ResetCronExpression",
                           "ResetCronExpression");
        sProjectionMap.put("ShowInList",
                           "ShowInList");
        sProjectionMap.put("NotificationLevel",
                           "NotificationLevel");
        sProjectionMap.put("LastUpdate",
                           "LastUpdate");
        sProjectionMap.put("LastReset",
                           "LastReset");
    }
    
    private static class DatabaseHelper extends SQLiteOpenHelper
    {
        DatabaseHelper(Context context)
        {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {
            // Column defaults match setDefaultInterfaceStatsValues except LastUpdate and
            // LastReset, which default to 0 here but receive the current time on every insert.
            db.execSQL("CREATE TABLE " 
                       + InterfaceStatsProvider.INTERFACE_STATS_TABLE_NAME
                       + " ("
                       + "_id"
                       + " INTEGER PRIMARY KEY,"
                       + "InterfaceName"
                       + " TEXT,"
                       + "Quantity"
                       + " INTEGER DEFAULT 0,"
                       + "LastDate"
                       + " INTEGER DEFAULT 0,"
                       + "BytesReceived"
                       + " INTEGER DEFAULT 0,"
                       + "BytesReceivedSystem"
                       + " INTEGER DEFAULT 0,"
                       + "BytesSent"
                       + " INTEGER DEFAULT 0,"
                       + "BytesSentSystem"
                       + " INTEGER DEFAULT 0,"
                       + "BytesTransmissionLimit"
                       + " INTEGER DEFAULT 0,"
                       + "ResetCronExpression" 
                       + " TEXT,"
                       + "ShowInList" 
                       + " INTEGER DEFAULT 1,"
                       + "NotificationLevel"
                       + " INTEGER DEFAULT 0,"
                       + "LastUpdate"
                       + " INTEGER DEFAULT 0,"                 
                       + "LastReset"
                       + " INTEGER DEFAULT 0" 
                       + ");");
            // Seeding happens only when the table is created, including after onUpgrade recreates
            // it.
            this.createDefaultEntries(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            // The upgrade keeps no data: the table is dropped and onCreate rebuilds and reseeds
            // it.
            db.execSQL("DROP TABLE IF EXISTS " 
                       + InterfaceStatsProvider.INTERFACE_STATS_TABLE_NAME);
            onCreate(db);
        }
        
        /**
         * Inserts four rows, for calls_in, calls_out, sms_in and sms_out, each filled with zero
         * counters, ShowInList 1 and current timestamps.
         */
        private void createDefaultEntries(SQLiteDatabase db)
        {
            ContentValues values = new ContentValues();
            values.put("InterfaceName",
                       InterfaceStatsProvider.INTERFACE_NAME_TYPE_CALLSIN);
            InterfaceStatsProvider.setDefaultInterfaceStatsValues(values);
            // The null-column hack names a nullable column so an otherwise empty row could still
            // be inserted; the returned row id, -1 on failure, is ignored here.
            db.insert(InterfaceStatsProvider.INTERFACE_STATS_TABLE_NAME,
                    "ResetCronExpression",
                    values);
            
            // A fresh ContentValues is needed because defaults are only added for missing keys, so
            // reuse would carry the previous row's timestamps forward.
            values = new ContentValues();
            values.put("InterfaceName",
                       InterfaceStatsProvider.INTERFACE_NAME_TYPE_CALLSOUT);
            InterfaceStatsProvider.setDefaultInterfaceStatsValues(values);
            db.insert(InterfaceStatsProvider.INTERFACE_STATS_TABLE_NAME, 
                    "ResetCronExpression", 
                    values);
            
            values = new ContentValues();
            values.put("InterfaceName",
                       InterfaceStatsProvider.INTERFACE_NAME_TYPE_SMSIN);
            InterfaceStatsProvider.setDefaultInterfaceStatsValues(values);
            db.insert(InterfaceStatsProvider.INTERFACE_STATS_TABLE_NAME, 
                    "ResetCronExpression",
                    values);
            
            values = new ContentValues();
            values.put("InterfaceName",
                       InterfaceStatsProvider.INTERFACE_NAME_TYPE_SMSOUT);
            InterfaceStatsProvider.setDefaultInterfaceStatsValues(values);
            db.insert(InterfaceStatsProvider.INTERFACE_STATS_TABLE_NAME, 
                    "ResetCronExpression",
                    values);
        }
    }

    @Override
    public boolean onCreate()
    {
        // Returns true without touching the database, so open errors surface later in the query or
        // write calls.
        this.databaseHelper = new DatabaseHelper(this.getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder)
    {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        
        switch (uriMatcher.match(uri))
        {
            case INTERFACESTATS:
                qb.setTables(InterfaceStatsProvider.INTERFACE_STATS_TABLE_NAME);
                qb.setProjectionMap(sProjectionMap);
            break;
            case INTERFACESTATS_ID:
                qb.setTables(InterfaceStatsProvider.INTERFACE_STATS_TABLE_NAME);
                qb.setProjectionMap(sProjectionMap);
                // appendWhere is combined with the caller's selection by AND, so the id limits
                // whatever selection is passed.
                qb.appendWhere("_id" + "=" + uri.getPathSegments().get(1));
            break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        
        String orderBy;
        // With no sort order, rows come back by name descending, e.g. the seeded rows as sms_out,
        // sms_in, calls_out, calls_in.
        if (TextUtils.isEmpty(sortOrder))
            orderBy = "InterfaceName DESC";
        else
            orderBy = sortOrder;
        
        SQLiteDatabase db;
        try
        {
            // If the database cannot be opened the error is logged and the caller gets a null
            // cursor instead of an exception.
            db = this.databaseHelper.getReadableDatabase();
        }
        catch(SQLiteException ex)
        {
            Log.e("Stats", 
                  "Error during content provider query, aborting...", 
                  ex);
            return null;
        }
        
        Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, orderBy);
        // Registers the query URI so a later notifyChange on it, or on a descendant row URI, tells
        // the cursor's observers to requery.
        c.setNotificationUri(this.getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues)
    {
        // Only the collection URI is accepted; inserting through a row-id URI throws.
        if (uriMatcher.match(uri) != INTERFACESTATS)
            throw new IllegalArgumentException("Unknown URI " + uri);

        // Works on a copy so the defaults added below do not change the caller's ContentValues.
        ContentValues values = new ContentValues(initialValues);
        
        setDefaultInterfaceStatsValues(values);

        // Checked after defaulting because the defaults never supply InterfaceName, so a missing
        // name still fails here.
        if (values.containsKey("InterfaceName") == false)
            throw new IllegalArgumentException("Could not store entry: missing interface name.");

        SQLiteDatabase db = this.databaseHelper.getWritableDatabase();
        long rowId = db.insert(INTERFACE_STATS_TABLE_NAME, 
                                "ResetCronExpression", 
                                values);
        // SQLiteDatabase.insert reports failure by returning -1 rather than throwing, which is
        // turned into an SQLException below.
        if (rowId > 0)
        {
            Uri interfaceStatsUri = ContentUris.withAppendedId(CONTENT_URI, rowId);
            this.getContext().getContentResolver().notifyChange(interfaceStatsUri, null);
            return interfaceStatsUri;
        }

        throw new SQLException("Failed to insert row into " + uri);
    }
    
    /**
     * Adds only keys the caller left out, so supplied values always win; the two timestamps are
     * read separately and can differ by a millisecond.
     */
    private static void setDefaultInterfaceStatsValues(ContentValues values)
    {
        if (values.containsKey("Quantity") == false)
            values.put("Quantity", 0L);
        if (values.containsKey("LastDate") == false)
            values.put("LastDate", 0L);
        if (values.containsKey("BytesReceived") == false)
            values.put("BytesReceived", 0L);
        if (values.containsKey("BytesReceivedSystem") == false)
            values.put("BytesReceivedSystem", 0L);
        if (values.containsKey("BytesSent") == false)
            values.put("BytesSent", 0L);
        if (values.containsKey("BytesSentSystem") == false)
            values.put("BytesSentSystem", 0L);
        if (values.containsKey("BytesTransmissionLimit") == false)
            values.put("BytesTransmissionLimit", 0L);
        if (values.containsKey("NotificationLevel") == false)
            values.put("NotificationLevel", 0L);
        if (values.containsKey("ShowInList") == false)
            values.put("ShowInList", 1L);
        if (values.containsKey("LastUpdate") == false)
            values.put("LastUpdate", System.currentTimeMillis());
        if (values.containsKey("LastReset") == false)
            values.put("LastReset", System.currentTimeMillis());
    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs)
    {
        // The database is opened before the URI is checked, so an unknown URI still opens it
        // before throwing.
        SQLiteDatabase db = this.databaseHelper.getWritableDatabase();
        int count;
        
        switch (uriMatcher.match(uri))
        {
            case INTERFACESTATS:
                // A null or empty where deletes every row, and the count of removed rows is
                // returned.
                count = db.delete(INTERFACE_STATS_TABLE_NAME, where, whereArgs);
            break;
            case INTERFACESTATS_ID:
                String interfaceStatsId = uri.getPathSegments().get(1);
                // The caller's clause is wrapped in parentheses so an OR inside it cannot widen
                // past the id, e.g. id 3 with "Quantity>0" gives "_id=3 AND (Quantity>0)".
                count = db.delete(INTERFACE_STATS_TABLE_NAME, 
                                    "_id" + "=" + interfaceStatsId
                                    + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
                                    whereArgs);
            break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Observers are notified even when no row was removed.
        this.getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs)
    {
        SQLiteDatabase db = this.databaseHelper.getWritableDatabase();
        int count;
        
        switch (uriMatcher.match(uri))
        {
            case INTERFACESTATS:
                // As with delete, a null where applies the values to every row.
                count = db.update(INTERFACE_STATS_TABLE_NAME, values, where, whereArgs);
            break;
            case INTERFACESTATS_ID:
                String interfaceStatsId = uri.getPathSegments().get(1);
                // Builds the same parenthesised id clause as delete; whereArgs bind only to
                // placeholders in the caller's where.
                count = db.update(INTERFACE_STATS_TABLE_NAME, 
                                    values, 
                                    "_id" + "=" 
                                    + interfaceStatsId 
                                    + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), 
                                    whereArgs);
            break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Notifies with the request URI whether or not any row changed.
        this.getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri)
    {
        String result;
        // Unknown URIs throw rather than returning null, matching the other methods.
        switch (uriMatcher.match(uri))
        {
            case INTERFACESTATS:
                result = CONTENT_TYPE;
            break;
            case INTERFACESTATS_ID:
                result = ITEM_CONTENT_TYPE;
            break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        return result;
    }
}
