// Stand-in for the Mapbox Android SDK's LatLngBounds, written from the app's callers.
package com.mapbox.mapboxsdk.geometry;

public class LatLngBounds {
    private final double north;
    private final double east;
    private final double south;
    private final double west;

    private LatLngBounds(double north, double east, double south, double west) {
        this.north = north;
        this.east = east;
        this.south = south;
        this.west = west;
    }

    public static LatLngBounds from(double north, double east, double south, double west) {
        return new LatLngBounds(north, east, south, west);
    }

    public LatLng getSouthWest() {
        return new LatLng(south, west);
    }

    public LatLng getNorthWest() {
        return new LatLng(north, west);
    }

    public LatLng getNorthEast() {
        return new LatLng(north, east);
    }

    public LatLng getSouthEast() {
        return new LatLng(south, east);
    }

    public LatLng getCenter() {
        return new LatLng((north + south) / 2, (east + west) / 2);
    }
}
