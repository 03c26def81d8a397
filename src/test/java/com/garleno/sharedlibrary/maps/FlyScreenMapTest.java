/*
 * Checks that what the fly screen is asked to draw before its map is ready shows up once the map
 * becomes ready, in its latest state. The test builds a three-corner geofence and resumes the
 * screen. While the map is still loading, it undoes a corner, moves a marker, removes a line and
 * moves the camera. After making the screen visible, it counts the rendered features at chosen
 * points.
 */
package com.garleno.sharedlibrary.maps;

import com.garleno.djisharedlibrary.DjiStaticApp;
import com.garleno.djisharedlibrary.FlyActivity;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FlyScreenMapTest {
    /**
     * The fly screen's map, kept in a field so that featuresAt can query it.
     */
    Map map;

    @Test
    public void drawingsBeforeTheMapIsReadyAppearOnceItIs() {
        DjiStaticApp app = DjiStaticApp.getInstance();
        app.geofence.addCorner(new LatLng(0.0002, 0));
        app.geofence.addCorner(new LatLng(0.0002, 0.0002));
        app.geofence.addCorner(new LatLng(0, 0.0002));
        // The screen draws the geofence as it resumes, while its map is still on its way.
        ActivityController<FlyActivity> screen = Robolectric.buildActivity(FlyActivity.class).create().start().resume();
        map = screen.get().map;
        assertFalse(map.isMapReady());
        // Undo drops the last corner, (0, 0.0002). The edge from (0.0002, 0.0002) down to it,
        // checked at its midpoint (0.0001, 0.0002), must therefore not be drawn.
        app.geofence.undo();
        PersistentMarker moved = new PersistentMarker(-0.0002, 0);
        map.drawMarker(moved);
        // The marker is moved before the map is ready, so only the new position (-0.0002, -0.0002)
        // should hold a feature, and (-0.0002, 0) none.
        moved.moveTo(-0.0002, -0.0002);
        PersistentPolyline removed = new PersistentPolyline(new ArrayList<>(Arrays.asList(new LatLng(-0.0001, 0), new LatLng(-0.0001, 0.0002))));
        map.drawPolyline(removed);
        // The line is removed before the map is ready, so its midpoint (-0.0001, 0.0001) must show
        // nothing.
        removed.remove();
        map.moveCamera(0.0001, 0.0001, 18, 0, 0);

        // Making the screen visible is the step after which the test expects the map to be ready.
        screen.visible();
        assertTrue(map.isMapReady());
        assertEquals(0.0001, map.getMapboxMap().getCameraPosition().target.getLatitude(), 1e-12);
        assertEquals(18, map.getMapboxMap().getCameraPosition().zoom, 0);
        // (0.0002, 0.0001) is the midpoint of the edge between the two corners that remain, so
        // exactly one feature is expected there.
        assertEquals(1, featuresAt(0.0002, 0.0001));
        assertEquals(0, featuresAt(0.0001, 0.0002));
        assertEquals(1, featuresAt(-0.0002, -0.0002));
        assertEquals(0, featuresAt(-0.0002, 0));
        assertEquals(0, featuresAt(-0.0001, 0.0001));
    }

    // The features drawn at the position, over every layer the map was given.
    int featuresAt(double latitude, double longitude) {
        MapboxMap mapboxMap = map.getMapboxMap();
        // Only layers with the ids "0" to "99" are queried. Features in layers with any other id
        // are not counted.
        String[] layerIds = new String[100];
        for (int i = 0; i < layerIds.length; i++) {
            layerIds[i] = Integer.toString(i);
        }
        // The position is converted to a screen point, and the count is of all features rendered
        // at that pixel in those layers.
        return mapboxMap.queryRenderedFeatures(mapboxMap.getProjection().toScreenLocation(new com.mapbox.mapboxsdk.geometry.LatLng(latitude, longitude)), layerIds).size();
    }
}
