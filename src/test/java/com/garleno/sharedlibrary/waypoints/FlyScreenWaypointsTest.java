/*
 * Drives the WaypointsManager of the StaticApp singleton with positions in metres from 0,0. The
 * tests check its flight time estimate, its count of drops over activated legs, and how waypoints
 * being flown are kept out of undo and redo.
 */
package com.garleno.sharedlibrary.waypoints;

import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.maps.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class FlyScreenWaypointsTest {
    /**
     * Metres per degree of arc on a sphere of radius 6371000 m; near 0,0 a degree of longitude is
     * almost as long, so at() turns metres straight into degrees.
     */
    static final double METERS_PER_DEGREE = 6371000 * Math.PI / 180;
    WaypointsManager wm = StaticApp.getInstance().waypointsManager;

    // A position east and north of 0,0 in metres.
    static LatLng at(double east, double north) {
        return new LatLng(north / METERS_PER_DEGREE, east / METERS_PER_DEGREE);
    }

    @Test
    public void timeCountsTurnsSpeedingUpCruisingAndClimbing() {
        wm.notifyUasState(at(0, 0), 0, 0, false, false);
        assertEquals(0, wm.timeToComplete(10), 1e-9);
        // 5 s to reach 10 m/s over 25 m, 50 m at 10 m/s, 5 s to stop
        wm.addWaypoint(at(0, 100), 0);
        assertEquals(15, wm.timeToComplete(10), 1e-6);
        // a quarter turn at 0.4 pi rad/s comes first
        wm.addWaypoint(at(100, 100), 0);
        // π/2 at 0.4π rad/s takes 1.25 s, so the total is 15 + 1.25 + 15.
        assertEquals(31.25, wm.timeToComplete(10), 1e-6);
        // 30 m never reaches 10 m/s: 15 m speeding up, 15 m slowing down
        wm.addWaypoint(at(100, 130), 0);
        // Turning back north adds another 1.25 s, for 32.5 s; at 2 m/s², 15 m takes √15 s each
        // way.
        assertEquals(32.5 + 2 * Math.sqrt(15), wm.timeToComplete(10), 1e-6);
        assertEquals(Double.POSITIVE_INFINITY, wm.timeToComplete(0), 0);
        wm.clear();
        // climbing 30 m over 50 m at most 3 m/s up: 5 m/s on the leg
        wm.addWaypoint(at(0, 40), 30);
        // The leg is 50 m long and climbs 30 of them, so 3 m/s up caps it at 5 m/s: 2.5 s to
        // speed, 37.5 m in 7.5 s, 2.5 s to stop.
        assertEquals(12.5, wm.timeToComplete(10), 1e-6);
    }

    @Test
    public void dropsAreCountedPerActivatedStretch() {
        wm.notifyUasState(at(0, 0), 0, 0, false, false);
        for (int i = 1; i <= 4; i++) {
            wm.addWaypoint(at(0, 100 * i), 0);
        }
        assertEquals(0, wm.getNumDrops(10, 2.4));
        // legs of 15 s each; activation belongs to the leg ending at the waypoint
        wm.waypoints.get(1).activated = true;
        wm.waypoints.get(3).activated = true;
        // Legs two and four are separate 15 s stretches: 15 / 2.4 = 6.25, so 7 each and 14 in all.
        // Joined as 45 s they give 18.75, so 19, and the whole 60 s gives 25.
        assertEquals(14, wm.getNumDrops(10, 2.4));
        wm.waypoints.get(2).activated = true;
        assertEquals(19, wm.getNumDrops(10, 2.4));
        wm.waypoints.get(0).activated = true;
        assertEquals(25, wm.getNumDrops(10, 2.4));
        assertEquals(Integer.MAX_VALUE, wm.getNumDrops(0, 2.4));
    }

    @Test
    public void flownWaypointsLeaveTheHistory() {
        wm.notifyUasState(at(0, 0), 0, 0, false, false);
        wm.onMapClick(at(0, 100));
        wm.onMapClick(at(0, 200));
        wm.undo();
        assertEquals("Redo add waypoint", wm.formatRedoText());
        wm.redo();
        ArrayList<Waypoint> mission = wm.getWaypointsToStartExecution();
        for (Waypoint waypoint : mission) {
            waypoint.notifyExecuting();
        }
        assertFalse(wm.undoAvailable());
        wm.clear();
        // The label still names the add after the clear, though undo stays blocked.
        assertEquals("Undo add waypoint", wm.formatUndoText());
        wm.onMapClick(at(100, 200));
        wm.clear();
        assertEquals(2, wm.getWaypointsToStartExecution().size());
        wm.undo();
        mission.get(0).notifyReached();
        wm.notifyUasState(at(0, 100), 0, 0, false, true);
        // Reaching the first waypoint leaves the second and the third, which the undo brought
        // back.
        assertEquals(2, wm.getWaypointsToStartExecution().size());
        mission.get(1).notifyNotExecuting();
        wm.undo();
        wm.undo();
        assertEquals(0, wm.getWaypointsToStartExecution().size());
        // The reached waypoint's add has left the history, so nothing remains to undo, but redo
        // still re-adds the second waypoint.
        assertFalse(wm.undoAvailable());
        wm.redo();
        assertEquals(200 / METERS_PER_DEGREE, wm.getWaypointsToStartExecution().get(0).position.latitude, 1e-12);
    }
}
