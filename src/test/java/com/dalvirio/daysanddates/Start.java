package com.dalvirio.daysanddates;

import android.Manifest;
import android.os.Looper;
import android.provider.CalendarContract;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part: starts the app as Android would, with the device calendar stand-in and
 * READ_CALENDAR granted, and prints what the main screen shows. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        Robolectric.setupContentProvider(CalendarProviderStub.class, CalendarContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Date 2: " + main.buttonDate2.getText() + ", Today enabled: " + main.buttonToday.isEnabled());
        RecyclerView list = (RecyclerView) main.findViewById(R.id.recyclerView);
        System.out.println(list.getAdapter().getItemCount() + " events");
        for (int i = 0; i < list.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) list.getChildAt(i);
            StringBuilder text = new StringBuilder();
            for (int j = 1; j < row.getChildCount(); j++) {
                text.append(((TextView) row.getChildAt(j)).getText()).append("  ");
            }
            System.out.println(text);
        }
    }
}
