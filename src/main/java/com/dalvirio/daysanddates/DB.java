package com.dalvirio.daysanddates;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's database: the user's events, the stored pair of dates and the filtered device
 * calendars.
 */
public class DB extends SQLiteOpenHelper {
    public DB(Context context) {
        // Version 1. onCreate runs only when the file does not yet exist.
        super(context, "daysanddates.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // date holds a DaysCalendar's milliseconds; id is the row id that insert returns and rows
        // pass as EXTRA_ID.
        db.execSQL("create table calendar (id integer primary key, date integer, name text)");
        // At most one row, because DaysBetween.save deletes before it inserts.
        db.execSQL("create table dates (date1 integer, date2 integer, today integer)");
        // One row per unticked calendar id.
        db.execSQL("create table filtered (id integer primary key)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
