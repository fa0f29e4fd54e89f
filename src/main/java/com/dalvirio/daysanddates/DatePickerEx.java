package com.dalvirio.daysanddates;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.GregorianCalendar;

/**
 * Picks a date on three endless lists, of days, months and years. A tapped row moves the date that
 * many steps of its field.
 */
public class DatePickerEx extends LinearLayout {
    private GregorianCalendar date_ = new GregorianCalendar();
    private final ListView[] lists_ = new ListView[3];

    public DatePickerEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        int[] ids = {R.id.listDay, R.id.listMonth, R.id.listYear};
        // Same order as ids: day list, month list, year list.
        final int[] fields = {GregorianCalendar.DAY_OF_MONTH, GregorianCalendar.MONTH, GregorianCalendar.YEAR};
        for (int i = 0; i < 3; i++) {
            final int field = fields[i];
            lists_[i] = (ListView) findViewById(ids[i]);
            lists_[i].setAdapter(new EndlessScrollBaseAdapter() {
                @Override
                protected String getTextByIndex(int index) {
                    // Worked on a clone, so building row text never moves date_.
                    GregorianCalendar c = (GregorianCalendar) date_.clone();
                    // add carries into larger fields, so 31 January plus 1 day reads 1; this is
                    // why all three lists redraw after any tap.
                    c.add(field, index);
                    if (field == GregorianCalendar.DAY_OF_MONTH) {
                        return String.valueOf(c.get(field));
                    } else if (field == GregorianCalendar.MONTH) {
                        // MONTH is 0-based and indexes the array directly: 0 is the first entry.
                        return getResources().getStringArray(R.array.months)[c.get(field)];
                    }
                    // GregorianCalendar counts BC years upward from 1, so the era decides whether
                    // the bc label is added.
                    return c.get(field) + (c.get(GregorianCalendar.ERA) == GregorianCalendar.BC ? " " + getResources().getString(R.string.bc) : "");
                }
            });
            lists_[i].setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The row id is added as steps of this field; showDate then redraws and
                    // recentres every list.
                    date_.add(field, (int) id);
                    showDate();
                }
            });
        }
    }

    /**
     * Keeps a copy of date, with its rules and zone.
     */
    public void setDate(GregorianCalendar date) {
        // A clone, so changes made in the picker do not reach the caller's calendar.
        date_ = (GregorianCalendar) date.clone();
        showDate();
    }

    /**
     * Returns the live calendar, not a copy.
     */
    public GregorianCalendar getDate() {
        return date_;
    }

    private void showDate() {
        // All three lists redraw because one field's step can change the others, such as a day
        // step across a month end.
        for (ListView list : lists_) {
            ((EndlessScrollBaseAdapter) list.getAdapter()).notifyDataSetChanged();
            // Two rows above the middle one stay in sight, so the list can be tapped both ways.
            list.setSelection(EndlessScrollBaseAdapter.VIRTUAL_MIDDLE_OFFSET - 2);
        }
    }
}
