/*
 * Keeps a polyline's vertices and style apart from any drawing, so the line can be drawn, removed
 * and redrawn. Point and style setters store the value and forward it to an attached drawn
 * instance. The color and width builders go through those setters, while the other builders only
 * set fields.
 */
package com.garleno.sharedlibrary.maps;

import android.graphics.Color;

import java.util.ArrayList;

public class PersistentPolyline {
    /**
     * getPoints returns this same list, so a caller who edits it edits the stored vertices.
     */
    protected ArrayList<LatLng> vertices;

    Map mapDrawnOn = null;

    private PersistentPolylineDrawnInstance drawnInstance = null;

    // Style parameters
    int color = Color.BLACK;
    float width = 1;
    boolean roundEnd = true;

    protected double zIndex = 0;
    protected boolean clickable = true;
    protected boolean dashed = false;

    public PersistentPolyline(ArrayList<LatLng> vertices) {
        this.vertices = vertices;
    }

    public ArrayList<LatLng> getPoints() {
        return vertices;
    }

    public void setPoints(ArrayList<LatLng> vertices) {
        this.vertices = vertices;

        if (drawnInstance != null) {
            drawnInstance.setPoints(vertices);
        }
    }

    /**
     * Empty click hook for subclasses to override.
     */
    public void onPolylineClick() {

    }

    /**
     * mapDrawnOn is cleared before the check and drawnInstance only inside it. Either way both end
     * up null, as in the marker classes.
     */
    public void remove() {
        mapDrawnOn = null;

        if (drawnInstance != null) {
            drawnInstance.remove();
            drawnInstance = null;
        }
    }

    public boolean removed() {
        return drawnInstance == null;
    }

    /**
     * Replacing a drawing removes the old one first, which also clears mapDrawnOn.
     */
    protected void setDrawnInstance(PersistentPolylineDrawnInstance drawnInstance) {
        if (this.drawnInstance != null) {
            remove();
        }
        this.drawnInstance = drawnInstance;
    }

    // Style setters

    public void setColor(int color) {
        this.color = color;

        if (drawnInstance != null) {
            drawnInstance.setColor(color);
        }
    }

    public void setWidth(float width) {
        this.width = width;

        if (drawnInstance != null) {
            drawnInstance.setWidth(width);
        }
    }

    public void setDashed(boolean dashed) {
        this.dashed = dashed;

        if (drawnInstance != null) {
            drawnInstance.setDashed(dashed);
        }
    }

    public void setRoundEnd(boolean roundEnd) {
        this.roundEnd = roundEnd;

        if (drawnInstance != null) {
            drawnInstance.setRoundEnd(roundEnd);
        }
    }

    // Builder methods

    public PersistentPolyline color(int color) {
        // Goes through setColor, so unlike most builders it also updates an attached drawing;
        // width does the same through setWidth.
        setColor(color);
        return this;
    }

    public PersistentPolyline width(float width) {
        setWidth(width);
        return this;
    }

    public PersistentPolyline zIndex(double zIndex) {
        this.zIndex = zIndex;
        return this;
    }

    /**
     * Sets the field only. setRoundEnd is the path that also reaches a drawing.
     */
    public PersistentPolyline squareEnd() {
        roundEnd = false;
        return this;
    }

    public PersistentPolyline notClickable() {
        clickable = false;
        return this;
    }

    public PersistentPolyline dashed() {
        dashed = true;
        return this;
    }
}
