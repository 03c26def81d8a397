// Stand-in for the Mapbox Android SDK's LatLng, written from the app's callers.
package com.mapbox.mapboxsdk.geometry;

public class LatLng {
    private final double latitude;
    private final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
