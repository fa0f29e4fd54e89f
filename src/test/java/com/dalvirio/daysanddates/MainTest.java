/*
 * End-to-end Robolectric tests of Main and the activities it starts. They cover stored events,
 * adding, editing and deleting through activity results, picking date2 and keeping it, the
 * midnight move of date2, and device events under granted, denied and rationale permission paths.
 * They also cover the Julian and filter settings. Device calendars come from CalendarProviderStub,
 * registered under the calendar authority, and background reads run inline. The static helpers
 * here are also imported by the other test classes.
 */
package com.dalvirio.daysanddates;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.CalendarContract;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    private SQLiteDatabase db;

    @Before
    public void setUp() {
        // Both settings are static and are changed by some tests, so they are reset before each
        // test, the shift to GregorianCalendar's default.
        DaysCalendar.setHasJulianDates(true);
        DaysCalendar.setShiftDate(new GregorianCalendar().getGregorianChange());
        // Provider queries for the calendar authority reach CalendarProviderStub.
        Robolectric.setupContentProvider(CalendarProviderStub.class, CalendarContract.AUTHORITY);
        // Each AsyncTask's background work runs at once on the calling thread instead of on an
        // executor.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Used to seed the app tables before Main starts.
        db = new DB(RuntimeEnvironment.getApplication()).getWritableDatabase();
    }

    static void idle() {
        // Runs every task waiting on the main looper, such as posted results and dialog callbacks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Presses the positive button of the latest dialog, then runs what that posts to the main
     * looper.
     */
    static void clickOk() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Taps the row `steps` away from the middle of one of the open date picker's lists. */
    static void tapPicker(int listId, int steps) {
        ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(listId);
        // The row at the virtual middle stands for the current value. The row's own id is passed
        // as the clicked id, and DatePickerEx adds that id to its list's field.
        int position = EndlessScrollBaseAdapter.VIRTUAL_MIDDLE_OFFSET + steps;
        list.performItemClick(null, position, list.getAdapter().getItemId(position));
    }

    static Main start(boolean granted) {
        // The grant is made before the activity is built, so Main sees it at start.
        if (granted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR);
        }
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // Lets the first calendar read and any other posted work finish before the test looks at
        // the screen.
        idle();
        return main;
    }

    static String label(DaysCalendar date) {
        return date.toString(RuntimeEnvironment.getApplication().getResources());
    }

    static DaysCalendar daysFromToday(int days) {
        // Today at local midnight moved by whole days, so it equals the dates the app builds for
        // the same day.
        DaysCalendar date = new DaysCalendar();
        date.add(DaysCalendar.DAY_OF_MONTH, days);
        return date;
    }

    /** Each row on screen as "name|date|days". */
    static List<String> rows(Main main) {
        RecyclerView list = (RecyclerView) main.findViewById(R.id.recyclerView);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) list.getChildAt(i);
            // Child 0 of a row is the colour mark, and 1 to 3 are the name, date and day count.
            // Only rows currently laid out are included.
            rows.add(((TextView) row.getChildAt(1)).getText() + "|" + ((TextView) row.getChildAt(2)).getText() + "|" + ((TextView) row.getChildAt(3)).getText());
        }
        return rows;
    }

    long insertEvent(String name, DaysCalendar date) {
        ContentValues cv = new ContentValues();
        cv.put("name", name);
        cv.put("date", date.getTimeInMillis());
        // The returned row id is the event's local id.
        return db.insert("calendar", null, cv);
    }

    /** Opens the row at position in EditEventActivity, as a tap on it does. */
    static EditEventActivity openRow(Main main, int position) {
        ((RecyclerView) main.findViewById(R.id.recyclerView)).getChildAt(position).performClick();
        // A tap on a local row must start EditEventActivity with Main's request code.
        ShadowActivity.IntentForResult next = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(EditEventActivity.REQUEST_CODE_MAIN, next.requestCode);
        return Robolectric.buildActivity(EditEventActivity.class, next.intent).setup().get();
    }

    static void returnTo(Main main, Activity from) {
        // Delivers the finished activity's result code and intent to Main as if it had returned,
        // then lets Main process them.
        shadowOf(main).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        idle();
    }

    @Test
    public void startsWithLogoTodayAndStoredEvents() {
        // date2 starts on today, so this event is 3 days from it.
        insertEvent("Birthday", daysFromToday(-3));
        Main main = start(true);
        ActionBar bar = main.getSupportActionBar();
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_USE_LOGO) != 0);
        assertEquals(label(new DaysCalendar()), main.buttonDate2.getText().toString());
        assertFalse(main.buttonToday.isEnabled());
        assertEquals("[Birthday|" + label(daysFromToday(-3)) + "|3 days]", rows(main).toString());
    }

    @Test
    public void addedEventIsHighlightedScrolledToAndKeepsDate1() {
        // Thirty older events sort ahead of the new one, which is why its expected position is 30.
        for (int i = 0; i < 30; i++) {
            insertEvent("Old " + i, daysFromToday(-100 - i));
        }
        Main main = start(true);
        main.findViewById(R.id.floatingActionButton).performClick();
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        EditEventActivity edit = Robolectric.buildActivity(EditEventActivity.class, intent).setup().get();
        edit.editName.setText("New");
        edit.findViewById(R.id.buttonOK).performClick();
        returnTo(main, edit);

        List<String> rows = rows(main);
        // rows lists only laid-out rows, so finding the new event shows that the list scrolled to
        // it.
        assertTrue(rows.toString(), rows.contains("New|" + label(daysFromToday(1000)) + "|1000 days"));
        RecyclerView list = (RecyclerView) main.findViewById(R.id.recyclerView);
        View newRow = list.getChildAt(rows.indexOf("New|" + label(daysFromToday(1000)) + "|1000 days"));
        // The background of the inserted row is the highlight colour.
        assertEquals(main.getResources().getColor(R.color.colorHighlight), ((ColorDrawable) newRow.getBackground()).getColor());
        assertEquals(30, list.getChildAdapterPosition(newRow));
        // After the new event is added, Main's date1 is that event's date.
        assertEquals(daysFromToday(1000), main.data_.getDate1());
    }

    @Test
    public void tappedEventIsEditedInPlace() {
        long id = insertEvent("Trip", daysFromToday(5));
        Main main = start(true);
        // Row 0 is the only event, so the tap opens it.
        EditEventActivity edit = openRow(main, 0);
        assertEquals("Trip", edit.getTitle().toString());
        edit.editName.setText("Holiday");
        edit.findViewById(R.id.buttonOK).performClick();
        returnTo(main, edit);
        // The result carries the original id, so the existing row is updated rather than a new one
        // added.
        assertEquals(id, shadowOf(edit).getResultIntent().getLongExtra(EditEventActivity.EXTRA_ID, 0));
        assertEquals("[Holiday|" + label(daysFromToday(5)) + "|5 days]", rows(main).toString());
    }

    @Test
    public void confirmedDeleteRemovesEvent() {
        insertEvent("Trip", daysFromToday(5));
        Main main = start(true);
        EditEventActivity edit = openRow(main, 0);
        // The delete menu item asks for confirmation. The OK press below confirms it and finishes
        // the activity.
        shadowOf(edit).clickMenuItem(R.id.action_delete);
        idle();
        clickOk();
        assertTrue(edit.isFinishing());
        returnTo(main, edit);
        assertTrue(rows(main).isEmpty());
    }

    @Test
    public void pickedDate2RecountsIsStoredAndTodayReturns() {
        insertEvent("Trip", daysFromToday(5));
        Main main = start(true);
        // Day +2, month +1, year -1, applied in that order. The expected date below is built in
        // the same order.
        main.buttonDate2.performClick();
        tapPicker(R.id.listDay, 2);
        tapPicker(R.id.listMonth, 1);
        tapPicker(R.id.listYear, -1);
        clickOk();
        DaysCalendar picked = daysFromToday(2);
        picked.add(DaysCalendar.MONTH, 1);
        picked.add(DaysCalendar.YEAR, -1);
        assertEquals(label(picked), main.buttonDate2.getText().toString());
        assertTrue(main.buttonToday.isEnabled());
        // The expected count comes from DaysBetween itself, so the check does not depend on the
        // month lengths crossed.
        int days = new DaysBetween(daysFromToday(5), picked, false).getDays();
        assertEquals("[Trip|" + label(daysFromToday(5)) + "|" + days + " days]", rows(main).toString());

        // A fresh Main must show the date2 that was stored.
        Main again = start(true);
        assertEquals(label(picked), again.buttonDate2.getText().toString());
        again.buttonToday.performClick();
        assertEquals(label(new DaysCalendar()), again.buttonDate2.getText().toString());
        assertFalse(again.buttonToday.isEnabled());

        ((ViewGroup) again.buttonToday.getParent()).getChildAt(2).performClick();
        tapPicker(R.id.listDay, -1);
        clickOk();
        // After the day list is moved one step back, date1 is expected 999 days from today.
        assertEquals(daysFromToday(999), again.data_.getDate1());
    }

    @Test
    public void midnightTimerMovesDate2ThatFollowsToday() {
        Main main = start(true);
        // date2 is yesterday but marked as following today, so the timer has a date to move.
        main.data_ = new DaysBetween(main.data_.getDate1(), daysFromToday(-1), true);
        // Runs the next scheduled main-looper task, which the test expects to be the midnight
        // timer.
        shadowOf(Looper.getMainLooper()).runToNextTask();
        assertEquals(new DaysCalendar(), main.data_.getDate2());
        assertEquals(label(new DaysCalendar()), main.buttonDate2.getText().toString());
    }

    static long addCalendar(String name, int color) {
        ContentValues cv = new ContentValues();
        cv.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, name);
        cv.put(CalendarContract.Calendars.CALENDAR_COLOR, color);
        // The provider returns a URI whose last segment is the new calendar's id.
        return ContentUris.parseId(RuntimeEnvironment.getApplication().getContentResolver().insert(CalendarContract.Calendars.CONTENT_URI, cv));
    }

    /** An all-day event on the given day, stored at UTC midnight as the device does. */
    static void addEvent(long calendar, String title, int year, int month, int day, int deleted) {
        GregorianCalendar utc = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        // clear() drops the time fields, so the stamp is exactly UTC midnight of that day.
        utc.clear();
        utc.set(year, month, day);
        ContentValues cv = new ContentValues();
        cv.put(CalendarContract.Events.CALENDAR_ID, calendar);
        cv.put(CalendarContract.Events.TITLE, title);
        cv.put(CalendarContract.Events.DTSTART, utc.getTimeInMillis());
        cv.put(CalendarContract.Events.ALL_DAY, 1);
        cv.put(CalendarContract.Events.DELETED, deleted);
        RuntimeEnvironment.getApplication().getContentResolver().insert(CalendarContract.Events.CONTENT_URI, cv);
    }

    static MenuItem item(Main main, String name) {
        // Reads Main's menu item field by name through reflection.
        return (MenuItem) ReflectionHelpers.getField(main, name);
    }

    @Test
    public void grantedListsUnfilteredDeviceEventsInCalendarColourAndRefreshes() {
        // Cancelled is marked deleted and Secret's calendar is filtered, so only Meeting should be
        // listed.
        long work = addCalendar("Work", 0xFFFF0000);
        long hidden = addCalendar("Hidden", 0xFF0000FF);
        addEvent(work, "Meeting", 2030, 0, 1, 0);
        addEvent(work, "Cancelled", 2030, 0, 2, 1);
        addEvent(hidden, "Secret", 2030, 0, 3, 0);
        ContentValues filtered = new ContentValues();
        filtered.put("id", hidden);
        db.insert("filtered", null, filtered);
        Main main = start(true);
        assertEquals(1, rows(main).size());
        assertTrue(rows(main).get(0).startsWith("Meeting|1 January 2030|"));
        View mark = ((ViewGroup) ((RecyclerView) main.findViewById(R.id.recyclerView)).getChildAt(0)).getChildAt(0);
        // The row's mark takes the colour of its event's calendar.
        assertEquals(0xFFFF0000, ((ColorDrawable) mark.getBackground()).getColor());

        addEvent(work, "Review", 2030, 0, 4, 0);
        // While the read runs, the refresh item shows an action view. After idle the read is done
        // and the action view is gone.
        shadowOf(main).clickMenuItem(R.id.action_refresh);
        assertNotNull(item(main, "itemRefresh").getActionView());
        idle();
        assertNull(item(main, "itemRefresh").getActionView());
        assertEquals(2, rows(main).size());
    }

    @Test
    public void deniedHidesRefreshAndSettings() {
        Main main = start(false);
        // Starting without the grant asks for calendar access.
        assertEquals(Manifest.permission.READ_CALENDAR, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        // Denial comes back with request code 2. Refresh and settings are then hidden.
        main.onRequestPermissionsResult(2, new String[]{Manifest.permission.READ_CALENDAR}, new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(item(main, "itemRefresh").isVisible());
        assertFalse(item(main, "itemTune").isVisible());
    }

    @Test
    public void rationaleOkAsksAgainAndGrantReadsCalendars() {
        addEvent(addCalendar("Work", 0xFFFF0000), "Meeting", 2030, 0, 1, 0);
        // With a rationale due, Main shows its dialog first and requests nothing until OK is
        // pressed.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_CALENDAR, true);
        Main main = start(false);
        assertNull(shadowOf(main).getLastRequestedPermission());
        clickOk();
        assertEquals(2, shadowOf(main).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR);
        main.onRequestPermissionsResult(2, new String[]{Manifest.permission.READ_CALENDAR}, new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        assertEquals(1, rows(main).size());
    }

    static TuneActivity openSettings(Main main) {
        shadowOf(main).clickMenuItem(R.id.action_tune);
        ShadowActivity.IntentForResult next = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(TuneActivity.REQUEST_CODE_TUNE, next.requestCode);
        return Robolectric.buildActivity(TuneActivity.class, next.intent).setup().get();
    }

    @Test
    public void settingsSwitchJulianDatesAndFilterCalendars() {
        // The event is stored as UTC midnight of 1 March 1500 in the default calendar, which is
        // Julian in that year.
        addEvent(addCalendar("History", 0xFF00FF00), "Battle", 1500, 2, 1, 0);
        Main main = start(true);
        assertTrue(rows(main).get(0).startsWith("Battle|1 March 1500|"));

        TuneActivity tune = openSettings(main);
        // A tap on the switch turns Julian dates off and disables the shift date button. Sliding
        // the thumb below must toggle it the same way.
        tune.switchUseGregorian.performClick();
        assertFalse(DaysCalendar.hasJulianDates());
        assertFalse(tune.buttonGregorian.isEnabled());
        slideThumb(tune.switchUseGregorian);
        assertTrue(DaysCalendar.hasJulianDates());
        assertTrue(tune.buttonGregorian.isEnabled());
        slideThumb(tune.switchUseGregorian);
        assertFalse(DaysCalendar.hasJulianDates());
        tune.finish();
        returnTo(main, tune);
        // Read in a purely Gregorian calendar, the same instant falls 10 days later, on 11 March
        // 1500.
        assertTrue(rows(main).get(0).startsWith("Battle|11 March 1500|"));

        tune = openSettings(main);
        assertEquals(View.VISIBLE, tune.findViewById(R.id.calendars_label).getVisibility());
        // Tapping the only calendar's row hides it, so its event disappears after the return.
        tune.calendarsView.performItemClick(null, 0, 0);
        returnTo(main, tune);
        assertTrue(rows(main).isEmpty());
    }

    // drags the thumb from its end of the track to the other, as a finger would, with no tap
    static void slideThumb(SwitchCompat view) {
        // Just inside the left and right ends of the switch area at the right of the view, which
        // holds the track.
        float left = view.getWidth() - view.getCompoundPaddingRight() + view.getSwitchPadding() + 1;
        float right = view.getWidth() - view.getPaddingRight() - 1;
        // The drag starts at the thumb's current end and finishes at the other.
        float fromX = view.isChecked() ? right : left, toX = view.isChecked() ? left : right;
        long t = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        // Down, two moves and up, 100 ms apart, all at mid-height.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_MOVE, toX, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, toX, y, 0));
    }

    @Test
    public void shiftDatePickedAndReset() {
        TuneActivity tune = Robolectric.buildActivity(TuneActivity.class).setup().get();
        // Started directly rather than from Main, the calendars label is hidden.
        assertEquals(View.GONE, tune.findViewById(R.id.calendars_label).getVisibility());
        assertEquals("15 October 1582", tune.buttonGregorian.getText().toString());
        assertFalse(tune.buttonGregorianDefault.isEnabled());
        tune.buttonGregorian.performClick();
        // One year step moves the shift date a year on, which enables the reset button.
        tapPicker(R.id.listYear, 1);
        clickOk();
        assertEquals("15 October 1583", tune.buttonGregorian.getText().toString());
        assertTrue(tune.buttonGregorianDefault.isEnabled());
        // Reset restores GregorianCalendar's default change date and its label.
        tune.buttonGregorianDefault.performClick();
        assertEquals(new GregorianCalendar().getGregorianChange(), DaysCalendar.getShiftDate());
        assertEquals("15 October 1582", tune.buttonGregorian.getText().toString());
    }
}
