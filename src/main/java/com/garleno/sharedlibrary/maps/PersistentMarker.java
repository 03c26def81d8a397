/*
 * Holds a map marker's position and style so the marker outlives any one drawing of it on a map.
 * Setters store the value and, when a drawn instance is attached, forward the same value to it.
 * Builder methods only set fields and return this for chaining. setDrawnInstance attaches a
 * drawing and remove detaches it, and getLatLng pulls the drawn position back into the stored one,
 * so a later redraw starts where the marker was last shown.
 */
package com.garleno.sharedlibrary.maps;

import android.graphics.Bitmap;

public class PersistentMarker {
    /**
     * Stored position, returned by getLatLng as this same object and updated in place, so a caller
     * holding it sees later moves.
     */
    protected LatLng latLng;

    /**
     * Cleared by remove; nothing in this class sets it otherwise.
     */
    Map mapDrawnOn = null;

    /**
     * Null while the marker is not drawn, and removed() reports exactly that.
     */
    private PersistentMarkerDrawnInstance drawnInstance = null;

    // Parameters
    protected Bitmap icon = null;
    protected float iconScale = 1;
    protected String snippet = null;
    protected String title = null;
    protected boolean flat = false;
    protected boolean clickable = true;
    protected boolean anchorCenter = false;

    protected double bearing = 0;
    protected double zIndex = 0;

    public PersistentMarker(double latitude, double longitude) {
        latLng = new LatLng(latitude, longitude);
    }

    /**
     * Copies the drawn instance's current position into latLng when a drawing is attached and
     * reports a non-null position, so a move made on the drawn side is kept.
     */
    public LatLng getLatLng() {
        if (drawnInstance != null) {
            LatLng currentPosition = drawnInstance.getLatLng();
            if (currentPosition != null) {
                latLng.latitude = currentPosition.latitude;
                latLng.longitude = currentPosition.longitude;
            }
        }
        return latLng;
    }

    public void moveTo(double latitude, double longitude) {
        // Only longitudes outside [-180, 180] are wrapped, and latitude is stored as given.
        // Example: 190 gives ((370 % 360) + 360) % 360 - 180 = -170, and -190 gives ((-10 % 360) +
        // 360) % 360 - 180 = 170. A value of exactly 180 is left unchanged.
        if (longitude > 180 || longitude < -180) {
            // Wrap longitude into [-180, 180)
            longitude = ((longitude + 180) % 360 + 360) % 360 - 180;
        }

        if (drawnInstance != null) {
            drawnInstance.moveTo(latitude, longitude);
        }

        latLng.latitude = latitude;
        latLng.longitude = longitude;
    }

    public void setIcon(Bitmap bmp) {
        icon = bmp;

        if (drawnInstance != null) {
            drawnInstance.setIcon(bmp);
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

    public void setIconScale(float scale) {
        iconScale = scale;

        if (drawnInstance != null) {
            drawnInstance.setIconScale(scale);
        }
    }

    /**
     * Click hooks for subclasses; both return false here.
     */
    public boolean onMarkerClick() {
        return false;
    }

    public boolean onInfoWindowClick() {
        return false;
    }

    /**
     * mapDrawnOn and drawnInstance are cleared even when nothing was drawn.
     */
    public void remove() {
        if (drawnInstance != null) {
            getLatLng(); // Save latest marker position to latLng even though remove() was called
            drawnInstance.remove();
        }

        mapDrawnOn = null;
        drawnInstance = null;
    }

    public boolean removed() {
        return drawnInstance == null;
    }

    /**
     * An existing drawing is removed first through remove, which also clears mapDrawnOn.
     */
    protected void setDrawnInstance(PersistentMarkerDrawnInstance drawnInstance) {
        if (this.drawnInstance != null) {
            remove();
        }
        this.drawnInstance = drawnInstance;
    }

    // Builder methods

    public PersistentMarker icon(Bitmap bmp) {
        // Builder methods change fields only and never reach an attached drawing; the set* methods
        // are the ones that forward.
        icon = bmp;
        return this;
    }

    public PersistentMarker iconScale(float scale) {
        iconScale = scale;
        return this;
    }

    public PersistentMarker snippet(String snippet) {
        this.snippet = snippet;
        return this;
    }

    public PersistentMarker title(String title) {
        this.title = title;
        return this;
    }

    public PersistentMarker flat() {
        flat = true;
        return this;
    }

    public PersistentMarker notClickable() {
        clickable = false;
        return this;
    }

    public PersistentMarker anchorCenter() {
        anchorCenter = true;
        return this;
    }

    public PersistentMarker bearing(double bearing) {
        this.bearing = bearing;
        return this;
    }

    public PersistentMarker zIndex(double zIndex) {
        this.zIndex = zIndex;
        return this;
    }
}
