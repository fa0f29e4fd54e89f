package com.dalvirio.daysanddates;

import android.provider.CalendarContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The host's part: starts the app as Android would, with the device calendar stand-in and
 * READ_CALENDAR granted, and prints what the main screen shows, a line a row. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        Robolectric.setupContentProvider(CalendarProviderStub.class, CalendarContract.AUTHORITY);
        // AsyncTask background work then runs inline on this thread, not on an executor's thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Main main = MainTest.start(true);
        System.out.println("Date 2: " + main.buttonDate2.getText() + ", Today enabled: " + main.buttonToday.isEnabled());
        for (String row : MainTest.rows(main)) {
            System.out.println(row);
        }
    }
}
