/*
 * Lists the device calendars from a Calendars provider query run once in the constructor. The
 * app's "filtered" table holds the ids of hidden calendars, whose events CalendarReader skips. A
 * calendar is ticked exactly when its id is absent from that table. flipFiltered adds or removes
 * the id and redraws, so bindView re-reads each row's state.
 */
package com.dalvirio.daysanddates;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ResourceCursorAdapter;

/**
 * The device calendars, each with its colour, its name and a tick while its events are listed.
 */
public class CalendarFilterAdapter extends ResourceCursorAdapter {
    private final DB db_;

    public CalendarFilterAdapter(Context context, int layout, DB db) {
        // The projection order fixes the column indices that bindView uses: 0 is the id, 1 the
        // name, 2 the colour. CursorAdapter needs the _id column, and flag 0 turns off automatic
        // requery.
        super(context, layout, context.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI,
                new String[]{CalendarContract.Calendars._ID, CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
                        CalendarContract.Calendars.CALENDAR_COLOR}, null, null, null), 0);
        db_ = db;
    }

    private boolean isFiltered(long id) {
        // Runs one query per bound row. A row with that id means the calendar is hidden.
        Cursor c = db_.getReadableDatabase().query("filtered", null, "id=?", new String[]{String.valueOf(id)}, null, null, null);
        boolean filtered = c.getCount() > 0;
        c.close();
        return filtered;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        view.findViewById(R.id.calendarColor).setBackgroundColor(cursor.getInt(2));
        CheckBox name = (CheckBox) view.findViewById(R.id.calendarName);
        name.setText(cursor.getString(1));
        name.setChecked(!isFiltered(cursor.getLong(0)));
    }

    public void flipFiltered(int position) {
        // CursorAdapter returns the row's _id, which is the calendar id.
        long id = getItemId(position);
        SQLiteDatabase db = db_.getWritableDatabase();
        if (isFiltered(id)) {
            db.delete("filtered", "id=?", new String[]{String.valueOf(id)});
        } else {
            ContentValues cv = new ContentValues();
            cv.put("id", id);
            db.insert("filtered", null, cv);
        }
        // Redraws so that bindView reads the new state from the table.
        notifyDataSetChanged();
    }
}
