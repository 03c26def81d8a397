/*
 * Robolectric tests of offline maps on the main screen. storeRegion creates a Mapbox offline
 * region, statuses steps the main looper and records the status text each time it changes, and
 * viewWithText finds a view by its text. One test checks that the status warns while no region is
 * stored and stops once one is. The other moves the store's database into the launcher app's
 * folder, then checks that MainActivity loads it and the offline map manager lists its region.
 */
package com.garleno.flyingapp;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.offline_map_management.OfflineMapManagerActivity;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.offline.OfflineManager;
import com.mapbox.mapboxsdk.offline.OfflineRegion;
import com.mapbox.mapboxsdk.offline.OfflineTilePyramidRegionDefinition;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen's part in offline maps: the no-offline-maps warning, and the transfer of the
 * database that the launcher app leaves in its external files dir.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineMapsMainScreenTest {
    /**
     * StaticApp's shared instance, whose files dirs hold the map store and the launcher folder.
     */
    StaticApp app = StaticApp.getInstance();
    /**
     * The status text ends with this while no offline map is stored.
     */
    String warning = "No offline maps stored: download maps before flying.";

    void storeRegion(String name) {
        // The callback ignores both outcomes, so the tests see the region only through the status
        // and the database file; the metadata JSON stores the name under FIELD_REGION_NAME.
        OfflineManager.getInstance(app).createOfflineRegion(new OfflineTilePyramidRegionDefinition("mapbox://styles/mapbox/satellite-v9",
                LatLngBounds.from(46.21, 6.16, 46.2, 6.14), 12, 16, 1), ("{\"FIELD_REGION_NAME\":\"" + name + "\"}").getBytes(),
                new OfflineManager.CreateOfflineRegionCallback() {
                    @Override
                    public void onCreate(OfflineRegion offlineRegion) {
                    }

                    @Override
                    public void onError(String error) {
                    }
                });
    }

    // The status texts of the next frames (one every 50 ms) once the internet test has run, each
    // new one once.
    static List<String> statuses(MainActivity main, int frames) {
        // Waits up to 500 sleeps of 10 ms, 5 s of wall time, for the internet test; if it hasn't
        // run by then, recording starts anyway.
        for (int i = 0; i < 500 && !main.app.internetConnectionTester.hasTestedConnection(); i++) {
            ProgramStartTest.sleep(10);
        }
        List<String> seen = new ArrayList<>();
        for (int i = 0; i < frames; i++) {
            // Each frame advances the looper 25 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            String status = ((TextView) main.findViewById(R.id.status)).getText().toString();
            // Consecutive repeats collapse, so A, A, B, A is recorded as A, B, A.
            if (seen.isEmpty() || !seen.get(seen.size() - 1).equals(status)) seen.add(status);
        }
        return seen;
    }

    static View viewWithText(View view, String text) {
        // Depth-first: checks the view itself, then each child in order, returning the first match
        // or null.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = viewWithText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void statusWarnsWhileNoOfflineMapIsStored() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<String> seen = statuses(main, 20);
        // After 20 frames with no region stored, the last status ends with the warning.
        assertTrue(seen.get(seen.size() - 1).endsWith(warning));

        // Six more frames give the region's creation time to take effect and the status time to
        // drop the warning.
        storeRegion("Field");
        seen = statuses(main, 6);
        assertFalse(seen.get(seen.size() - 1).contains(warning));
    }

    @Test
    public void launchersDatabaseIsLoadedShownAndItsRegionsListed() {
        // The launcher app's database, made by the same store and left in its external files dir.
        storeRegion("Launcher field");
        // Idling lets the region creation finish so the database file exists before it is moved.
        shadowOf(Looper.getMainLooper()).idle();
        File launcherFolder = new File(app.getExternalFilesDir(null), "../../com.garleno.launcherapp/files");
        launcherFolder.mkdirs();
        // Moving mbgl-offline.db leaves this app without its own store, so the region can only
        // come back through the launcher's copy.
        assertTrue(new File(app.getFilesDir(), "mbgl-offline.db").renameTo(new File(launcherFolder, "mbgl-offline.db")));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<String> seen = statuses(main, 20);
        // The loading text must appear, directly followed by the done text.
        int loading = seen.indexOf("Loading offline maps...");
        assertTrue(seen.toString(), loading >= 0);
        assertEquals("Done loading offline maps", seen.get(loading + 1));
        assertFalse(seen.get(seen.size() - 1).contains(warning));

        // Clicking the maps label starts the manager activity, which the test builds from the
        // recorded intent.
        viewWithText(main.findViewById(android.R.id.content), main.getString(R.string.label_maps)).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        OfflineMapManagerActivity manager = Robolectric.buildActivity(OfflineMapManagerActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        LinearLayout rows = (LinearLayout) manager.findViewById(com.garleno.sharedlibrary.R.id.offline_map_list);
        // Exactly one row is shown, and it holds the launcher's region.
        assertEquals(1, rows.getChildCount());
        assertEquals("Launcher field", ((TextView) rows.getChildAt(0).findViewById(com.garleno.sharedlibrary.R.id.offline_map_title)).getText().toString());
    }
}
