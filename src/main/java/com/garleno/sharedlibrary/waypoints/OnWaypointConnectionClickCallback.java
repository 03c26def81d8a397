package com.garleno.sharedlibrary.waypoints;

abstract class OnWaypointConnectionClickCallback {
    //Called by WaypointConnection with the waypoint at the end of the clicked connection
    abstract void onWaypointConnectionClickCallback(WaypointInfo bWaypoint);
}
