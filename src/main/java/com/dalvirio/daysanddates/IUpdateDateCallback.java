/*
 * Receives the date chosen in a date dialog when OK is pressed.
 */
package com.dalvirio.daysanddates;

public interface IUpdateDateCallback {
    public void onUpdate(DaysCalendar date);
}
