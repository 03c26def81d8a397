/*
 * Undoable command that moves one waypoint to a new position, and remembers the position it had
 * when the command was built so that undo can restore it.
 */
package com.garleno.sharedlibrary.waypoints;

import com.garleno.sharedlibrary.R;
import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.maps.LatLng;
import com.garleno.sharedlibrary.undo.UndoableAction;

class MoveWaypointAction extends UndoableAction {
    private WaypointInfo waypoint;
    private LatLng newPosition;
    private LatLng originalPosition;
    private WaypointsManager wm;

    MoveWaypointAction(WaypointInfo waypoint, LatLng newPosition, WaypointsManager wm) {
        super(StaticApp.getStr(R.string.move_waypoint));
        this.waypoint = waypoint;
        this.newPosition = newPosition;
        // The original position is captured at construction, not in doAction, so undo returns to
        // the position the waypoint had when the command was created.
        originalPosition = waypoint.position;
        this.wm = wm;
        // The command registers itself on the waypoint's list of move actions as soon as it is
        // built, before doAction has run.
        this.waypoint.actionsThatMovedThisWaypoint.add(this);
    }
    
    @Override
    public boolean undoable() {
        // Both undo and do are blocked while the waypoint is flagged starting or executing, so a
        // waypoint in use keeps its position.
        return !(waypoint.executing || waypoint.starting);
    }
    
    @Override
    public boolean doable() {
        return !(waypoint.executing || waypoint.starting);
    }
    
    @Override
    public void doAction() {
        waypoint.position = newPosition;
        wm.redrawWaypoints();
    }
    @Override
    public void undoAction() {
        waypoint.position = originalPosition;
        wm.redrawWaypoints();
    }
}
