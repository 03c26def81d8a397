/*
 * Drives the offline map screens under Robolectric and then checks OfflineMap's derived fields and
 * TransferOfflineMaps.needsToLoad. The helpers store and list regions through OfflineManager's
 * callbacks, then idle the main looper so those callbacks have run before the result is read.
 * openBoundsScreen, panAndZoom and tapDownload must be called in that order: open the bounds
 * screen from the manager, move its camera, then tap a download button and return to the manager.
 * setUp clears the static StaticVariables fields so each test starts with no chosen bounds, camera
 * or selected map.
 */
package com.garleno.sharedlibrary.offline_map_management;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garleno.sharedlibrary.R;
import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.preferences.Preferences;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.offline.OfflineManager;
import com.mapbox.mapboxsdk.offline.OfflineRegion;
import com.mapbox.mapboxsdk.offline.OfflineTilePyramidRegionDefinition;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Locale;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The offline map screens as a user works them from the manager screen (list, add through the
 * region-bounds screen, view, delete) over the Mapbox stand-in, then the rules beneath them.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineMapsTest {
    /**
     * The app singleton and the offline store built on it, which all the helpers use.
     */
    StaticApp app = StaticApp.getInstance();
    OfflineManager store = OfflineManager.getInstance(app);

    @Before
    public void setUp() {
        // These are static fields, so they are reset here to null before every test.
        StaticVariables.newRegionBounds = null;
        StaticVariables.newRegionCameraPosition = null;
        StaticVariables.selectedMap = null;
    }

    /**
     * Advances Robolectric's main looper clock by the given time and runs the tasks due within it.
     * idle(0) runs only the tasks already due.
     */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    OfflineRegion storeRegion(String metadata, LatLngBounds bounds, double minZoom, double maxZoom) {
        // A one-element array, because the anonymous callback can assign into an array element but
        // not into a local variable.
        final OfflineRegion[] created = new OfflineRegion[1];
        // The region is defined with the satellite style, the given bounds and zooms, and a pixel
        // ratio of 1. Null metadata is passed on as null rather than as empty bytes.
        store.createOfflineRegion(new OfflineTilePyramidRegionDefinition("mapbox://styles/mapbox/satellite-v9", bounds, minZoom, maxZoom, 1),
                metadata == null ? null : metadata.getBytes(), new OfflineManager.CreateOfflineRegionCallback() {
                    @Override
                    public void onCreate(OfflineRegion offlineRegion) {
                        created[0] = offlineRegion;
                    }

                    @Override
                    public void onError(String error) {
                    }
                });
        // The callback result is read only after the looper has run. If onError is called instead,
        // created[0] stays null and null is returned.
        idle(0);
        return created[0];
    }

    OfflineRegion storeRegion(String name) {
        // LatLngBounds.from takes north, east, south, west. This region spans 46.2 to 46.21 by
        // 6.14 to 6.16, so its centre is 46.205, 6.15, which the manager test expects in the
        // description together with zoom 12 to 16.
        return storeRegion("{\"FIELD_REGION_NAME\":\"" + name + "\"}", LatLngBounds.from(46.21, 6.16, 46.2, 6.14), 12, 16);
    }

    OfflineRegion[] storedRegions() {
        // Holds the listed array, for the same reason as in storeRegion.
        final OfflineRegion[][] listed = new OfflineRegion[1][];
        store.listOfflineRegions(new OfflineManager.ListOfflineRegionsCallback() {
            @Override
            public void onList(OfflineRegion[] offlineRegions) {
                listed[0] = offlineRegions;
            }

            @Override
            public void onError(String error) {
            }
        });
        idle(0);
        return listed[0];
    }

    static View row(OfflineMapManagerActivity manager, int index) {
        // Rows are the children of the list layout, in display order.
        return ((LinearLayout) manager.findViewById(R.id.offline_map_list)).getChildAt(index);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static boolean shown(View view, int id) {
        // Only VISIBLE counts as shown: INVISIBLE and GONE both give false.
        return view.findViewById(id).getVisibility() == View.VISIBLE;
    }

    // The manager's add button opens the bounds screen (the manager pauses under it).
    SpecifyRegionBoundsActivity openBoundsScreen(ActivityController<OfflineMapManagerActivity> manager) {
        manager.get().findViewById(R.id.offline_add_region).performClick();
        Intent intent = shadowOf(manager.get()).getNextStartedActivity();
        assertEquals(SpecifyRegionBoundsActivity.class.getName(), intent.getComponent().getClassName());
        // The manager is paused as it would be under the new screen, and tapDownload resumes it
        // later.
        manager.pause();
        // setup() takes the bounds screen through create, start and resume, and idle(100) then
        // lets its map load.
        SpecifyRegionBoundsActivity bounds = Robolectric.buildActivity(SpecifyRegionBoundsActivity.class, intent).setup().get();
        idle(100);
        return bounds;
    }

    // Pans and zooms as a user does, with a drag and a pinch on the map view; the next frames
    // show the buttons that apply.
    static void panAndZoom(SpecifyRegionBoundsActivity bounds, double zoom) {
        View mapView = findMapView(bounds.findViewById(R.id.map));
        // A drag of 40 px right and 80 px down pans the camera before the pinch.
        touch(mapView, MotionEvent.ACTION_DOWN, 300, 300);
        touch(mapView, MotionEvent.ACTION_MOVE, 340, 380);
        touch(mapView, MotionEvent.ACTION_UP, 340, 380);
        // The pinch starts with the two fingers 100 px apart and ends span px apart, scaling the
        // distance by 2^(target − current). The test expects the zoom to rise by log2 of that
        // scale: from 11 to 12, span is 200, the distance doubles and the zoom rises by 1.
        double span = 100 * Math.pow(2, zoom - bounds.map.getMapboxMap().getCameraPosition().zoom);
        touch(mapView, MotionEvent.ACTION_DOWN, 500, 500);
        // The second pointer goes down. Its index 1 is shifted into the action bits.
        touch(mapView, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 500, 500, 600, 500);
        touch(mapView, MotionEvent.ACTION_MOVE, 500, 500, (float) (500 + span), 500);
        touch(mapView, MotionEvent.ACTION_UP, 500, 500);
        assertEquals(zoom, bounds.map.getMapboxMap().getCameraPosition().zoom, 1e-6);
        // The frames after the camera change are what update the SD and HD buttons.
        idle(100);
    }

    /**
     * Follows only the first child at each level, so it returns null if no MapView lies on that
     * chain.
     */
    static View findMapView(View view) {
        if (view instanceof MapView) return view;
        return view instanceof ViewGroup && ((ViewGroup) view).getChildCount() > 0 ? findMapView(((ViewGroup) view).getChildAt(0)) : null;
    }

    // Sends a touch event with one pointer per (x, y) pair.
    static void touch(View view, int action, float... xy) {
        // One pointer for each (x, y) pair. Integer division ignores a trailing odd value.
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < properties.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Down and event times are 0, precision is 1 in x and y, and meta state, buttons, device,
        // edge flags, source and flags are all 0.
        MotionEvent event = MotionEvent.obtain(0, 0, action, properties.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        view.dispatchTouchEvent(event);
        // The event is recycled only after dispatch, since dispatch reads it.
        event.recycle();
    }

    // Taps SD or HD while the geocoder knows the addresses given, and waits for the screen to
    // close and the manager to come back.
    void tapDownload(ActivityController<OfflineMapManagerActivity> manager, SpecifyRegionBoundsActivity bounds, int button, Address... addresses) {
        // Reads the private field "geocoder" of app.geocoder to reach the Android Geocoder and
        // program its shadow. Passing no addresses gives the screen an empty result list.
        Geocoder geocoder = ReflectionHelpers.getField(app.geocoder, "geocoder");
        shadowOf(geocoder).setFromLocation(Arrays.asList(addresses));
        bounds.findViewById(button).performClick();
        // Each round runs the looper for 10 ms and sleeps the test thread for 10 ms. This gives
        // time both to work finishing on another thread and to what it posts back to the main
        // thread. After 500 rounds the assertion below fails.
        for (int i = 0; i < 500 && !bounds.isFinishing(); i++) {
            idle(10);
            sleep(10);
        }
        assertTrue(bounds.isFinishing());
        // The bounds screen is closing, so the paused manager comes back to the front.
        manager.resume();
        idle(100);
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching the exception cleared.
            Thread.currentThread().interrupt();
        }
    }

    @Test
    public void managerListsEachRegionWithTitleDescriptionAndRunningProgress() {
        // With no region stored, the note shows from the first opening.
        ActivityController<OfflineMapManagerActivity> empty = Robolectric.buildActivity(OfflineMapManagerActivity.class).setup();
        idle(100);
        // android.R.id.content is the root of the activity's own views, and the no-maps note is
        // looked up within it.
        assertTrue(shown(empty.get().findViewById(android.R.id.content), R.id.offline_no_maps));
        empty.pause().stop().destroy();

        storeRegion("Stored field");
        // A second region, started through the download manager, lists after the stored one: row 0
        // is stored, row 1 is downloading.
        app.offlineMapDownloadManager.downloadNewRegion(LatLngBounds.from(46.21, 6.16, 46.2, 6.14), 12, 16, Preferences.MAPBOX_SATELLITE, "Downloading field");
        ActivityController<OfflineMapManagerActivity> controller = Robolectric.buildActivity(OfflineMapManagerActivity.class).setup();
        OfflineMapManagerActivity manager = controller.get();
        idle(250);

        View stored = row(manager, 0);
        assertEquals("Stored field", text(stored, R.id.offline_map_title));
        // The description starts with the area and ends with the region's centre to five decimals
        // and its zoom range.
        assertTrue(text(stored, R.id.offline_map_description).endsWith(" at 46.20500, 6.15000, zoom 12 to 16"));
        assertFalse(shown(stored, R.id.offline_map_message));
        assertFalse(shown(stored, R.id.offline_map_progress));
        View downloading = row(manager, 1);
        assertEquals("Downloading field", text(downloading, R.id.offline_map_title));
        assertTrue(text(downloading, R.id.offline_map_message).startsWith("Downloaded "));
        assertTrue(shown(downloading, R.id.offline_map_progress));
        assertFalse(shown(manager.findViewById(android.R.id.content), R.id.offline_no_maps));

        // Back from another screen (the viewer), the rows keep following the download.
        controller.pause().resume();
        // 2.5 s of looper time is enough for the download to report completion to the same row
        // view.
        idle(2500);
        assertEquals("Download complete", text(downloading, R.id.offline_map_message));
        assertFalse(shown(downloading, R.id.offline_map_progress));
    }

    @Test
    public void addRegionWithSdNamesItAfterTheAddressAndDownloadsTheVisibleBounds() {
        ActivityController<OfflineMapManagerActivity> manager = Robolectric.buildActivity(OfflineMapManagerActivity.class).setup();
        SpecifyRegionBoundsActivity bounds = openBoundsScreen(manager);
        // Each entry holds a zoom, whether SD should be visible and whether HD should be. Neither
        // shows at 12, SD alone from 13 through 15.5, and both at 15.6.
        for (double[] zoomSdHd : new double[][]{{12, 0, 0}, {13, 1, 0}, {15.5, 1, 0}, {15.6, 1, 1}}) {
            panAndZoom(bounds, zoomSdHd[0]);
            assertEquals(zoomSdHd[1] == 1, bounds.downloadButtonSd.getVisibility() == View.VISIBLE);
            assertEquals(zoomSdHd[2] == 1, bounds.downloadButtonHd.getVisibility() == View.VISIBLE);
        }
        Address address = new Address(Locale.US);
        address.setAddressLine(0, "Rue du Rhone 1, Geneva");
        // The address's first line becomes the region's title.
        tapDownload(manager, bounds, R.id.download_button_sd, address);

        View row = row(manager.get(), 0);
        assertEquals("Rue du Rhone 1, Geneva", text(row, R.id.offline_map_title));
        assertTrue(text(row, R.id.offline_map_message).startsWith("Downloaded "));
        assertTrue(shown(row, R.id.offline_map_progress));
        OfflineTilePyramidRegionDefinition definition = (OfflineTilePyramidRegionDefinition) storedRegions()[0].getDefinition();
        // An SD region spans zoom 12 to 16, while the HD region in the next test spans 12 to 20.
        assertEquals(12, definition.getMinZoom(), 0);
        assertEquals(16, definition.getMaxZoom(), 0);
        // The stored bounds must equal the map's visible region at the moment of the tap. The
        // checks compare its north-east latitude and south-west longitude.
        LatLngBounds visible = bounds.map.getMapboxMap().getProjection().getVisibleRegion().latLngBounds;
        assertEquals(visible.getNorthEast().getLatitude(), definition.getBounds().getNorthEast().getLatitude(), 1e-9);
        assertEquals(visible.getSouthWest().getLongitude(), definition.getBounds().getSouthWest().getLongitude(), 1e-9);

        idle(2500);
        assertEquals("Download complete", text(row, R.id.offline_map_message));
    }

    // On a large screen an HD region holds more tiles than the store allows.
    @Test
    @Config(qualifiers = "w1600dp-h2400dp-mdpi")
    public void hdWithoutAddressIsAnOfflineRegionAndPastTheTileLimitSaysSo() {
        // The large mdpi screen makes the visible region at zoom 15.6 cover more tiles than the HD
        // limit allows.
        ActivityController<OfflineMapManagerActivity> manager = Robolectric.buildActivity(OfflineMapManagerActivity.class).setup();
        SpecifyRegionBoundsActivity bounds = openBoundsScreen(manager);
        panAndZoom(bounds, 15.6);
        // No address is given, so the title falls back to "Offline region".
        tapDownload(manager, bounds, R.id.download_button_hd);

        View row = row(manager.get(), 0);
        assertEquals("Offline region", text(row, R.id.offline_map_title));
        assertTrue(text(row, R.id.offline_map_description).endsWith("zoom 12 to 20"));
        idle(500);
        assertEquals("Download stopped: the limit of 6000 tiles was exceeded", text(row, R.id.offline_map_message));
        assertFalse(shown(row, R.id.offline_map_progress));
    }

    @Test
    public void tappingARowShowsTheRegionOutlineFittedOnScreen() {
        storeRegion("Viewed field");
        OfflineMapManagerActivity manager = Robolectric.buildActivity(OfflineMapManagerActivity.class).setup().get();
        idle(100);
        row(manager, 0).performClick();
        Intent intent = shadowOf(manager).getNextStartedActivity();
        assertEquals(OfflineMapViewerActivity.class.getName(), intent.getComponent().getClassName());
        OfflineMapViewerActivity viewer = Robolectric.buildActivity(OfflineMapViewerActivity.class, intent).setup().get();
        idle(200);

        MapboxMap map = viewer.map.getMapboxMap();
        View mapView = viewer.findViewById(R.id.map);
        android.graphics.PointF southWest = map.getProjection().toScreenLocation(new LatLng(46.2, 6.14));
        android.graphics.PointF northEast = map.getProjection().toScreenLocation(new LatLng(46.21, 6.16));
        // Both corners must lie at least about 20 px inside every edge of the map view, with 1 px
        // of tolerance.
        assertTrue(southWest.x >= 19 && northEast.x <= mapView.getWidth() - 19);
        assertTrue(northEast.y >= 19 && southWest.y <= mapView.getHeight() - 19);
        // The fit touches the 20 px padding on at least one side: the left edge at x = 20 or the
        // top edge at y = 20.
        assertTrue(Math.abs(southWest.x - 20) < 1 || Math.abs(northEast.y - 20) < 1);
        // The outline is drawn twice, black under white, through every corner.
        assertEquals(2, map.queryRenderedFeatures(southWest, "0", "1").size());
        assertEquals(2, map.queryRenderedFeatures(northEast, "0", "1").size());
    }

    @Test
    public void deletingARegionTakesItOutOfTheListAndTheStore() {
        storeRegion("Kept field");
        storeRegion("Deleted field");
        OfflineMapManagerActivity manager = Robolectric.buildActivity(OfflineMapManagerActivity.class).setup().get();
        idle(100);
        View row = row(manager, 1);
        row.findViewById(R.id.offline_map_delete).performClick();
        // Right after the tap, before the store has answered, the row shows the deleting message
        // and hides its delete button.
        assertEquals("Deleting…", text(row, R.id.offline_map_message));
        assertFalse(shown(row, R.id.offline_map_delete));

        // Once the store's deletion has run, the row leaves the list and the store itself holds
        // one region.
        idle(100);
        assertEquals(1, ((LinearLayout) manager.findViewById(R.id.offline_map_list)).getChildCount());
        assertEquals("Kept field", text(row(manager, 0), R.id.offline_map_title));
        assertEquals(1, storedRegions().length);
    }

    // The rules: OfflineMap's area, description and title.

    @Test
    public void areaIsTheBoundsRectangleInSquareMetres() {
        // 0.01 degrees of latitude on a sphere of radius 6371000 m is about 1111.95 m, so the
        // square's area is about 1.236 million m², checked within 1 m².
        double side = 0.01 * 6371000 * Math.PI / 180;
        assertEquals(side * side, OfflineMap.getArea(LatLngBounds.from(0.01, 0.01, 0, 0)), 1);
        // Longitude degrees shrink with the cosine of the southern latitude.
        assertEquals(side * side / 2, OfflineMap.getArea(LatLngBounds.from(60.01, 0.01, 60, 0)), 1);
    }

    @Test
    public void descriptionGivesAreaCentreAndZoomsAndTheTitleFallsBackToTheId() {
        LatLngBounds bounds = LatLngBounds.from(0.01, 0.01, 0, 0);
        // A minimum zoom of 12.4 shows as 12 in the description, and FIELD_STYLE 3 becomes
        // mapStyle.
        OfflineMap named = new OfflineMap(storeRegion("{\"FIELD_REGION_NAME\":\"Field\",\"FIELD_STYLE\":3}", bounds, 12.4, 16));
        assertEquals("Field", named.title);
        assertEquals(3, named.mapStyle);
        assertEquals(app.unitFormatter.formatArea(OfflineMap.getArea(bounds)) + " at 0.00500, 0.00500, zoom 12 to 16", named.description);

        // Null metadata, an empty name and unparseable JSON each give the title "Region <id>" and
        // the satellite style.
        for (String metadata : new String[]{null, "{\"FIELD_REGION_NAME\":\"\"}", "{broken"}) {
            OfflineRegion region = storeRegion(metadata, bounds, 12, 16);
            OfflineMap unnamed = new OfflineMap(region);
            assertEquals("Region " + region.getID(), unnamed.title);
            assertEquals(Preferences.MAPBOX_SATELLITE, unnamed.mapStyle);
        }
    }

    // The rule: the transfer's needs-to-load decision.

    @Test
    public void transferLoadsWhenTheLaunchersDatabaseIsNewOrChangedOnly() throws IOException {
        // The launcher app's database, reached from this app's external files folder by going up
        // two levels.
        File launcher = new File(app.getExternalFilesDir(null), "../../com.garleno.launcherapp/files/mbgl-offline.db");
        File own = new File(app.getFilesDir(), "mbgl-offline.db");
        // With neither file present, there is nothing to load.
        assertFalse(TransferOfflineMaps.needsToLoad(app));

        launcher.getParentFile().mkdirs();
        write(launcher, "launcher maps 1");
        // The launcher's file now exists and this app has no copy, so a load is due.
        assertTrue(TransferOfflineMaps.needsToLoad(app));
        TransferOfflineMaps.loadDbFromExternalStorageToInternalStorage(app);
        assertFalse(TransferOfflineMaps.needsToLoad(app));
        // The load copies the file byte for byte.
        assertArrayEquals(Files.readAllBytes(launcher.toPath()), Files.readAllBytes(own.toPath()));

        // Regions added or deleted here change this app's copy only: it is not brought back.
        write(own, "launcher maps 1 and a region added here");
        assertFalse(TransferOfflineMaps.needsToLoad(app));

        write(launcher, "launcher maps 2");
        // Moves the launcher file's time 10 s past its write, so it is later than this app's copy.
        launcher.setLastModified(launcher.lastModified() + 10000);
        assertTrue(TransferOfflineMaps.needsToLoad(app));
        TransferOfflineMaps.loadDbFromExternalStorageToInternalStorage(app);
        assertFalse(TransferOfflineMaps.needsToLoad(app));

        own.delete();
        // With this app's copy gone, a load is due again.
        assertTrue(TransferOfflineMaps.needsToLoad(app));
    }

    static void write(File file, String text) throws IOException {
        FileOutputStream output = new FileOutputStream(file);
        output.write(text.getBytes());
        output.close();
    }
}
