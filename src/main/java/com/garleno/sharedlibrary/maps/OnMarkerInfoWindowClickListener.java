package com.garleno.sharedlibrary.maps;

public abstract class OnMarkerInfoWindowClickListener {
    //Used by Map implementations to pass on the marker whose info window was clicked
    public abstract boolean onInfoWindowClick(PersistentMarker marker);
}
