/*
 * Contract for a map backend's drawing of a marker group. PersistentMarkerGroup forwards new
 * locations, style changes and removal through it.
 */
package com.garleno.sharedlibrary.maps;

import android.graphics.Bitmap;

import java.util.List;

abstract class PersistentMarkerGroupDrawnInstance {
    abstract void updateLocations(List<LatLng> locations);

    abstract void remove();

    abstract void setIcon(Bitmap bmp);

    abstract void setIconScale(float scale);

    abstract void setBearing(double bearing);

    abstract void setFlat(boolean flat);
}
