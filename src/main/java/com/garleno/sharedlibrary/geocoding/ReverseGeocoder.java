/*
 * The lookup runs on the caller's executor and the answer is posted back through a handler tied to
 * the main looper. The Geocoder, executor and handler are fixed at construction and shared by
 * every request, so requests may run at once if the executor allows it.
 */
package com.garleno.sharedlibrary.geocoding;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * Looks up the address of a location on the executor, because Geocoder blocks, and always answers
 * on the UI thread.
 */
public class ReverseGeocoder {
    private final Geocoder geocoder;
    private final ExecutorService executorService;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public ReverseGeocoder(Context context, ExecutorService executorService) {
        geocoder = new Geocoder(context);
        this.executorService = executorService;
    }

    public void reverseGeocode(final double lat, final double lng, final ReverseGeocodingResultCallback callback) {
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                Address address = null;
                try {
                    // Asks for at most one match; a null or empty list leaves address null.
                    List<Address> addresses = geocoder.getFromLocation(lat, lng, 1);
                    if (addresses != null && !addresses.isEmpty()) {
                        address = addresses.get(0);
                    }
                } catch (IOException | IllegalArgumentException e) {
                    Log.e("ReverseGeocoder", "Reverse geocoding failed: " + e.getLocalizedMessage());
                }
                // address is assigned inside the try, so it is copied to a final local that the
                // posted runnable can capture.
                final Address result = address;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(result);
                    }
                });
            }
        });
    }
}
