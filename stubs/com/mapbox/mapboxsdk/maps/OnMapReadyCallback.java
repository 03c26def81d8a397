// Stand-in for the Mapbox Android SDK's OnMapReadyCallback, written from the app's callers.
package com.mapbox.mapboxsdk.maps;

public interface OnMapReadyCallback {
    void onMapReady(MapboxMap mapboxMap);
}
