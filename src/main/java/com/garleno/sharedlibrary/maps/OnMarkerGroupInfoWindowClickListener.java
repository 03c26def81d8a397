package com.garleno.sharedlibrary.maps;

public abstract class OnMarkerGroupInfoWindowClickListener {
    //Used by Map implementations to pass on the marker group and index whose info window was clicked
    public abstract boolean onInfoWindowClick(PersistentMarkerGroup markerGroup, int markerIndex);
}
