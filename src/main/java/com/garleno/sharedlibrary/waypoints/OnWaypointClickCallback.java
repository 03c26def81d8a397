package com.garleno.sharedlibrary.waypoints;

abstract class OnWaypointClickCallback {
    //Called by WaypointMarkerGroup with the waypoint whose marker was clicked; returns true if handled
    abstract boolean onWaypointClickCallback(WaypointInfo waypoint);
}
