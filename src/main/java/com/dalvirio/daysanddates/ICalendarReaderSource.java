/*
 * Callback that receives a batch of remote calendar items once loaded.
 */
package com.dalvirio.daysanddates;

import java.util.Vector;

public interface ICalendarReaderSource {
    public void onCalendarDataAvailable(Vector<CalendarItemRemote> items);
}
