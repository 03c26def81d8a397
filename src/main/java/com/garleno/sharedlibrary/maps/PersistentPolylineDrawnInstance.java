/*
 * Backend side of a drawn polyline. PersistentPolyline forwards new points, style changes and
 * removal through these methods.
 */
package com.garleno.sharedlibrary.maps;

import java.util.ArrayList;

abstract class PersistentPolylineDrawnInstance {
    abstract void setPoints(ArrayList<LatLng> vertices);

    abstract void setColor(int color);

    abstract void setWidth(float width);

    abstract void setDashed(boolean dashed);

    abstract void setRoundEnd(boolean roundEnd);

    abstract void remove();
}
