/*
 * Edits one calendar event's name and first date while showing its distance to a second date, with
 * a shared DaysBetween model holding both dates. onCreate reads the id, both dates and the name
 * from the launching intent; an id of 0 marks an event not yet stored. Each date dialog, button or
 * radio change writes into data and then redraws the labels from it. OK inserts or updates a
 * "calendar" row holding only date1 and the name, and returns the id in the result intent. The
 * options menu can delete the row, and the DB helper opened in onCreate is closed in onDestroy.
 */
package com.dalvirio.daysanddates;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.GregorianCalendar;

public class EditEventActivity extends AppCompatActivity {
    
    /**
     * Intent extra keys, used both for the arguments read in onCreate and for the result built in
     * buttonOKClick.
     */
    public final static String EXTRA_ID = "com.dalvirio.daysanddates.id";
    public final static String EXTRA_DATE1 = "com.dalvirio.daysanddates.date1";
    public final static String EXTRA_DATE2 = "com.dalvirio.daysanddates.date2";
    public final static String EXTRA_NEW = "com.dalvirio.daysanddates.new";
    public final static String EXTRA_NAME = "com.dalvirio.daysanddates.name";
    
    public final static int REQUEST_CODE_MAIN = 1;

    /**
     * Database helper owned by this activity; it is closed in onDestroy.
     */
    private DB db_;
    /**
     * Model shared by every handler; handlers change it and then redraw the screen from it.
     */
    DaysBetween data;
    /**
     * 0 means the event has no row yet; insertEvent replaces it with the new row id.
     */
    long eventId;
    Button buttonDate1;
    Button buttonDays;
    Button buttonYMD;
    Button buttonOK;
    Button buttonToday;
    EditText editName;
    TextView textDate2;
    RadioButton operationMinus;
    RadioButton operationPlus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        db_ = new DB(getApplicationContext());

        setContentView(R.layout.activity_edit_event);

        buttonDate1 = (Button)findViewById(R.id.buttonEditDate1);
        buttonDays = (Button)findViewById(R.id.buttonEditDays);
        buttonYMD = (Button)findViewById(R.id.buttonEditYMD);
        editName = (EditText)findViewById(R.id.editEventName);
        textDate2 = (TextView)findViewById(R.id.buttonDate2);
        operationMinus = (RadioButton)findViewById(R.id.operation_minus);
        operationPlus = (RadioButton)findViewById(R.id.operation_plus);
        buttonToday = (Button)findViewById(R.id.buttonToday);

        Intent intent = getIntent();
        
        // A missing id reads as 0, so the screen opens in new-event mode.
        eventId = intent.getLongExtra(EXTRA_ID, 0);
        long today = new DaysCalendar().getTimeInMillis();
        long date2 = intent.getLongExtra(EXTRA_DATE2, today);
        // True only when date2 equals today's value exactly, for example when EXTRA_DATE2 is
        // absent and the default is used.
        boolean dateToday = (date2 == today);
        
        data = new DaysBetween(new DaysCalendar(intent.getLongExtra(EXTRA_DATE1, today)), new DaysCalendar(date2), dateToday);
        
        // Both radio buttons share this listener, which forwards to onRadioButtonClicked.
        View.OnClickListener radioClick = new View.OnClickListener() {
            public void onClick(View v) {
                onRadioButtonClicked(v);
            }
        };
        
        operationMinus.setOnClickListener(radioClick);
        operationPlus.setOnClickListener(radioClick);
        
        String text = intent.getStringExtra(EXTRA_NAME);

        editName.setText(text);

        // Must run after data is built; setChecked here does not fire the click listener, so the
        // dates are not changed.
        updateLabels();
        
        // Stored events take their name as the title; new ones get a fixed string.
        if (eventId != 0) {
            setTitle(text);
        }
        else {
            setTitle(getResources().getString(R.string.title_event_new));
        }
        
        // buttonOK must be looked up before updateButtons, which dereferences it.
        buttonOK = (Button) findViewById(R.id.buttonOK);
        updateButtons();

        // Create a new TextWatcher for the name
        editName.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Re-checks the OK button after every edit, so clearing the name disables it at
                // once.
                updateButtons();
            }
        });

    }

    /**
     * OK is enabled only while the name is non-empty, and Today only while date2 is not already
     * today.
     */
    void updateButtons() {
        String text = editName.getText().toString();
        buttonOK.setEnabled(text != null && !text.isEmpty());
        buttonToday.setEnabled(!data.isDate2Today());
    }

    /**
     * Redraws all four texts from data and checks plus when isDate2Less() is true, otherwise
     * minus; the days and YMD dialogs read that radio state as their sign.
     */
    void updateLabels()
    {
        textDate2.setText(data.getDate2().toString(getApplicationContext().getResources()));
        buttonDays.setText(data.getShortDescription(getResources()));
        buttonYMD.setText(data.getDescription(getResources()));
        buttonDate1.setText(data.getDate1().toString(getApplicationContext().getResources()));
        if (data.isDate2Less())
            operationPlus.setChecked(true);
        else
            operationMinus.setChecked(true);

    }
    
    /**
     * onInit runs only after show(), because the views inflated from the layout id are created
     * when the dialog is shown. OK calls onResult and then redraws; Cancel changes nothing.
     */
    public void showCustomViewDialog(int layout, final ICustomViewDialogCallback callback)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setView(layout);
        
        builder.setNegativeButton(getApplicationContext().getString(android.R.string.cancel), null);

        builder.setPositiveButton(getApplicationContext().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                callback.onResult((AlertDialog)dialog);
                updateLabels();
                updateButtons();
            }
        });
        
        AlertDialog alert = builder.create();
        alert.show();
        
        callback.onInit(alert);
    }
    
    /**
     * An empty field reads as 0; text that Integer.parseInt rejects, such as a lone minus sign,
     * throws NumberFormatException.
     */
    int getIntDialogValue(AlertDialog view, int id)
    {
        EditText edit = (EditText) view.findViewById(id);
        int res = 0;
        String text = edit.getText().toString();
        if (text != null && !text.isEmpty())
            res = Integer.parseInt(text);
        
        return res;
    }
    
    /**
     * Writes the value as decimal text, so negative values keep their minus sign.
     */
    void setIntDialogValue(AlertDialog view, int id, int value)
    {
        EditText edit = (EditText) view.findViewById(id);
        edit.setText(String.valueOf(value));
    }
    
    /**
     * The dialog is prefilled from data.getYMD(). On OK each part is multiplied by the radio sign:
     * 1 year, 2 months, 3 days with minus checked becomes YMD(-1, -2, -3) before it is applied to
     * date2.
     */
    public void changeYMDClick(View view) {

        showCustomViewDialog(R.layout.ymd_dialog_layout, new ICustomViewDialogCallback() {
            @Override
            public void onInit(AlertDialog view) {
                YMD ymd = data.getYMD();

                setIntDialogValue(view, R.id.editDay, ymd.getDay());
                setIntDialogValue(view, R.id.editMonth, ymd.getMonth());
                setIntDialogValue(view, R.id.editYear, ymd.getYear());
            }

            @Override
            public void onResult(AlertDialog view) {
                int d = getIntDialogValue(view, R.id.editDay);
                int m = getIntDialogValue(view, R.id.editMonth);
                int y = getIntDialogValue(view, R.id.editYear);

                int sign = operationPlus.isChecked() ? 1 : -1;

                data.setDate1AsYMDPlusDate2(new YMD(y * sign, m * sign, d * sign));
            }
        });
    }

    /**
     * Same flow for a plain day count: entering 10 with minus checked passes -10 to
     * setDate1AsDaysPlusDate2.
     */
    public void changeDaysClick(View view) {

        showCustomViewDialog(R.layout.days_dialog_layout, new ICustomViewDialogCallback() {
            @Override
            public void onInit(AlertDialog view) {
                setIntDialogValue(view, R.id.editDays, data.getDays());
            }

            @Override
            public void onResult(AlertDialog view) {
                int days = getIntDialogValue(view, R.id.editDays);

                data.setDate1AsDaysPlusDate2(days * (operationPlus.isChecked() ? 1: -1));
            }
        });
    }
    
    /**
     * The picker is inflated from its own layout and preset to the given date. On OK its value is
     * wrapped in a new DaysCalendar, handed to the listener, and the screen is redrawn.
     */
    void showDateDialog(GregorianCalendar date, final IUpdateDateCallback listener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setNegativeButton(getApplicationContext().getString(android.R.string.cancel), null);
        final DatePickerEx picker = (DatePickerEx) getLayoutInflater().inflate(R.layout.datepickerex, null);
        picker.setDate(date);
        builder.setView(picker); 

        builder.setPositiveButton(getApplicationContext().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                listener.onUpdate(new DaysCalendar(picker.getDate(), true));

                updateLabels();
                updateButtons();
            }
        });

        builder.show();
    }
    
    /**
     * Edits date1, the value that is saved with the event.
     */
    public void changeDateClick(View view) {
        showDateDialog(data.getDate1(), new IUpdateDateCallback() {
            @Override
            public void onUpdate(DaysCalendar date) {
                data.setDate1(date);
            }
        });
    }

    /**
     * Edits date2, which is only the comparison date and is never stored.
     */
    public void changeDate2Click(View view) {
        showDateDialog(data.getDate2(), new IUpdateDateCallback() {
            @Override
            public void onUpdate(DaysCalendar date) {
                data.setDate2(date);
            }
        });
    }
    
    /**
     * New when eventId is 0. After insertEvent, eventId holds the new row id, so the result always
     * carries the stored id, the date1 millis and whether a row was created.
     */
    public void buttonOKClick(View view) {
        boolean newEvent = eventId == 0;
        boolean saved;
        if (newEvent) {
            saved = insertEvent();
        }
        else {
            saved = saveEvent();
        }
        // A failed write keeps the screen open with the user's input and returns nothing.
        if (!saved) {
            return;
        }

        Intent ret = new Intent();
        ret.putExtra(EXTRA_ID, eventId);
        ret.putExtra(EXTRA_DATE1, data.getDate1().getTimeInMillis());
        ret.putExtra(EXTRA_NEW, newEvent);
        setResult(Activity.RESULT_OK, ret);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        db_.close();
    }

    public void buttonCancelClick(View view) {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }
    
    /**
     * insertOrThrow raises an exception on failure, so any error lands in the catch and returns
     * false; "id" is only the nullColumnHack column.
     */
    boolean insertEvent() {
        try {
            SQLiteDatabase db = db_.getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("date", data.getDate1().getTimeInMillis());
            cv.put("name", editName.getText().toString());
            eventId = db.insertOrThrow("calendar", "id", cv);
            return true;
        }
        catch (Exception e) {
            Log.e("", "Cannot insert a new event: " + e.toString());
            return false;
        }
        
    }

    /**
     * Targets the row by id and returns true whenever update does not throw, whatever row count it
     * reports.
     */
    boolean saveEvent() {
        try {
            SQLiteDatabase db = db_.getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("date", data.getDate1().getTimeInMillis());
            cv.put("name", editName.getText().toString());
            db.update("calendar", cv, "id=?", new String[] {String.valueOf(eventId)});
            return true;
        }
        catch (Exception e) {
            Log.e("", "Cannot update event: " + e.toString());
            return false;
        }

    }
    
    /**
     * Only a stored event gets the delete menu; a new one falls back to the default menu.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean res;
        if (eventId != 0) {// Only create a menu if an event is exist
            getMenuInflater().inflate(R.menu.menu_delete, menu);
            res = true;
        }
        else
            res = super.onCreateOptionsMenu(menu);
        
        return res;
    }

    /**
     * Asks for confirmation before deleting. On OK the row is removed and finish is queued on the
     * UI thread through editName, so it runs after this click handler returns. The result is
     * RESULT_OK with no extras. If the delete throws, the error is only logged and the screen
     * stays open.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_delete) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setMessage(getApplicationContext().getString(R.string.delete_event_confirm));

            builder.setNegativeButton(getApplicationContext().getString(android.R.string.cancel), null);

            builder.setPositiveButton(getApplicationContext().getString(android.R.string.ok), new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int id) {
                    try {
                        SQLiteDatabase db = db_.getWritableDatabase();
                        db.delete("calendar", "id=?", new String[]{String.valueOf(eventId)});
                        
                        editName.post(new Runnable() {
                                @Override
                                public void run() {
                                    setResult(Activity.RESULT_OK);
                                    finish();
                                }
                        });
                    } catch (Exception e) {
                        Log.e("", "Cannot delete event: " + e.toString());
                    }
                }
            });
            builder.show();
            return true;

        }
        
        return super.onOptionsItemSelected(item);
    }

    /**
     * Resets date2 to today, which also disables the Today button in updateButtons.
     */
    public void todayClick(View view) {
        data.setDate2AsToday();
        updateLabels();
        updateButtons();
    }

    /**
     * Exchanges the two DaysCalendar objects through tmp and redraws; the sign radio follows from
     * updateLabels.
     */
    public void swapClick(View view) {
        DaysCalendar tmp = data.getDate1();
        data.setDate1(data.getDate2());
        data.setDate2(tmp);
        updateLabels();
        updateButtons();
    }

    /**
     * Acts only when the chosen sign differs from the current one and the day count is nonzero.
     * Then date1 is moved to the other side of date2: with getDays() at 5 and minus chosen, date1
     * becomes date2 plus -5 days.
     */
    public void onRadioButtonClicked(View view) {
        // Is the button now checked?
        boolean checked = ((RadioButton) view).isChecked();

        if (checked) {
            boolean isPlus = view.getId() == R.id.operation_plus;

            boolean oldPlus = data.isDate2Less();
            int oldDays = data.getDays();
            // With 0 days there is nothing to mirror, so a click only changes the radio.
            if (oldDays != 0 && oldPlus != isPlus) {
                data.setDate1AsDaysPlusDate2((isPlus ? 1 : -1) * oldDays);
                updateLabels();
            }
        }
    }
}
