/*
 * Gives outside code a position and altitude for a waypoint plus a link back to its WaypointInfo,
 * through which progress is reported. Each notify method sets or clears a status flag on the
 * shared WaypointInfo, adds one to a counter shared by the whole class, and returns this so that
 * calls can be chained.
 */
package com.garleno.sharedlibrary.waypoints;

import com.garleno.sharedlibrary.maps.LatLng;

//Each Waypoint is like a "pointer" that points to some WaypointInfo.
public class Waypoint {
    WaypointInfo source = null;
    public LatLng position;
    public double altitude;
    /**
     * The counter is static, so it is shared by all instances and grows by one on every notify
     * call.
     */
    static long signalCount = 0;

    Waypoint(WaypointInfo waypoint) {
        position = new LatLng(waypoint.position);
        // Altitude is copied as a primitive at construction, so later altitude changes on the
        // WaypointInfo are not seen here.
        altitude = waypoint.altitude;
        source = waypoint;
    }

    public Waypoint notifyExecuting() {
        source.executing = true;
        // Entering the executing or starting state also clears the waypoint's selection.
        source.selected = false;
        signalCount++;
        return this;
    }

    public Waypoint notifyNotExecuting() {
        source.executing = false;
        signalCount++;
        return this;
    }

    public Waypoint notifyStarting() {
        source.starting = true;
        source.selected = false;
        signalCount++;
        return this;
    }

    public Waypoint notifyNotStarting() {
        source.starting = false;
        signalCount++;
        return this;
    }

    public Waypoint notifyReached() {
        source.reached = true;
        signalCount++;
        return this;
    }

    public boolean reached() {
        return source.reached;
    }

    public boolean sameSource(Waypoint other) {
        // Compares by reference, so two Waypoint objects built from the same WaypointInfo count as
        // the same waypoint.
        return (this.source == other.source);
    }
}
