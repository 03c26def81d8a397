package com.garleno.sharedlibrary.maps;

public abstract class OnMarkerClickListener {
    //Used by Map implementations to pass on the marker clicked; returns true if the click was handled
    public abstract boolean onMarkerClick(PersistentMarker marker);
}
