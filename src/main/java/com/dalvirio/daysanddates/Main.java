/*
 * Main screen that keeps two dates, date1 and date2, in a DaysBetween and stores them through DB,
 * and lists local events from the "calendar" table and remote calendar events in one RecyclerView
 * adapter. Remote events come from CalendarReader, which reports back through
 * onCalendarDataAvailable; reading needs READ_CALENDAR, so readCalendars first asks for that
 * permission and hides the refresh and tune menu items if it is refused. While date2 tracks today,
 * timerAction runs on resume, stops on pause, and re-posts itself past each midnight. Every date
 * change is saved, pushed to the adapter when it touches date2, and shown through updateLabels.
 */
package com.dalvirio.daysanddates;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import java.util.GregorianCalendar;
import java.util.Vector;

public class Main extends AppCompatActivity implements ICalendarReaderSource {
    private static final int PERMISSIONS_REQUEST_READ_CALENDAR = 2;

    /**
     * The third constructor argument is the flag for whether date2 follows today; onActivityResult
     * passes isDate2Today() in the same place when it rebuilds this object.
     */
    DaysBetween data_ = new DaysBetween(new DaysCalendar(), new DaysCalendar(), true);
    Button buttonToday;
    Button buttonDate2;
    DB db_;
    private RecyclerView recyclerView_;
    private CalendarEventsAdapter adapter_;
    private LinearLayoutManager llm_ = null;
    private MenuItem itemRefresh;
    private MenuItem itemTune;

    public Main() {
        // Sets a default date1 at 1000 days relative to date2; data_.read in onCreate may
        // overwrite it with stored values.
        data_.setDate1AsDaysPlusDate2(1000);
        llm_ = new LinearLayoutManager(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Static colour shared by all local items, set before the adapter that shows them is
        // built.
        CalendarItemLocal.LocalItemColor = ContextCompat.getColor(this, R.color.colorAccent);
        setContentView(R.layout.activity_main);

        buttonToday = (Button) findViewById(R.id.buttonToday);

        // db_ must exist before getLocalData below, which queries it.
        db_ = new DB(getApplicationContext());
        recyclerView_ = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView_.setLayoutManager(llm_);
        Vector<CalendarItemLocal> data = getLocalData();
        adapter_ = new CalendarEventsAdapter(data, new DaysCalendar());
        recyclerView_.setAdapter(adapter_);

        buttonDate2 = (Button) findViewById(R.id.buttonDate2);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setLogo(R.drawable.app_icon_with_space);
        actionBar.setDisplayUseLogoEnabled(true);

        // While date2 follows today, this brings it up to date and re-posts itself one second
        // after the next local midnight; once date2 is fixed to another day it stops re-posting,
        // which ends the loop. Example: at 23:59:30 the gap to midnight is 30000 ms, plus 1000
        // gives 31000, so it fires at 00:00:01. DAY_OF_MONTH + 1 relies on lenient
        // GregorianCalendar rolling 31 Jan over to 1 Feb.
        timerAction = new Runnable() {
            @Override
            public void run() {
                if (data_.isDate2Today()) {
                    checkToday();
                    GregorianCalendar now = new GregorianCalendar();
                    GregorianCalendar tomorrow = new GregorianCalendar(now.get(GregorianCalendar.YEAR), now.get(GregorianCalendar.MONTH), now.get(GregorianCalendar.DAY_OF_MONTH) + 1);
                    long duration = tomorrow.getTimeInMillis() - now.getTimeInMillis();
                    // A gap under one second is raised to a full second so the post is never near
                    // zero and cannot loop rapidly around midnight.
                    if (duration < 1000) {
                        duration = 1000;
                    } else {
                        duration += 1000;
                    }
                    recyclerView_.postDelayed(this, duration);
                }
            }
        };

        // If reading fails, the error is logged and the dates set in the constructor stay in use.
        try {
            SQLiteDatabase rdb = db_.getReadableDatabase();
            data_.read(rdb);
        } catch (Exception e) {
            Log.e("", "Could not read stored data: " + e.toString());
        }

        // Runs after the read so the labels show the stored dates.
        updateLabels();

        FloatingActionButton myFab = (FloatingActionButton) findViewById(R.id.floatingActionButton);
        myFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both dates go to the editor as epoch millis; its result comes back to
                // onActivityResult under REQUEST_CODE_MAIN.
                Intent intent = new Intent(Main.this, EditEventActivity.class);
                intent.putExtra(EditEventActivity.EXTRA_DATE1, data_.getDate1().getTimeInMillis());
                intent.putExtra(EditEventActivity.EXTRA_DATE2, data_.getDate2().getTimeInMillis());
                startActivityForResult(intent, EditEventActivity.REQUEST_CODE_MAIN);
            }
        });

        // Posting defers the permission check and calendar read until after onCreate has returned.
        recyclerView_.post(new Runnable() {
            @Override
            public void run() {
                readCalendars();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Running the action right away catches a day change that happened while paused, and
        // starts the midnight loop again.
        timerAction.run();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removes the pending midnight run so it does not fire while the activity is paused.
        recyclerView_.removeCallbacks(timerAction);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        db_.close();
    }

    private void updateLabels() {
        // Only date2 has a label here; the today button is disabled when date2 already follows
        // today.
        buttonDate2.setText(data_.getDate2().toString(getApplicationContext().getResources()));
        buttonToday.setEnabled(!data_.isDate2Today());
    }

    public void setDate1(View view) {
        selectDate(data_.getDate1(), 1);
    }

    public void setDate2(View view) {
        selectDate(data_.getDate2(), 2);
    }

    public void todayClick(View view) {
        // Order: change the date, save it, give the adapter the new date2, then update the labels.
        data_.setDate2AsToday();
        data_.save(db_.getWritableDatabase());
        adapter_.setDate2(data_.getDate2());
        updateLabels();
    }

    /**
     * index 1 edits date1; any other value edits date2. Only a date2 change is passed to the
     * adapter, which tracks date2 alone.
     */
    void selectDate(DaysCalendar d, final int index) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final DatePickerEx picker = (DatePickerEx) getLayoutInflater().inflate(R.layout.datepickerex, null);
        picker.setDate(d);

        builder.setView(picker);

        builder.setNegativeButton(getApplicationContext().getString(android.R.string.cancel), null);
        builder.setPositiveButton(getApplicationContext().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                DaysCalendar dr = new DaysCalendar(picker.getDate(), true);
                if (index == 1) {
                    data_.setDate1(dr);
                } else {
                    data_.setDate2(dr);
                    adapter_.setDate2(data_.getDate2());
                }
                data_.save(db_.getWritableDatabase());
                updateLabels();
            }
        });
        builder.show();
    }

    // while date2 follows today, re-runs shortly after midnight to move it to the new day
    Runnable timerAction;

    /**
     * Does nothing unless date2 follows today; when a fresh DaysCalendar's millis differ from
     * date2, date2 is reset to today and relabelled. The adapter gets date2 in both cases.
     */
    private void checkToday() {
        if (data_.isDate2Today()) {
            DaysCalendar now = new DaysCalendar();
            if (now.getTimeInMillis() != data_.getDate2().getTimeInMillis()) {
                data_.setDate2AsToday();
                updateLabels();
            }
            adapter_.setDate2(data_.getDate2());
        }
    }

    /**
     * Loads local events sorted by date ascending; cursor indexes 0, 1 and 2 match the projection
     * order id, date, name. Any exception is printed and the rows read so far are returned, which
     * may be an empty vector.
     */
    private Vector<CalendarItemLocal> getLocalData() {
        Vector<CalendarItemLocal> data = new Vector<CalendarItemLocal>();
        try {
            SQLiteDatabase db = db_.getReadableDatabase();
            Cursor c = db.query(
                    false,
                    "calendar",
                    new String[]{"id", "date", "name"},
                    null,
                    null,
                    null,
                    null,
                    "date asc",
                    null
            );
            data.ensureCapacity(c.getCount());
            while (c.moveToNext()) {
                data.add(new CalendarItemLocal(c.getString(2), new DaysCalendar(c.getLong(1)), c.getLong(0)));
            }
            c.close();
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
        return data;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // An empty result (a cancelled request) or a refusal hides both calendar menu items,
        // because refresh and the tune screen depend on calendar access.
        if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            itemRefresh.setVisible(false);
            itemTune.setVisible(false);
            return; // disallow any action to be performed because permission was not granted
        }
        switch (requestCode) {
            // Only the calendar request code triggers a read once permission is granted.
            case PERMISSIONS_REQUEST_READ_CALENDAR:
                itemRefresh.setVisible(true);
                itemTune.setVisible(true);
                readCalendars();
                break;
        }
    }

    private void requestPermissions() {
        ActivityCompat.requestPermissions(
                this,
                new String[]{Manifest.permission.READ_CALENDAR},
                PERMISSIONS_REQUEST_READ_CALENDAR
        );
    }

    /**
     * Three paths: a rationale dialog whose OK asks again, a direct permission request, or a
     * refresh when permission is already held; the request result comes back to
     * onRequestPermissionsResult.
     */
    private void readCalendars() {
        // Check permissions first
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CALENDAR)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getApplicationContext().getString(R.string.title_permission_request));
                builder.setMessage(getApplicationContext().getString(R.string.calendar_read_write_permission));

                builder.setNegativeButton(getApplicationContext().getString(android.R.string.cancel), null);
                builder.setPositiveButton(getApplicationContext().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        requestPermissions(); // after the user sees the explanation, try again to request the permission.
                    }
                });
                builder.show();
            } else {
                // No explanation needed, we can request the permission.
                requestPermissions();
            }
        } else {
            // Permission has already been granted
            refresh();
        }
    }

    private void refresh() {
        // The spinner replaces the refresh icon until onCalendarDataAvailable clears it.
        // itemRefresh is set in onCreateOptionsMenu, so this relies on the menu already existing.
        itemRefresh.setActionView(R.layout.actionbar_indeterminate_progress);
        (new CalendarReader(this)).execute(getApplicationContext());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The tune result is handled whatever resultCode is. TuneActivity changes static
        // DaysCalendar settings, so both dates are rebuilt as new DaysCalendar objects, keeping
        // the today flag, then saved, relabelled and refreshed.
        if (requestCode == TuneActivity.REQUEST_CODE_TUNE) {
            data_ = new DaysBetween(new DaysCalendar(data_.getDate1(), true), new DaysCalendar(data_.getDate2
                    (), true), data_.isDate2Today());
            checkToday(); // date2 could be today date so check it
            data_.save(db_.getWritableDatabase());
            updateLabels();
            refresh();
            return;
        } else if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case EditEventActivity.REQUEST_CODE_MAIN:
                // Clears any earlier highlight. date1 is taken from the editor only when it
                // returns a non-zero id, and the id is marked as inserted only for a new event.
                adapter_.setInsertedId(0);
                if (data != null) {
                    long d1 = data.getLongExtra(EditEventActivity.EXTRA_DATE1, 0);
                    long id = data.getLongExtra(EditEventActivity.EXTRA_ID, 0);
                    boolean newEvent = data.getBooleanExtra(EditEventActivity.EXTRA_NEW, false);
                    if (id != 0) {
                        data_.setDate1(new DaysCalendar(d1));
                        data_.save(db_.getWritableDatabase());
                        if (newEvent) {
                            adapter_.setInsertedId(id);
                        }
                    }
                }
                // Local rows are reloaded even when the editor returned no data.
                adapter_.setLocal(getLocalData());
                // An index of 0 is treated as no inserted item, so no scroll happens.
                if (adapter_.getInsertedIndex() != 0) {
                    llm_.scrollToPosition(adapter_.getInsertedIndex());
                }
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_calendars, menu);
        // Kept as fields so the permission and refresh code can hide these items or show progress
        // on them.
        itemRefresh = menu.findItem(R.id.action_refresh);
        itemTune = menu.findItem(R.id.action_tune);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_tune:
                Intent intent = new Intent(this, TuneActivity.class);
                startActivityForResult(intent, TuneActivity.REQUEST_CODE_TUNE);
                return true;
            case R.id.action_refresh:
                refresh();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onCalendarDataAvailable(Vector<CalendarItemRemote> data) {
        // Called by CalendarReader when remote events are ready; clears the progress view set in
        // refresh.
        adapter_.setRemote(data);
        itemRefresh.setActionView(null);
    }
}
