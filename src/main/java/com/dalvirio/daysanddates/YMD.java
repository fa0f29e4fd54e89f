package com.dalvirio.daysanddates;

/**
 * A span of years, months and days, applied in that order.
 */
public class YMD {
    private final int year_;
    private final int month_;
    private final int day_;

    /**
     * Parts may be negative; getYMD returns them unsigned, and callers sign them for the
     * direction.
     */
    public YMD(int year, int month, int day) {
        year_ = year;
        month_ = month;
        day_ = day;
    }

    public int getYear() {
        return year_;
    }

    public int getMonth() {
        return month_;
    }

    public int getDay() {
        return day_;
    }
}
