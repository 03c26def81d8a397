// Stand-in for the Mapbox location layer plugin, written from the app's callers.
package com.mapbox.mapboxsdk.plugins.locationlayer;

import android.arch.lifecycle.LifecycleObserver;
import android.location.Location;

import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;

/**
 * Keeps the user's location for the map, in the mode the app chose. The app passes no location
 * engine (null) and feeds every fix through forceLocationUpdate.
 */
public class LocationLayerPlugin implements LifecycleObserver {
    private int mode;
    private Location location;

    public LocationLayerPlugin(MapView mapView, MapboxMap mapboxMap, Object locationEngine) {
    }

    public void setLocationLayerEnabled(int mode) {
        this.mode = mode;
    }

    public void forceLocationUpdate(Location location) {
        this.location = location;
    }
}
