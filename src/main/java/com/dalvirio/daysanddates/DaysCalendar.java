package com.dalvirio.daysanddates;

import android.content.res.Resources;

import java.util.Date;
import java.util.GregorianCalendar;

/**
 * A calendar date at local midnight that follows the app-wide rules: Julian dates before the shift
 * date while Julian dates are on, a purely Gregorian calendar while they are off.
 */
public class DaysCalendar extends GregorianCalendar {
    private static boolean julianDates_ = true;
    /**
     * A plain GregorianCalendar's default change, 15 October 1582.
     */
    private static Date shiftDate_ = new GregorianCalendar().getGregorianChange();

    /**
     * Today at local midnight, so that two made on the same day are equal to the millisecond.
     */
    public DaysCalendar() {
        // A change at Long.MIN_VALUE makes every date Gregorian, back to any year.
        setGregorianChange(julianDates_ ? shiftDate_ : new Date(Long.MIN_VALUE));
        set(HOUR_OF_DAY, 0);
        set(MINUTE, 0);
        set(SECOND, 0);
        set(MILLISECOND, 0);
        // Fixes the instant now, in the zone in effect here, so a later setTimeZone does not
        // reread midnight in another zone.
        getTimeInMillis();
    }

    public DaysCalendar(long millis) {
        // this() installs the app's calendar rule before the millis are read into fields.
        this();
        setTimeInMillis(millis);
    }

    /**
     * With dateOnly, the calendar date of c as c itself reads it, at local midnight; else c's
     * instant.
     */
    public DaysCalendar(GregorianCalendar c, boolean dateOnly) {
        // clear() keeps the zone and the calendar rule, so c's date is rebuilt under this object's
        // rules at local midnight.
        this(c.getTimeInMillis());
        if (dateOnly) {
            clear();
            set(ERA, c.get(ERA));
            set(c.get(YEAR), c.get(MONTH), c.get(DAY_OF_MONTH));
            getTimeInMillis();
        }
    }

    public String toString(Resources res) {
        // MONTH is 0-based and indexes the months array directly.
        String text = get(DAY_OF_MONTH) + " " + res.getStringArray(R.array.months)[get(MONTH)] + " " + get(YEAR);
        return get(ERA) == BC ? text + " " + res.getString(R.string.bc) : text;
    }

    public static boolean hasJulianDates() {
        return julianDates_;
    }

    /**
     * The constructors read this when they run, so it affects only DaysCalendars made afterwards.
     */
    public static void setHasJulianDates(boolean julianDates) {
        julianDates_ = julianDates;
    }

    public static Date getShiftDate() {
        return shiftDate_;
    }

    /**
     * Like the Julian switch, it affects only DaysCalendars made afterwards.
     */
    public static void setShiftDate(Date shiftDate) {
        shiftDate_ = shiftDate;
    }
}
