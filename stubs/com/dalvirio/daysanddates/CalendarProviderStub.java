/*
 * Stand-in for the device's calendar provider, which Robolectric does not have: it keeps the
 * Calendars and Events that a run inserts in an in-memory SQLite database and answers queries on
 * them, an event's row joined to its calendar's (for the calendar's colour). Only the columns that
 * the app reads are kept. The start and the tests register it under CalendarContract.AUTHORITY.
 */
package com.dalvirio.daysanddates;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class CalendarProviderStub extends ContentProvider {
    private SQLiteDatabase db_;

    @Override
    public boolean onCreate() {
        db_ = SQLiteDatabase.create(null);
        db_.execSQL("create table calendars (_id integer primary key, calendar_displayName text, calendar_color integer)");
        db_.execSQL("create table events (_id integer primary key, calendar_id integer, title text, dtstart integer, allDay integer, deleted integer default 0)");
        return true;
    }

    /** "calendars" or "events", the first segment of CalendarContract's content URIs. */
    private static String table(Uri uri) {
        return uri.getPathSegments().get(0);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table = table(uri).equals("events") ? "events join calendars on events.calendar_id = calendars._id" : table(uri);
        return db_.query(table, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db_.insert(table(uri), null, values));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Delete and update change nothing and report 0 rows, unlike the device calendar provider,
     * which applies them.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
