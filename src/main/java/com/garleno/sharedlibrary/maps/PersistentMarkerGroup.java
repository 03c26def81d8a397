/*
 * Keeps a list of marker positions and one shared style, so the whole group can be drawn, removed
 * and drawn again. Setters store the value and forward it to the attached drawn instance if there
 * is one. Builder methods only set fields for chaining. Click hooks receive the index of the
 * clicked position.
 */
package com.garleno.sharedlibrary.maps;

import android.graphics.Bitmap;

import java.util.List;

// Represents a group of markers in the map

public class PersistentMarkerGroup {
    /**
     * Held by reference as passed in. updateLocations replaces it and forwards the new list to any
     * drawing.
     */
    protected List<LatLng> locations;

    Map mapDrawnOn = null;

    private PersistentMarkerGroupDrawnInstance drawnInstance = null;

    // Parameters
    protected Bitmap icon = null;
    protected float iconScale = 1;
    protected double bearing = 0;
    protected boolean flat = false;
    protected double zIndex = 0;
    protected boolean clickable = true;
    protected boolean anchorCenter = false;
    protected String snippet = null;
    protected String title = null;
    /**
     * Set only by the builder and never forwarded, so changing it does not reach an existing
     * drawing.
     */
    protected boolean allowOverlap = false;

    public PersistentMarkerGroup(List<LatLng> locations) {
        this.locations = locations;
    }

    public void updateLocations(List<LatLng> locations) {
        this.locations = locations;

        if (drawnInstance != null) {
            drawnInstance.updateLocations(locations);
        }
    }

    /**
     * Nothing is read back from the drawing before it is removed. mapDrawnOn and drawnInstance are
     * cleared even when nothing was drawn.
     */
    public void remove() {
        if (drawnInstance != null) {
            drawnInstance.remove();
        }

        mapDrawnOn = null;
        drawnInstance = null;
    }

    /**
     * Replacing a drawing first removes the old one, which also clears mapDrawnOn.
     */
    protected void setDrawnInstance(PersistentMarkerGroupDrawnInstance drawnInstance) {
        if (this.drawnInstance != null) {
            remove();
        }
        this.drawnInstance = drawnInstance;
    }

    public void setIcon(Bitmap bmp) {
        icon = bmp;

        if (drawnInstance != null) {
            drawnInstance.setIcon(bmp);
        }
    }

    public void setIconScale(float scale) {
        iconScale = scale;

        if (drawnInstance != null) {
            drawnInstance.setIconScale(scale);
        }
    }

    public void setBearing(double bearing) {
        this.bearing = bearing;

        if (drawnInstance != null) {
            drawnInstance.setBearing(bearing);
        }
    }

    public void setFlat(boolean flat) {
        this.flat = flat;

        if (drawnInstance != null) {
            drawnInstance.setFlat(flat);
        }
    }

    /**
     * Hooks for subclasses, given the clicked marker's index. The base versions return false.
     */
    public boolean onMarkerClick(int markerIndex) {
        return false;
    }

    public boolean onInfoWindowClick(int markerIndex) {
        return false;
    }

    /**
     * True both before the first draw and after remove.
     */
    public boolean removed() {
        return drawnInstance == null;
    }

    // Builder methods

    public PersistentMarkerGroup bearing(double bearing) {
        // Builder methods set fields only and do not update an attached drawing.
        this.bearing = bearing;
        return this;
    }

    public PersistentMarkerGroup icon(Bitmap bmp) {
        icon = bmp;
        return this;
    }

    public PersistentMarkerGroup flat() {
        flat = true;
        return this;
    }

    public PersistentMarkerGroup zIndex(double zIndex) {
        this.zIndex = zIndex;
        return this;
    }

    public PersistentMarkerGroup notClickable() {
        clickable = false;
        return this;
    }

    public PersistentMarkerGroup anchorCenter() {
        anchorCenter = true;
        return this;
    }

    public PersistentMarkerGroup snippet(String snippet) {
        this.snippet = snippet;
        return this;
    }

    public PersistentMarkerGroup title(String title) {
        this.title = title;
        return this;
    }

    public PersistentMarkerGroup iconScale(float scale) {
        iconScale = scale;
        return this;
    }

    public PersistentMarkerGroup allowOverlap() {
        allowOverlap = true;
        return this;
    }
}
