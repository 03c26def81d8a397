package com.garleno.sharedlibrary.maps;

/**
 * Map passes the clicked polyline to this listener before checking it for null, so the polyline
 * may be null.
 */
public abstract class OnPolylineClickListener {
    //Used by Map implementations in their onClick listeners to pass on the polyline clicked
    public abstract void onPolylineClick(PersistentPolyline polyline);
}
