// Stand-in for the Mapbox Android SDK's style Layer, written from the app's callers.
package com.mapbox.mapboxsdk.style.layers;

import java.util.HashMap;

/**
 * A style layer: its id, the id of the source whose features it shows, and its properties by name.
 */
public abstract class Layer {
    private final String id;
    private final String sourceId;
    private final HashMap<String, Object> properties = new HashMap<>();

    protected Layer(String id, String sourceId) {
        this.id = id;
        this.sourceId = sourceId;
    }

    public String getId() {
        return id;
    }

    public String getSourceId() {
        return sourceId;
    }

    public void setProperties(PropertyValue<?>... values) {
        for (PropertyValue<?> value : values) {
            properties.put(value.name, value.value);
        }
    }
}
