/*
 * Undoable command that removes every waypoint not flagged starting or executing, and keeps the
 * removed ones on a stack so that undo can put them back.
 */
package com.garleno.sharedlibrary.waypoints;

import com.garleno.sharedlibrary.R;
import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.undo.UndoableAction;

import java.util.LinkedList;

class ClearAction extends UndoableAction {

    WaypointsManager wm;
    LinkedList<WaypointInfo> clearedWaypoints;
    
    ClearAction(WaypointsManager wm) {
        super(StaticApp.getStr(R.string.waypoints_clear));
        this.wm = wm;
        clearedWaypoints = new LinkedList<>();
    }
    
    @Override
    public boolean doable() {
        // Returns true only if at least one waypoint could be removed; an empty list, or a list
        // holding only busy waypoints, gives false.
        for (int i = wm.waypoints.size()-1; i >= 0; i--) {
            WaypointInfo wp = wm.waypoints.get(i);
            if (!(wp.executing || wp.starting)) return true;
        }
        return false;
    }
    
    @Override
    public void doAction() {
        // Walking backwards lets remove(i) run without shifting the indexes still to be visited,
        // and the push order leaves the earliest removed waypoint on top of the stack.
        for (int i = wm.waypoints.size()-1; i >= 0; i--) {
            WaypointInfo wp = wm.waypoints.get(i);
            if (!(wp.executing || wp.starting)) {
                clearedWaypoints.push(wp);
                wm.waypoints.remove(i);
            }
        }
        wm.redrawWaypoints();
    }
    
    @Override
    public void undoAction() {
        // Popping re-adds the removed waypoints in their original relative order after the
        // waypoints that stayed; for example, A(busy), B, C becomes A alone and then A, B, C
        // again.
        while (!clearedWaypoints.isEmpty()) {
            WaypointInfo wp = clearedWaypoints.pop();
            wm.waypoints.add(wp);
        }
        wm.redrawWaypoints();
    }
}
