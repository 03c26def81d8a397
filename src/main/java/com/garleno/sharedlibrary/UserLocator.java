package com.garleno.sharedlibrary;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.content.ContextCompat;

/**
 * Follows the user's location through the GPS and network providers while started. userLocation
 * is the newest fix, or null when there is none.
 */
public class UserLocator {
    public static Location userLocation = null;
    private static boolean started = false;

    private static final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            userLocation = location;
        }
    };

    /**
     * Does nothing while started, or without the location permission; a later call after the
     * permission is granted starts it.
     */
    public static void start() {
        Context context = StaticApp.getContext();
        if (started || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (locationManager.getAllProviders().contains(provider)) {
                locationManager.requestLocationUpdates(provider, 1000, 0, locationListener, Looper.getMainLooper());
            }
        }
        started = true;
    }

    /**
     * Stops listening and forgets the last fix, so nothing shows a stale location.
     */
    public static void stop() {
        if (started) {
            LocationManager locationManager = (LocationManager) StaticApp.getContext().getSystemService(Context.LOCATION_SERVICE);
            locationManager.removeUpdates(locationListener);
            started = false;
        }
        userLocation = null;
    }

    public static boolean hasRelevantUserLocation() {
        return userLocation != null;
    }
}
