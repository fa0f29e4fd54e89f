/*
 * Holds date1 and date2, plus a flag saying whether date2 follows today. It derives an unsigned
 * day count and a years, months and days breakdown from them. It can move date1 to date2 plus a
 * signed span. read and save keep the pair in the single-row "dates" table. Both dates must be
 * non-null before any count, breakdown or save.
 */
package com.dalvirio.daysanddates;

import android.content.ContentValues;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * A pair of dates and the days between them; date2 may follow today.
 */
public class DaysBetween {
    /**
     * The milliseconds in a day, 86,400,000.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    private DaysCalendar date1_;
    private DaysCalendar date2_;
    private boolean date2Today_;

    public DaysBetween(DaysCalendar date1, DaysCalendar date2, boolean date2Today) {
        date1_ = date1;
        date2_ = date2;
        date2Today_ = date2Today;
    }

    public DaysCalendar getDate1() {
        return date1_;
    }

    public DaysCalendar getDate2() {
        return date2_;
    }

    public void setDate1(DaysCalendar date1) {
        date1_ = date1;
    }

    public void setDate2(DaysCalendar date2) {
        date2_ = date2;
        // An explicit date2 stops it from following today.
        date2Today_ = false;
    }

    public void setDate2AsToday() {
        // A new DaysCalendar is today at local midnight.
        date2_ = new DaysCalendar();
        date2Today_ = true;
    }

    public boolean isDate2Today() {
        return date2Today_;
    }

    public boolean isDate2Less() {
        return date2_.getTimeInMillis() < date1_.getTimeInMillis();
    }

    /**
     * Counted from the instants and rounded, so a DST hour does not cut a day.
     */
    public int getDays() {
        // For example, two local midnights that span a spring clock change two days apart are 47
        // hours apart. 47/24 is 1.958, which rounds to 2.
        return (int) Math.abs(Math.round((date1_.getTimeInMillis() - date2_.getTimeInMillis()) / (double) DAY));
    }

    public void setDate1AsDaysPlusDate2(int days) {
        // The days alone, signed: a negative count puts date1 before date2.
        setDate1AsYMDPlusDate2(new YMD(0, 0, days));
    }

    public void setDate1AsYMDPlusDate2(YMD ymd) {
        // Years and months are added before the days. The result of a span therefore depends on
        // month lengths: 31 January plus one month is clamped to the end of February, and the days
        // are counted on from there.
        DaysCalendar d = plus(ymd.getYear(), ymd.getMonth());
        d.add(DaysCalendar.DAY_OF_MONTH, ymd.getDay());
        date1_ = d;
    }

    /**
     * The whole years, then the whole months, then the days from date2 towards date1, so that
     * setDate1AsYMDPlusDate2 with them, signed by isDate2Less, gives date1 back.
     */
    public YMD getYMD() {
        // The sign points from date2 towards date1. For example, with date1 on 30 March 2026 and
        // date2 on 31 January 2024, the sign is +1 and the loop stops at 2 years, since 31 January
        // 2027 is past. 31 January 2026 plus one month is 28 February, which is not past, but 31
        // March is, so months stop at 1. From 28 February to 30 March is 30 days.
        int sign = isDate2Less() ? 1 : -1;
        int years = 0;
        // isPast is strict, so a step landing exactly on date1 still counts as a whole year.
        while (!isPast(plus(sign * (years + 1), 0))) {
            years++;
        }
        int months = 0;
        // plus adds the years and months to date2 in one go rather than step by step, so month-end
        // clamping happens only once for each candidate.
        while (!isPast(plus(sign * years, sign * (months + 1)))) {
            months++;
        }
        // The days left over are counted from the years-and-months point, unsigned and rounded
        // like getDays.
        int days = new DaysBetween(date1_, plus(sign * years, sign * months), false).getDays();
        return new YMD(years, months, days);
    }

    private DaysCalendar plus(int years, int months) {
        DaysCalendar d = (DaysCalendar) date2_.clone();
        d.add(DaysCalendar.YEAR, years);
        d.add(DaysCalendar.MONTH, months);
        return d;
    }

    private boolean isPast(DaysCalendar d) {
        // "Past" means beyond date1 in the direction of travel: after it when going forward,
        // before it when going back.
        return isDate2Less() ? d.after(date1_) : d.before(date1_);
    }

    public String getShortDescription(Resources res) {
        int days = getDays();
        // The count both chooses the plural form and fills its placeholder.
        return res.getQuantityString(R.plurals.days, days, days);
    }

    public String getDescription(Resources res) {
        YMD ymd = getYMD();
        return res.getQuantityString(R.plurals.years, ymd.getYear(), ymd.getYear()) + " "
                + res.getQuantityString(R.plurals.months, ymd.getMonth(), ymd.getMonth()) + " "
                + res.getQuantityString(R.plurals.days, ymd.getDay(), ymd.getDay());
    }

    /**
     * Reads the stored pair, if any; a stored today flag makes date2 today.
     */
    public void read(SQLiteDatabase db) {
        // Only the first row is read, and save keeps at most one. On an empty table both dates
        // stay as they were.
        Cursor c = db.query("dates", new String[]{"date1", "date2", "today"}, null, null, null, null, null);
        if (c.moveToFirst()) {
            date1_ = new DaysCalendar(c.getLong(0));
            // A set today flag wins over the stored date2 milliseconds, so date2 becomes the day
            // it is read.
            if (c.getInt(2) != 0) {
                setDate2AsToday();
            } else {
                setDate2(new DaysCalendar(c.getLong(1)));
            }
        }
        c.close();
    }

    public void save(SQLiteDatabase db) {
        ContentValues cv = new ContentValues();
        cv.put("date1", date1_.getTimeInMillis());
        cv.put("date2", date2_.getTimeInMillis());
        // The boolean is stored as the integer 1 or 0, which read tests with getInt != 0.
        cv.put("today", date2Today_);
        // Deleting before inserting keeps the table at a single row.
        db.delete("dates", null, null);
        db.insert("dates", null, cv);
    }
}
