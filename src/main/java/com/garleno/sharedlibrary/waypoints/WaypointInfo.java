/*
 * Holds the mutable state of one waypoint that the undoable actions, the displayers and the
 * Waypoint handles share: its position, altitude, status flags and the actions that added or moved
 * it.
 */
package com.garleno.sharedlibrary.waypoints;

import com.garleno.sharedlibrary.maps.LatLng;

import java.util.LinkedList;

class WaypointInfo {
    LatLng position;
    double altitude;
    boolean activated;
    boolean starting = false;
    boolean executing = false;
    boolean reached = false;
    boolean selected = false;
    AddWaypointAction actionThatAddedThisWaypoint = null;
    LinkedList<MoveWaypointAction> actionsThatMovedThisWaypoint = new LinkedList<>();
    /**
     * Set once from the constructor argument; nothing in this class changes it when the list
     * changes.
     */
    int index;

    WaypointInfo(LatLng position, double altitude, boolean activated, int index, AddWaypointAction actionThatAddedThisWaypoint) {
        this.position = position;
        this.altitude = altitude;
        this.activated = activated;
        this.index = index;
        this.actionThatAddedThisWaypoint = actionThatAddedThisWaypoint;
    }
}
