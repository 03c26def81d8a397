// Stand-in for the Mapbox Android SDK's GeoJsonSource, written from the app's callers.
package com.mapbox.mapboxsdk.style.sources;

import com.mapbox.services.commons.geojson.Feature;
import com.mapbox.services.commons.geojson.FeatureCollection;

import java.util.Collections;
import java.util.List;

/**
 * Holds either one feature or a feature collection, as last set by the app.
 */
public class GeoJsonSource {
    private final String id;
    private List<Feature> features;

    public GeoJsonSource(String id, Feature feature) {
        this.id = id;
        setGeoJson(feature);
    }

    public GeoJsonSource(String id, FeatureCollection featureCollection) {
        this.id = id;
        setGeoJson(featureCollection);
    }

    public String getId() {
        return id;
    }

    public void setGeoJson(Feature feature) {
        features = Collections.singletonList(feature);
    }

    public void setGeoJson(FeatureCollection featureCollection) {
        features = featureCollection.getFeatures();
    }

    public List<Feature> getFeatures() {
        return features;
    }
}
