/*
 * Robolectric tests of DaysBetween: day counts across clock changes and the calendar shift, years,
 * months and days that map back to date1, and saving and reading the pair. Some tests change the
 * default zone and the app-wide Julian flag. tearDown restores both so that later tests start from
 * the defaults.
 */
package com.dalvirio.daysanddates;

import android.database.sqlite.SQLiteDatabase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.GregorianCalendar;
import java.util.TimeZone;

import static com.dalvirio.daysanddates.MainTest.daysFromToday;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DaysBetweenTest {
    /**
     * Captured when the test instance is built, before any test changes the default zone.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
        // The flag is static, so without this reset a later test would inherit purely Gregorian
        // dates.
        DaysCalendar.setHasJulianDates(true);
    }

    static DaysCalendar date(int year, int month, int day) {
        // Months are zero-based here, so 2 is March. The result is local midnight of that day
        // under the current Julian setting.
        return new DaysCalendar(new GregorianCalendar(year, month, day), true);
    }

    static int days(DaysCalendar date1, DaysCalendar date2) {
        return new DaysBetween(date1, date2, false).getDays();
    }

    @Test
    public void daysAcrossDstAndTheReform() {
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        // These two local midnights span the spring clock change in this zone, 47 hours apart, and
        // still count as 2 days.
        assertEquals(2, days(date(2026, 2, 28), date(2026, 2, 30)));
        // Across the autumn change they are 49 hours apart, which also rounds to 2.
        assertEquals(2, days(date(2026, 9, 26), date(2026, 9, 24)));
        // With Julian dates on and the default shift, these two dates are consecutive days.
        assertEquals(1, days(date(1582, 9, 4), date(1582, 9, 15)));
        DaysCalendar.setHasJulianDates(false);
        // Purely Gregorian, the same two dates are 11 days apart.
        assertEquals(11, days(date(1582, 9, 4), date(1582, 9, 15)));
    }

    /** getYMD, signed by the direction, gives date1 back through setDate1AsYMDPlusDate2. */
    static YMD roundTrip(DaysCalendar date1, DaysCalendar date2) {
        DaysBetween between = new DaysBetween(date1, date2, false);
        YMD ymd = between.getYMD();
        int sign = between.isDate2Less() ? 1 : -1;
        // getYMD returns unsigned parts, so the sign is applied to each part here, as the reverse
        // operation needs.
        between.setDate1AsYMDPlusDate2(new YMD(sign * ymd.getYear(), sign * ymd.getMonth(), sign * ymd.getDay()));
        assertEquals(date1, between.getDate1());
        return ymd;
    }

    @Test
    public void yearsMonthsDaysRoundTripAcrossMonthEnds() {
        // As traced at getYMD: 2 years reach 31 January 2026, one month is clamped to 28 February,
        // then 30 days remain.
        YMD later = roundTrip(date(2026, 2, 30), date(2024, 0, 31));
        assertEquals("2 1 30", later.getYear() + " " + later.getMonth() + " " + later.getDay());
        // Going back: 2 years give 31 March 2024, and one month back is clamped to 29 February,
        // since 2024 is a leap year. Two months would reach 31 January, which is past. One day
        // then remains.
        YMD earlier = roundTrip(date(2024, 1, 28), date(2026, 2, 31));
        assertEquals("2 1 1", earlier.getYear() + " " + earlier.getMonth() + " " + earlier.getDay());
    }

    @Test
    public void pairIsSavedAndReadWithAndWithoutToday() {
        SQLiteDatabase db = new DB(RuntimeEnvironment.getApplication()).getWritableDatabase();
        DaysBetween read = new DaysBetween(date(2000, 0, 1), date(2000, 0, 2), false);
        // Reading before anything is saved leaves the constructed pair as it was.
        read.read(db);
        assertEquals(date(2000, 0, 2), read.getDate2());

        // The stored date2 of 7 days ago is ignored on reading, because the today flag is set.
        new DaysBetween(date(2020, 4, 5), daysFromToday(-7), true).save(db);
        read.read(db);
        assertEquals(date(2020, 4, 5), read.getDate1());
        assertEquals(new DaysCalendar(), read.getDate2());
        assertTrue(read.isDate2Today());

        new DaysBetween(date(2020, 4, 5), date(2021, 6, 7), false).save(db);
        read.read(db);
        assertEquals(date(2021, 6, 7), read.getDate2());
        assertFalse(read.isDate2Today());
    }
}
