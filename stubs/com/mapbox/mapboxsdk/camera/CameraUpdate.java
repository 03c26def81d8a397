// Stand-in for the Mapbox Android SDK's CameraUpdate, written from the app's callers.
package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.maps.MapboxMap;

/**
 * A camera change that is worked out against the map it is applied to (its size and camera).
 */
public interface CameraUpdate {
    CameraPosition getCameraPosition(MapboxMap mapboxMap);
}
