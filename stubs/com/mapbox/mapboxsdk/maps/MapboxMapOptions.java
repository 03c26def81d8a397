// Stand-in for the Mapbox Android SDK's MapboxMapOptions, written from the app's callers.
package com.mapbox.mapboxsdk.maps;

public class MapboxMapOptions {
    private String styleUrl;

    public MapboxMapOptions styleUrl(String styleUrl) {
        this.styleUrl = styleUrl;
        return this;
    }
}
