// Stand-in for the Mapbox Android SDK's UiSettings, written from the app's callers.
package com.mapbox.mapboxsdk.maps;

/**
 * Keeps the ornament margins and gesture switches. The plain map view draws no ornaments; it pans
 * and zooms while the scroll and zoom gestures are on, and taps are map clicks either way.
 */
public class UiSettings {
    int[] compassMargins;
    int[] attributionMargins;
    int[] logoMargins;
    boolean tiltGesturesEnabled = true;
    boolean doubleTapGesturesEnabled = true;
    boolean rotateGesturesEnabled = true;
    boolean scrollGesturesEnabled = true;
    boolean zoomGesturesEnabled = true;

    public void setCompassMargins(int left, int top, int right, int bottom) {
        compassMargins = new int[]{left, top, right, bottom};
    }

    public void setAttributionMargins(int left, int top, int right, int bottom) {
        attributionMargins = new int[]{left, top, right, bottom};
    }

    public void setLogoMargins(int left, int top, int right, int bottom) {
        logoMargins = new int[]{left, top, right, bottom};
    }

    public void setTiltGesturesEnabled(boolean enabled) {
        tiltGesturesEnabled = enabled;
    }

    public void setDoubleTapGesturesEnabled(boolean enabled) {
        doubleTapGesturesEnabled = enabled;
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        rotateGesturesEnabled = enabled;
    }

    public void setScrollGesturesEnabled(boolean enabled) {
        scrollGesturesEnabled = enabled;
    }

    public void setZoomGesturesEnabled(boolean enabled) {
        zoomGesturesEnabled = enabled;
    }
}
