/*
 * Robolectric test that starts MainActivity under FlightApplication and runs the main looper for
 * about three seconds. It prints every visible, non-empty text on the screen and checks that the
 * monitor shows the first-time registration instructions. collectTexts and sleep are static so
 * other tests can use them, and OfflineMapsMainScreenTest uses sleep.
 */
package com.garleno.flyingapp;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garleno.sharedlibrary.StaticApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The program's start in its host: Robolectric launches the launcher activity under
 * FlightApplication, the periodic tasks run for a few seconds, and the screen's texts are printed.
 * README's start command runs this class alone.
 */
@RunWith(RobolectricTestRunner.class)
public class ProgramStartTest {

    @Test
    public void programStartsAndShowsMonitorStatus() {
        FlightApplication app = (FlightApplication) StaticApp.getInstance();
        // The application creates the tester, monitor and waypoint manager before any activity
        // starts.
        assertNotNull(app.internetConnectionTester);
        assertNotNull(app.periodicDroneMonitor);
        assertNotNull(app.waypointsManager);

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Each of 30 passes steps 100 ms of looper time and sleeps 100 ms, so tasks timed by the
        // looper and by the wall clock both progress.
        for (int i = 0; i < 30; i++) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            sleep(100);
        }

        List<String> texts = new ArrayList<>();
        collectTexts(activity.getWindow().getDecorView(), texts);
        System.out.println("=== Screen: " + activity.getClass().getSimpleName() + " ===");
        for (String text : texts) {
            System.out.println(text);
        }

        String status = ((TextView) activity.findViewById(R.id.status)).getText().toString();
        assertEquals(app.getString(R.string.first_time_registration_instructions), app.periodicDroneMonitor.status);
        // The status view can show more than the monitor's status, so containment is checked.
        assertTrue(status.contains(app.periodicDroneMonitor.status));
    }

    static void collectTexts(View view, List<String> texts) {
        // Skips hidden subtrees whole, leaves out empty texts and visits children in order.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) texts.add(text.toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collectTexts(group.getChildAt(i), texts);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
