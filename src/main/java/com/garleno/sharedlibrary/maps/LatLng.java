package com.garleno.sharedlibrary.maps;

/**
 * A mutable position in degrees. PersistentMarker updates its stored LatLng in place, and the
 * waypoint code compares positions by reference, so the copy constructor gives a new object.
 */
public class LatLng {
    public double latitude;
    public double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public LatLng(LatLng latLng) {
        this(latLng.latitude, latLng.longitude);
    }
}
