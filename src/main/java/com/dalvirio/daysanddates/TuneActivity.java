/*
 * Settings screen that changes static DaysCalendar options at once: whether Julian dates are used,
 * and the date on which the calendar switches from Julian to Gregorian. It also lists calendars
 * from DB through CalendarFilterAdapter, where a tap flips an entry's filter state. updateLabels
 * keeps the switch date and reset buttons in step with those settings after each change. Leaving
 * through home returns RESULT_OK, and Main rebuilds its dates whenever this screen returns under
 * REQUEST_CODE_TUNE.
 */
package com.dalvirio.daysanddates;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class TuneActivity extends AppCompatActivity {
    public static final int REQUEST_CODE_TUNE = 3;

    ListView calendarsView;
    private CalendarFilterAdapter adapter_;
    Button buttonGregorian;
    Button buttonGregorianDefault;
    SwitchCompat switchUseGregorian;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tune);

        setTitle(getResources().getString(R.string.settings));

        calendarsView = (ListView) findViewById(R.id.calendars_list);
        buttonGregorian = (Button) findViewById(R.id.buttonGregorian);
        buttonGregorianDefault = (Button) findViewById(R.id.buttonGregorianDefault);
        switchUseGregorian = (SwitchCompat) findViewById(R.id.switchUseGregorian);
        // The switch is set before its listener is attached, so this initial value does not call
        // setHasJulianDates.
        switchUseGregorian.setChecked(DaysCalendar.hasJulianDates());
        updateLabels();
        switchUseGregorian.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                DaysCalendar.setHasJulianDates(isChecked);
                updateLabels();
            }
        });

        adapter_ = new CalendarFilterAdapter(getApplicationContext(), R.layout.calendar_filter_layout, new DB(getApplicationContext()));
        // The calendars heading is hidden when the adapter has no entries.
        findViewById(R.id.calendars_label).setVisibility(adapter_.getCount() > 0 ? ListView.VISIBLE : ListView.GONE);
        calendarsView.setAdapter(adapter_);
        calendarsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                adapter_.flipFiltered(position);
            }
        });
    }

    /**
     * The switch date shows in a DaysCalendar; its button works only with Julian dates on, and the
     * reset button only when the switch date also differs from GregorianCalendar's default change
     * date.
     */
    void updateLabels() {
        DaysCalendar c = new DaysCalendar();
        c.setTimeInMillis(DaysCalendar.getShiftDate().getTime());
        buttonGregorian.setText(c.toString(getApplicationContext().getResources()));

        buttonGregorian.setEnabled(DaysCalendar.hasJulianDates());
        GregorianCalendar gc = new GregorianCalendar();
        buttonGregorianDefault.setEnabled(DaysCalendar.hasJulianDates() && DaysCalendar.getShiftDate().getTime() != gc.getGregorianChange().getTime());
    }

    public void setGregorianDate(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setNegativeButton(getApplicationContext().getString(android.R.string.cancel), null);

        // A UTC calendar whose change date is Long.MIN_VALUE counts every date as Gregorian, so
        // the picker shows the switch instant in plain Gregorian fields.
        GregorianCalendar gc = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        final DatePickerEx picker = (DatePickerEx) getLayoutInflater().inflate(R.layout.datepickerex, null);
        gc.setTime(DaysCalendar.getShiftDate());
        gc.setGregorianChange(new Date(Long.MIN_VALUE));
        picker.setDate(gc);
        builder.setView(picker);

        builder.setPositiveButton(getApplicationContext().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The picked date becomes the new switch instant right away; labels are refreshed
                // to match.
                DaysCalendar.setShiftDate(picker.getDate().getTime());
                updateLabels();
            }
        });

        builder.show();
    }

    public void setGregorianDateToDefault(View view) {
        GregorianCalendar gc = new GregorianCalendar();
        // Resets the switch date to the default change date of a new GregorianCalendar.
        DaysCalendar.setShiftDate(gc.getGregorianChange());
        updateLabels();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        boolean ret = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Returns RESULT_OK, though Main handles the tune request code whatever the
                // result.
                this.setResult(RESULT_OK);
                this.finish();
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }
}
