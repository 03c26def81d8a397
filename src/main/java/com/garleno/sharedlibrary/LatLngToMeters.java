package com.garleno.sharedlibrary;

import com.garleno.sharedlibrary.maps.LatLng;

/**
 * A flat frame in metres around a centre: x points east and y points north. Longitude degrees
 * shrink with the cosine of the centre's latitude, so the frame is accurate near its centre.
 */
public class LatLngToMeters {
    /**
     * Metres per degree along a meridian of the mean Earth radius (6371 km).
     */
    private static final double METERS_PER_DEGREE = 6371000. * Math.PI / 180.;

    private double centerLatitude;
    private double centerLongitude;
    private double metersPerDegreeLongitude;

    public LatLngToMeters(double latitude, double longitude) {
        updateCenter(latitude, longitude);
    }

    public LatLngToMeters(LatLng center) {
        this(center.latitude, center.longitude);
    }

    public void updateCenter(double latitude, double longitude) {
        centerLatitude = latitude;
        centerLongitude = longitude;
        metersPerDegreeLongitude = METERS_PER_DEGREE * Math.cos(Math.toRadians(latitude));
    }

    public double x(double longitude) {
        return (longitude - centerLongitude) * metersPerDegreeLongitude;
    }

    public double y(double latitude) {
        return (latitude - centerLatitude) * METERS_PER_DEGREE;
    }

    public double x(LatLng latLng) {
        return x(latLng.longitude);
    }

    public double y(LatLng latLng) {
        return y(latLng.latitude);
    }

    /**
     * Straight-line distance in this frame between two positions.
     */
    public double distance(double latitude1, double longitude1, double latitude2, double longitude2) {
        double dx = x(longitude2) - x(longitude1);
        double dy = y(latitude2) - y(latitude1);
        return Math.sqrt(dx*dx + dy*dy);
    }
}
