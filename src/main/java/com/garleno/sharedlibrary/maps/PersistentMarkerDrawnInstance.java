/*
 * Contract a map backend implements for one drawn marker. PersistentMarker forwards its moves,
 * style changes and removal through it and reads the position back.
 */
package com.garleno.sharedlibrary.maps;

import android.graphics.Bitmap;

abstract class PersistentMarkerDrawnInstance {
    abstract LatLng getLatLng();

    abstract void moveTo(double latitude, double longitude);

    abstract void setIcon(Bitmap bmp);

    abstract void setBearing(double bearing);

    abstract void setFlat(boolean flat);

    abstract void setIconScale(float scale);

    abstract void remove();
}
