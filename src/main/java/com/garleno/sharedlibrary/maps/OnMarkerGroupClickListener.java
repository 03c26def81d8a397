package com.garleno.sharedlibrary.maps;

public abstract class OnMarkerGroupClickListener {
    //Used by Map implementations to pass on the marker group and the index of the marker clicked
    public abstract boolean onMarkerGroupClick(PersistentMarkerGroup markerGroup, int markerIndex);
}
