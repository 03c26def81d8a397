/*
 * Shows one marker per waypoint in the shared list and sorts the markers into four groups by two
 * traits: whether the following waypoint is activated, and whether this waypoint is selected.
 * Selected markers use icon scale 0.75, and the others use 0.5. update rebuilds every group from
 * the list in one batch, while drawOnMap and removeDrawing attach the groups to a map or take them
 * off. The groups are built once and reused.
 */
package com.garleno.sharedlibrary.waypoints;

import android.graphics.Bitmap;

import com.garleno.sharedlibrary.maps.Map;

import java.util.ArrayList;

class WaypointMarkerDisplayer {

    private    WaypointMarkerGroup activatedWaypointMarkerGroup;
    private  WaypointMarkerGroup unactivatedWaypointMarkerGroup;
    private  WaypointMarkerGroup activatedSelectedWaypointMarkerGroup;
    private  WaypointMarkerGroup unactivatedSelectedWaypointMarkerGroup;
    private  Map currentMap = null;
    /**
     * This is the list object the caller passes in, and update reads it directly, so changes made
     * elsewhere appear on the next update.
     */
    private  ArrayList<WaypointInfo> waypointList;

    WaypointMarkerDisplayer(ArrayList<WaypointInfo> waypointList, Bitmap activatedIcon, Bitmap unactivatedIcon, OnWaypointClickCallback onWaypointClickCallback) {
        this.waypointList = waypointList;
        activatedWaypointMarkerGroup = new WaypointMarkerGroup(activatedIcon, 0.5f, onWaypointClickCallback);
        unactivatedWaypointMarkerGroup = new WaypointMarkerGroup(unactivatedIcon,  0.5f, onWaypointClickCallback);
        activatedSelectedWaypointMarkerGroup = new WaypointMarkerGroup(activatedIcon, 0.75f, onWaypointClickCallback);
        unactivatedSelectedWaypointMarkerGroup = new WaypointMarkerGroup(unactivatedIcon,  0.75f, onWaypointClickCallback);
    }

    void drawOnMap(Map map) {
        // Drawing again on the same map is skipped, so the groups are added to a map only once
        // until removeDrawing clears currentMap.
        if (currentMap != map) {
            currentMap = map;
            currentMap.drawMarkerGroup(activatedWaypointMarkerGroup);
            currentMap.drawMarkerGroup(unactivatedWaypointMarkerGroup);
            currentMap.drawMarkerGroup(activatedSelectedWaypointMarkerGroup);
            currentMap.drawMarkerGroup(unactivatedSelectedWaypointMarkerGroup);
        }
    }

    void removeDrawing() {
        activatedWaypointMarkerGroup.remove();
        unactivatedWaypointMarkerGroup.remove();
        activatedSelectedWaypointMarkerGroup.remove();
        unactivatedSelectedWaypointMarkerGroup.remove();
        // Resetting currentMap makes the next drawOnMap call draw again, even on the same map.
        currentMap = null;
    }

    void update() {
        // Every group is emptied first and committed only after all waypoints are placed, so each
        // group updates its map markers at most once per call.
        activatedWaypointMarkerGroup.removeAllWaypointsAsPartOfBatch();
        unactivatedWaypointMarkerGroup.removeAllWaypointsAsPartOfBatch();
        activatedSelectedWaypointMarkerGroup.removeAllWaypointsAsPartOfBatch();
        unactivatedSelectedWaypointMarkerGroup.removeAllWaypointsAsPartOfBatch();
        for (int i = 0; i < waypointList.size(); i++) {
            WaypointInfo waypoint = waypointList.get(i);
            boolean activated = false;
            // A marker takes its activated look from the next waypoint, matching the leg that
            // leaves it, since WaypointConnection colours a leg by its end waypoint. The last
            // waypoint never counts as activated. For example, the flags false, true, false make
            // only the first marker activated.
            if (i + 1 < waypointList.size()) activated = waypointList.get(i + 1).activated;
            if (activated) {
                if (waypoint.selected) {
                    activatedSelectedWaypointMarkerGroup.addWaypointAsPartOfBatch(waypoint);
                } else {
                    activatedWaypointMarkerGroup.addWaypointAsPartOfBatch(waypoint);
                }
            } else {
                if (waypoint.selected) {
                    unactivatedSelectedWaypointMarkerGroup.addWaypointAsPartOfBatch(waypoint);
                } else {
                    unactivatedWaypointMarkerGroup.addWaypointAsPartOfBatch(waypoint);
                }
            }
        }
        activatedWaypointMarkerGroup.commitBatchChanges();
        unactivatedWaypointMarkerGroup.commitBatchChanges();
        activatedSelectedWaypointMarkerGroup.commitBatchChanges();
        unactivatedSelectedWaypointMarkerGroup.commitBatchChanges();
    }
}
