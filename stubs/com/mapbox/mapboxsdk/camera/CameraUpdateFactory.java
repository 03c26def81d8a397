// Stand-in for the Mapbox Android SDK's CameraUpdateFactory, written from the app's callers.
package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapboxMap;

public final class CameraUpdateFactory {
    /**
     * Centres the bounds, north up, at the largest zoom that keeps them inside the view less the
     * padding on each side.
     */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate() {
            @Override
            public CameraPosition getCameraPosition(MapboxMap mapboxMap) {
                return mapboxMap.getProjection().fitBounds(bounds, padding);
            }
        };
    }
}
