/*
 * Draws one leg of the route as a line from point A, which may be null, to waypoint B. The leg
 * uses three polylines over the same vertices: a black border, a thinner coloured interior above
 * it, and a wide, nearly invisible click target beneath both. The interior is yellow when B is
 * activated and blue otherwise, and the border and interior are dashed unless B is starting or
 * executing. A click on the target reports B through the callback. Setters push the new points to
 * all three polylines together.
 */
package com.garleno.sharedlibrary.waypoints;

import android.graphics.Color;

import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.maps.LatLng;
import com.garleno.sharedlibrary.maps.Map;
import com.garleno.sharedlibrary.maps.PersistentPolyline;

import java.util.ArrayList;

class WaypointConnection {
    private ArrayList<LatLng> vertices;
    private PersistentPolyline border;
    private PersistentPolyline interior;
    private PersistentPolyline clickArea;
    private WaypointInfo bWaypoint;
    private OnWaypointConnectionClickCallback onWaypointConnectionClickCallback;

    WaypointConnection(LatLng a, WaypointInfo b, OnWaypointConnectionClickCallback onWaypointConnectionClickCallback) {
        this.bWaypoint = b;
        this.onWaypointConnectionClickCallback = onWaypointConnectionClickCallback;
        // Index 0 holds A and index 1 holds B's position; the setters replace these slots and then
        // pass the list to every polyline.
        vertices = new ArrayList<>(2);
        vertices.add(a);
        vertices.add(b.position);
        border = new PersistentPolyline(vertices).color(Color.BLACK).zIndex(1.).notClickable().width(5);
        interior = new PersistentPolyline(vertices).zIndex(1.1).notClickable().width(3);
        // Colour 0x01000000 has an alpha of 1 out of 255, so this 40-wide line is practically
        // invisible and sits below the drawn line, giving a wider tap target.
        clickArea = new ClickablePolyline(vertices).zIndex(0.9).width(40).color(0x01000000).squareEnd();
        setActivated(b.activated);
        // Solid while B starts or executes, dashed otherwise.
        setDashed(!(b.executing||b.starting));
    }

    void drawOnMap(Map map) {
        // Nothing is drawn while either end is null or no map is given, and the click target is
        // drawn only when waypoint activation is enabled in StaticApp.
        if (map != null && vertices.get(0) != null && vertices.get(1) != null) {
            map.drawPolyline(border);
            map.drawPolyline(interior);
            if (StaticApp.getInstance().waypointActivationEnabled) map.drawPolyline(clickArea);
        }
    }

    LatLng getA() {
        return vertices.get(0);
    }

    LatLng getB() {
        return vertices.get(1);
    }

    void setA(LatLng a, Map map) {
        // This is a reference comparison, so a different LatLng object with equal coordinates
        // still counts as a change.
        if (vertices.get(0) != a) {
            // When A goes from null to a value, the line becomes drawable for the first time and
            // is drawn here; otherwise the polylines only receive the new points.
            if (vertices.get(0) == null) {
                vertices.set(0, a);
                border.setPoints(vertices);
                interior.setPoints(vertices);
                clickArea.setPoints(vertices);
                drawOnMap(map);
            } else {
                vertices.set(0, a);
                border.setPoints(vertices);
                interior.setPoints(vertices);
                clickArea.setPoints(vertices);
            }
        }
    }

    /**
     * Lets an existing connection be reused for another leg: both ends, the waypoint reported on
     * click, the colour and the dash style are all reset, and then the line is drawn.
     */
    void setAandB(LatLng a, WaypointInfo b, Map map) {
        vertices.set(0, a);
        vertices.set(1, b.position);
        this.bWaypoint = b;
        border.setPoints(vertices);
        interior.setPoints(vertices);
        clickArea.setPoints(vertices);
        setActivated(b.activated);
        setDashed(!(b.executing||b.starting));
        drawOnMap(map);
    }

    void setActivated(boolean activated) {
        if (activated)
            interior.setColor(Color.YELLOW);
        else
            interior.setColor(Color.rgb(0, 100, 255));
    }

    void setDashed (boolean dashed) {
        interior.setDashed(dashed);
        border.setDashed(dashed);
    }

    void remove() {
        border.remove();
        interior.remove();
        clickArea.remove();
    }

    private class ClickablePolyline extends PersistentPolyline {
        public ClickablePolyline(ArrayList<LatLng> vertices) {
            super(vertices);
        }

        @Override
        public void onPolylineClick() {
            // Reports bWaypoint as it is at click time, so after setAandB a click names the new B.
            onWaypointConnectionClickCallback.onWaypointConnectionClickCallback(bWaypoint);
        }
    }
}
