// Stand-in for the Mapbox Android SDK's SymbolLayer, written from the app's callers.
package com.mapbox.mapboxsdk.style.layers;

public class SymbolLayer extends Layer {
    public SymbolLayer(String id, String sourceId) {
        super(id, sourceId);
    }
}
