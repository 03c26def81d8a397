// Stand-in for the Mapbox Android SDK's OfflineRegionDefinition, written from the app's callers.
package com.mapbox.mapboxsdk.offline;

import com.mapbox.mapboxsdk.geometry.LatLngBounds;

public interface OfflineRegionDefinition {
    LatLngBounds getBounds();
}
