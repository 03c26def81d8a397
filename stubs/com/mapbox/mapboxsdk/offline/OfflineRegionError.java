// Stand-in for the Mapbox Android SDK's OfflineRegionError, written from the app's callers.
package com.mapbox.mapboxsdk.offline;

public class OfflineRegionError {
    private final String message;

    OfflineRegionError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
