package com.dalvirio.daysanddates;

/**
 * One event of a device calendar, marked with its calendar's colour; it has no local id.
 */
public class CalendarItemRemote extends CalendarItemLocal {
    private final int color_;

    public CalendarItemRemote(String name, DaysCalendar date, int color) {
        // Every remote item has id 0; the adapter tells them apart by type, never by this id.
        super(name, date, 0);
        color_ = color;
    }

    @Override
    int getColor() {
        return color_;
    }
}
