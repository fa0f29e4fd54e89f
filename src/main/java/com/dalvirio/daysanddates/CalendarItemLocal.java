package com.dalvirio.daysanddates;

/**
 * One of the user's own events, stored in the "calendar" table.
 */
public class CalendarItemLocal {
    /**
     * The colour mark of every local item.
     */
    public static int LocalItemColor;

    /**
     * Set once for all local items; it stays 0 until something assigns it.
     */
    final String name;
    final DaysCalendar date;
    final long id;

    public CalendarItemLocal(String name, DaysCalendar date, long id) {
        this.name = name;
        this.date = date;
        this.id = id;
    }

    /**
     * Remote items override this with their calendar's colour.
     */
    int getColor() {
        return LocalItemColor;
    }
}
