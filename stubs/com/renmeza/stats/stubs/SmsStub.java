/*
 * Stand-in for the phone's SMS store (authority sms), which Robolectric, the host here, lacks.
 * Messages live in an in-memory SQLite table; content://sms/<box> lists a box (inbox, sent) as
 * _id, date, body, and content://sms/<box>/<id> gives one message. Insert adds to the URI's box.
 */
package com.renmeza.stats.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.List;

public class SmsStub extends ContentProvider {

    private static final String[] COLUMNS = {"_id", "date", "body"};

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY, box TEXT, date INTEGER, body TEXT)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Selection and its arguments are ignored here, so the whole box, or the one id, comes
        // back unfiltered, unlike Android's SMS provider, which applies them.
        List<String> path = uri.getPathSegments();
        String where = "box = ?";
        String[] args = {path.get(0)};
        if (path.size() > 1) {
            where += " AND _id = ?";
            args = new String[] {path.get(0), path.get(1)};
        }
        return db.query("sms", projection != null ? projection : COLUMNS, where, args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        row.put("box", uri.getPathSegments().get(0));
        return ContentUris.withAppendedId(uri, db.insert("sms", null, row));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
