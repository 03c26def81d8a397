package com.garleno.sharedlibrary.geocoding;

import android.location.Address;
import android.support.annotation.Nullable;

/**
 * Receives a reverse geocoding result on the UI thread; null when nothing was found.
 */
public interface ReverseGeocodingResultCallback {
    void onResult(@Nullable Address address);
}
