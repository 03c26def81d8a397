// Stand-in for the Mapbox Android SDK's LineLayer, written from the app's callers.
package com.mapbox.mapboxsdk.style.layers;

public class LineLayer extends Layer {
    public LineLayer(String id, String sourceId) {
        super(id, sourceId);
    }
}
