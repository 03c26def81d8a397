package com.garleno.sharedlibrary.maps;

public abstract class OnMapClickListener {
    //Used by Map implementations to pass on the position of a click on the map
    public abstract void onMapClick(LatLng clickLatLng);
}
