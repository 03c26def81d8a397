/*
 * Marker group for waypoints that keeps a parallel list of WaypointInfo beside the inherited
 * marker locations, so a click on marker n can be reported as waypoint n. Changes are batched: the
 * remove and add calls only edit the lists and set a flag, and commitBatchChanges sends the
 * locations to the map once.
 */
package com.garleno.sharedlibrary.waypoints;

import android.graphics.Bitmap;

import com.garleno.sharedlibrary.maps.LatLng;
import com.garleno.sharedlibrary.maps.PersistentMarkerGroup;

import java.util.ArrayList;

class WaypointMarkerGroup extends PersistentMarkerGroup {
    private boolean changed;

    private ArrayList<WaypointInfo> waypointInfos;

    private OnWaypointClickCallback onWaypointClickCallback;

    WaypointMarkerGroup(Bitmap icon, float iconScale, OnWaypointClickCallback onWaypointClickCallback) {
        super(new ArrayList<LatLng>());
        this.waypointInfos = new ArrayList<>();
        changed = false;
        this.onWaypointClickCallback = onWaypointClickCallback;

        this.icon = icon;
        this.allowOverlap = true;
        this.zIndex = 3;
        this.iconScale = iconScale;
        this.clickable = true;
    }

    public void removeAllWaypointsAsPartOfBatch() {
        // Clearing a group that is already empty does not count as a change, so an empty group
        // that stays empty skips its update on commit.
        if (!this.locations.isEmpty()) changed = true;
        this.waypointInfos.clear();
        this.locations.clear();
    }

    public void addWaypointAsPartOfBatch(WaypointInfo waypoint) {
        this.waypointInfos.add(waypoint);
        this.locations.add(waypoint.position);
        changed = true;
    }

    public void commitBatchChanges() {
        if (changed) {
            // The flag is reset only after the update, so further commits do nothing until the
            // next add or non-empty clear.
            this.updateLocations(this.locations);
            changed = false;
        }
    }

    @Override
    public boolean onMarkerClick(int index) {
        // This relies on waypointInfos and locations being filled in the same order, so that index
        // n matches in both; the callback's result is passed back as the click result.
        return onWaypointClickCallback.onWaypointClickCallback(waypointInfos.get(index));
    }
}
