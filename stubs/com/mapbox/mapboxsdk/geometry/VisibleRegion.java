// Stand-in for the Mapbox Android SDK's VisibleRegion, written from the app's callers.
package com.mapbox.mapboxsdk.geometry;

public class VisibleRegion {
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
