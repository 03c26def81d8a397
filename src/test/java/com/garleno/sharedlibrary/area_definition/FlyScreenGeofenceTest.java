/*
 * Robolectric tests of Area's point check and its undo history. corners() adds corners from
 * latitude and longitude pairs, and encloses() asks whether a point is inside. One test probes an
 * L-shaped fence, including a point in its notch. The other walks the undo and redo history of
 * adding corners and clearing, where an area with no corners or only two encloses every tested
 * point.
 */
package com.garleno.sharedlibrary.area_definition;

import android.graphics.Color;

import com.garleno.sharedlibrary.maps.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FlyScreenGeofenceTest {
    /**
     * A new Area, with null and white, for each test, since JUnit builds a new instance per test.
     */
    Area area = new Area(null, Color.WHITE);

    boolean encloses(double latitude, double longitude) {
        return area.encloses(new LatLng(latitude, longitude));
    }

    void corners(double... latLngs) {
        // Reads the arguments two at a time, latitude then longitude, adding corners in that
        // order.
        for (int i = 0; i < latLngs.length; i += 2) {
            area.addCorner(new LatLng(latLngs[i], latLngs[i + 1]));
        }
    }

    @Test
    public void enclosesTheInsideOfAnLShapedFence() {
        assertTrue(encloses(50, 50));
        // The corners trace a 10 by 10 square without its quarter from 5 to 10 on both axes, so
        // (8, 8) lies in the cut-out.
        corners(0, 0, 0, 10, 5, 10, 5, 5, 10, 5, 10, 0);
        assertTrue(encloses(2, 2));
        assertTrue(encloses(2, 8));
        assertTrue(encloses(8, 2));
        assertFalse(encloses(8, 8));
        assertFalse(encloses(11, 2));
        assertFalse(encloses(2, -1));
    }

    @Test
    public void cornersAreUndoneRedoneAndCleared() {
        assertFalse(area.undoAvailable());
        assertEquals("Undo", area.formatUndoText());
        corners(0, 0, 0, 10, 10, 0);
        assertEquals("Undo add corner", area.formatUndoText());
        assertFalse(encloses(8, 8));
        area.undo();
        assertEquals("Redo add corner", area.formatRedoText());
        assertTrue(encloses(8, 8));
        area.redo();
        assertFalse(encloses(8, 8));
        area.clear();
        // A second clear on an empty area adds no history, since one undo brings the triangle
        // back.
        area.clear();
        assertEquals("Undo clear area", area.formatUndoText());
        assertTrue(encloses(8, 8));
        area.undo();
        assertFalse(encloses(8, 8));
        assertTrue(encloses(1, 1));
        area.undo();
        // Undo left two corners, so (10, 10) forms the triangle (0,0), (0,10), (10,10), which
        // holds (2, 8) but not (8, 2); the new corner also drops the redo history.
        corners(10, 10);
        assertFalse(area.redoAvailable());
        assertTrue(encloses(2, 8));
        assertFalse(encloses(8, 2));
    }
}
