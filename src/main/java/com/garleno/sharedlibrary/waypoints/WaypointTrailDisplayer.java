/*
 * Keeps a chain of WaypointConnection lines in step with the shared waypoint list: the first leg
 * runs from uasLocation to the first waypoint, and each later leg joins two consecutive waypoints.
 * update reconciles the chain with the list and reuses existing connections where it can.
 * notifyUasLocation moves the start of the first leg, and drawOnMap and removeDrawing attach the
 * chain to a map or detach it.
 */
package com.garleno.sharedlibrary.waypoints;

import com.garleno.sharedlibrary.maps.LatLng;
import com.garleno.sharedlibrary.maps.Map;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.ListIterator;

class WaypointTrailDisplayer {

    LinkedList<WaypointConnection> waypointConnections;
    Map currentMap = null;
    LatLng uasLocation = null;
    OnWaypointConnectionClickCallback onWaypointConnectionClickCallback;
    ArrayList<WaypointInfo> waypointList;

    WaypointTrailDisplayer(ArrayList<WaypointInfo> waypointList, OnWaypointConnectionClickCallback onWaypointConnectionClickCallback) {
        this.onWaypointConnectionClickCallback = onWaypointConnectionClickCallback;
        waypointConnections = new LinkedList<>();
        this.waypointList = waypointList;
    }

    void drawOnMap(Map map) {
        // Only a change of map draws every connection; drawing again on the same map does nothing.
        if (currentMap != map) {
            currentMap = map;
            ListIterator<WaypointConnection> connectionIterator;
            connectionIterator = waypointConnections.listIterator();
            while (connectionIterator.hasNext()) {
                WaypointConnection wpc = connectionIterator.next();
                wpc.drawOnMap(currentMap);
            }
        }
    }

    void removeDrawing() {
        currentMap = null;
        ListIterator<WaypointConnection> connectionIterator;
        connectionIterator = waypointConnections.listIterator();
        while (connectionIterator.hasNext()) {
            WaypointConnection wpc = connectionIterator.next();
            wpc.remove();
        }
    }

    void notifyUasLocation(LatLng uasLocation) {
        if (!waypointConnections.isEmpty()) {
            // The first leg follows the new location only if it still starts at the last stored
            // one, compared by reference. For example, a leg built while uasLocation was null has
            // A null, so it matches, and setA draws it now for the first time.
            if (waypointConnections.get(0).getA() == this.uasLocation)
                waypointConnections.get(0).setA(uasLocation, currentMap);
        }
        this.uasLocation = uasLocation;
    }

    void update() {
        // An empty list removes every line from the map and empties the chain.
        if (waypointList.isEmpty()) {
            ListIterator<WaypointConnection> connectionIterator = waypointConnections.listIterator();
            while (connectionIterator.hasNext()) {
                WaypointConnection wpc = connectionIterator.next();
                wpc.remove();
            }
            waypointConnections.clear();
        } else {
            WaypointConnection wpc;
            ListIterator<WaypointConnection> connectionIterator;
            connectionIterator = waypointConnections.listIterator();
            while (connectionIterator.hasNext()) {
                wpc = connectionIterator.next();
                // Leading connections are dropped until one ends at the current first waypoint's
                // position object, which discards legs to waypoints removed from the front; if
                // none matches, all are dropped. previous() steps back so that the loop below
                // revisits the matching connection.
                if (wpc.getB() == waypointList.get(0).position) {
                    //the first waypoint connection leads to the next (i.e. first) waypoint, as it is supposed to
                    connectionIterator.previous();
                    break;
                }
                wpc.remove();
                connectionIterator.remove();
            }

            //now all the leftover connections' second node should equal their position in the list
            int waypoint_i = 0;
            // The surviving connections are reassigned in order to waypoints 0, 1, 2 and so on,
            // each starting where the one before it ended, with the first starting at uasLocation.
            LatLng lastWaypointPosition = uasLocation;
            while (connectionIterator.hasNext()) {
                wpc = connectionIterator.next();
                if (waypoint_i < waypointList.size()) {
                    WaypointInfo waypointInfo = waypointList.get(waypoint_i);
                    wpc.setAandB(lastWaypointPosition, waypointInfo, currentMap);
                    lastWaypointPosition = waypointInfo.position;
                } else {
                    //remove leftover connections
                    wpc.remove();
                    connectionIterator.remove();
                }
                waypoint_i++;
            }

            //concat additional connections
            while (waypoint_i < waypointList.size()) {
                WaypointInfo waypointInfo = waypointList.get(waypoint_i);
                WaypointConnection newWaypointConnection = new WaypointConnection(lastWaypointPosition, waypointInfo, onWaypointConnectionClickCallback);
                // Each new leg is drawn at once; WaypointConnection.drawOnMap does nothing while
                // currentMap is null.
                newWaypointConnection.drawOnMap(currentMap);
                waypointConnections.add(newWaypointConnection);
                lastWaypointPosition = waypointInfo.position;
                waypoint_i++;
            }
        }
    }
}
