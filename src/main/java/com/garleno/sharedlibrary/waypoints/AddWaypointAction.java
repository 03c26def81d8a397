/*
 * Undoable command that appends one waypoint to the manager's shared list and redraws it. Undo
 * removes that same WaypointInfo object, and redo adds the same object back instead of building a
 * new one.
 */
package com.garleno.sharedlibrary.waypoints;

import com.garleno.sharedlibrary.R;
import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.maps.LatLng;
import com.garleno.sharedlibrary.undo.UndoableAction;

class AddWaypointAction extends UndoableAction {

    LatLng position;
    double altitude;
    WaypointInfo addedWaypoint = null;
    WaypointsManager wm;
    
    AddWaypointAction(LatLng position, double altitude, WaypointsManager wm) {
        super(StaticApp.getStr(R.string.add_waypoint));
        this.wm = wm;
        this.position = position;
        this.altitude = altitude;
    }
    
    @Override
    public void doAction() {
        // The waypoint is built lazily on the first do, with its index set to the list size at
        // that moment, which is its position at the end of the list.
        if (addedWaypoint == null) {
            addedWaypoint = new WaypointInfo(position, altitude, false, wm.waypoints.size(), this);
        }
        wm.waypoints.add(addedWaypoint);
        wm.redrawWaypoints();
    }
    
    @Override
    public boolean undoable() {
        // Undo is refused while the added waypoint is flagged starting or executing.
        return !(addedWaypoint.executing || addedWaypoint.starting);
    }
    
    @Override
    public void undoAction() {
        wm.waypoints.remove(addedWaypoint);
        wm.redrawWaypoints();
    }
}
