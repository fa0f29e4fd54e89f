/*
 * Runs as an AsyncTask and expects a Context as its first argument. In the background it loads the
 * hidden calendar ids from the app database into a set. It then queries every non-deleted event
 * from the calendar provider and keeps those whose calendar is not in the set. Each kept event
 * becomes a dated CalendarItemRemote with its calendar's colour. onPostExecute then hands the
 * vector to the source on the main thread.
 */
package com.dalvirio.daysanddates;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.CalendarContract;

import java.util.HashSet;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Reads the events of the device calendars that are not filtered out, in the background, and
 * hands them to its source.
 */
public class CalendarReader extends AsyncTask<Context, Void, Vector<CalendarItemRemote>> {
    private final ICalendarReaderSource source_;

    public CalendarReader(ICalendarReaderSource source) {
        source_ = source;
    }

    @Override
    protected Vector<CalendarItemRemote> doInBackground(Context... contexts) {
        Vector<CalendarItemRemote> items = new Vector<CalendarItemRemote>();
        HashSet<Long> filtered = new HashSet<Long>();
        DB db = new DB(contexts[0]);
        // Loads the whole table once, so the check for each event is a hash lookup.
        Cursor f = db.getReadableDatabase().query("filtered", new String[]{"id"}, null, null, null, null, null);
        while (f.moveToNext()) {
            filtered.add(f.getLong(0));
        }
        f.close();
        // The app database is closed before the provider query starts.
        db.close();
        Cursor c = contexts[0].getContentResolver().query(CalendarContract.Events.CONTENT_URI,
                new String[]{CalendarContract.Events.TITLE, CalendarContract.Events.DTSTART, CalendarContract.Events.ALL_DAY,
                        CalendarContract.Events.CALENDAR_COLOR, CalendarContract.Events.CALENDAR_ID},
                CalendarContract.Events.DELETED + "=?", new String[]{"0"}, null);
        // The provider query can return null. The source still receives the empty list.
        if (c == null) {
            return items;
        }
        while (c.moveToNext()) {
            // Column 4 is CALENDAR_ID by the projection order.
            if (!filtered.contains(c.getLong(4))) {
                // An all-day event is stored at UTC midnight of its day.
                DaysCalendar start = new DaysCalendar();
                // Timed events are read in the device zone, so the day is the local day of their
                // start. Reading an all-day event in UTC keeps its day. Read locally in a zone
                // behind UTC, a 1 January event would show as 31 December.
                start.setTimeZone(c.getInt(2) != 0 ? TimeZone.getTimeZone("UTC") : TimeZone.getDefault());
                start.setTimeInMillis(c.getLong(1));
                // The dateOnly copy takes the year, month and day as start reads them in its zone.
                // It rebuilds them at local midnight under the app's Julian rules.
                items.add(new CalendarItemRemote(c.getString(0), new DaysCalendar(start, true), c.getInt(3)));
            }
        }
        c.close();
        return items;
    }

    @Override
    protected void onPostExecute(Vector<CalendarItemRemote> items) {
        source_.onCalendarDataAvailable(items);
    }
}
