/*
 * Robolectric tests that drive EditEventActivity through its fields and dialogs. They cover
 * creating an event by a day count, an empty day field, years, months and days signed by the plus
 * or minus choice, picked dates, swapping and the today button. Dialog inputs are filled and
 * confirmed with helpers shared with MainTest. Results are checked in the activity's data, its
 * button labels, its result intent and the calendar table.
 */
package com.dalvirio.daysanddates;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static com.dalvirio.daysanddates.MainTest.clickOk;
import static com.dalvirio.daysanddates.MainTest.daysFromToday;
import static com.dalvirio.daysanddates.MainTest.label;
import static com.dalvirio.daysanddates.MainTest.tapPicker;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EditEventActivityTest {
    private EditEventActivity edit;

    /** Opened as Main's floating button opens it, with date2 today. */
    @Before
    public void setUp() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditEventActivity.class);
        intent.putExtra(EditEventActivity.EXTRA_DATE1, new DaysCalendar().getTimeInMillis());
        intent.putExtra(EditEventActivity.EXTRA_DATE2, new DaysCalendar().getTimeInMillis());
        // setup() takes the activity through create, start and resume before each test.
        edit = Robolectric.buildActivity(EditEventActivity.class, intent).setup().get();
    }

    /**
     * Writes into a field of the most recently shown dialog, which is the one the last button
     * click opened.
     */
    static void fill(int id, String text) {
        ((EditText) ShadowDialog.getLatestDialog().findViewById(id)).setText(text);
    }

    /**
     * Reads a field of the most recently shown dialog.
     */
    static String field(int id) {
        return ((EditText) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void newEventByDaysBeforeDate2IsStored() {
        // The intent has no id or name, so the activity shows the new-event title. OK stays
        // disabled until a name is typed.
        assertEquals("New event", edit.getTitle().toString());
        assertFalse(edit.buttonOK.isEnabled());
        edit.editName.setText("Exam");
        assertTrue(edit.buttonOK.isEnabled());
        edit.buttonDays.performClick();
        // With no operation chosen, 10 days lands date1 ten days before date2, which is today.
        fill(R.id.editDays, "10");
        clickOk();
        assertEquals(daysFromToday(-10), edit.data.getDate1());
        assertEquals("10 days", edit.buttonDays.getText().toString());
        edit.buttonOK.performClick();

        // The result comes from the shadow after OK, with the new flag, the date and the stored
        // row's id.
        Intent result = shadowOf(edit).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        assertTrue(result.getBooleanExtra(EditEventActivity.EXTRA_NEW, false));
        assertEquals(daysFromToday(-10).getTimeInMillis(), result.getLongExtra(EditEventActivity.EXTRA_DATE1, 0));
        // The stored row must carry the id the result reports and the date as the millisecond
        // count of that local midnight.
        Cursor c = new DB(edit).getReadableDatabase().rawQuery("select id, name, date from calendar", null);
        assertTrue(c.moveToFirst());
        assertEquals(result.getLongExtra(EditEventActivity.EXTRA_ID, 0), c.getLong(0));
        assertEquals("Exam", c.getString(1));
        assertEquals(daysFromToday(-10).getTimeInMillis(), c.getLong(2));
    }

    @Test
    public void emptyDaysFieldCountsAsZero() {
        // date1 is 4 days before date2, and the day field shows the unsigned 4.
        edit.data.setDate1AsDaysPlusDate2(-4);
        edit.buttonDays.performClick();
        assertEquals("4", field(R.id.editDays));
        // An empty field is taken as 0, so date1 falls back onto date2, which is today.
        fill(R.id.editDays, "");
        clickOk();
        assertEquals(new DaysCalendar(), edit.data.getDate1());
    }

    @Test
    public void yearsMonthsDaysSignedByRadioAndMirrored() {
        // Plus makes the span run forward from date2.
        edit.operationPlus.performClick();
        edit.buttonYMD.performClick();
        fill(R.id.editYear, "1");
        fill(R.id.editMonth, "2");
        fill(R.id.editDay, "3");
        clickOk();
        // The expected date is built in the same order of years, then months, then days from
        // today.
        DaysCalendar later = new DaysCalendar();
        later.add(DaysCalendar.YEAR, 1);
        later.add(DaysCalendar.MONTH, 2);
        later.add(DaysCalendar.DAY_OF_MONTH, 3);
        assertEquals(later, edit.data.getDate1());
        assertEquals("1 year 2 months 3 days", edit.buttonYMD.getText().toString());

        // The count is taken before the flip. Minus must mirror date1 to the same number of days
        // before date2.
        int days = edit.data.getDays();
        edit.operationMinus.performClick();
        assertEquals(daysFromToday(-days), edit.data.getDate1());
        // Reopening the dialog shows the unsigned years of the mirrored span.
        edit.buttonYMD.performClick();
        assertEquals("1", field(R.id.editYear));
    }

    @Test
    public void datesPickedSwappedAndToday() {
        edit.buttonDate1.performClick();
        // Moves the day three steps forward from today.
        tapPicker(R.id.listDay, 3);
        clickOk();
        assertEquals(label(daysFromToday(3)), edit.buttonDate1.getText().toString());
        // A date1 after date2 leaves plus checked.
        assertTrue(edit.operationPlus.isChecked());

        // Moving date2 one day ahead means it no longer follows today, so the today button turns
        // on.
        edit.findViewById(R.id.buttonDate2).performClick();
        tapPicker(R.id.listDay, 1);
        clickOk();
        assertTrue(edit.buttonToday.isEnabled());

        // After the swap date1 is before date2, so the operation turns to minus.
        edit.swapClick(null);
        assertEquals(daysFromToday(3), edit.data.getDate2());
        assertEquals(daysFromToday(1), edit.data.getDate1());
        assertTrue(edit.operationMinus.isChecked());

        // The today button puts date2 back on today and then disables itself.
        edit.buttonToday.performClick();
        assertEquals(new DaysCalendar(), edit.data.getDate2());
        assertFalse(edit.buttonToday.isEnabled());
    }
}
