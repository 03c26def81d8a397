// Stand-in for the Mapbox Android SDK's MapboxMap, written from the app's callers.
package com.mapbox.mapboxsdk.maps;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.services.commons.geojson.Feature;
import com.mapbox.services.commons.geojson.Geometry;
import com.mapbox.services.commons.geojson.LineString;
import com.mapbox.services.commons.geojson.Point;
import com.mapbox.services.commons.models.Position;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * The map's state: its camera, sources, layers (bottom to top) and images, as the app set them.
 */
public class MapboxMap {
    /**
     * How far from a screen point, in pixels, a point or a line still counts as rendered there.
     */
    private static final float QUERY_TOLERANCE = 20;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Projection projection;
    private final UiSettings uiSettings = new UiSettings();
    private final ArrayList<OnMapClickListener> mapClickListeners = new ArrayList<>();
    private final HashMap<String, GeoJsonSource> sources = new HashMap<>();
    private final ArrayList<Layer> layers = new ArrayList<>();
    private final HashMap<String, Bitmap> images = new HashMap<>();
    private CameraPosition cameraPosition = new CameraPosition.Builder().build();

    MapboxMap(MapView mapView) {
        projection = new Projection(this, mapView);
    }

    public interface OnMapClickListener {
        void onMapClick(@NonNull LatLng point);
    }

    public void addOnMapClickListener(OnMapClickListener listener) {
        mapClickListeners.add(listener);
    }

    void click(PointF screenPoint) {
        final LatLng point = projection.fromScreenLocation(screenPoint);
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (OnMapClickListener listener : new ArrayList<>(mapClickListeners)) {
                    listener.onMapClick(point);
                }
            }
        });
    }

    public Projection getProjection() {
        return projection;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void setCameraPosition(CameraPosition cameraPosition) {
        this.cameraPosition = cameraPosition;
    }

    public void moveCamera(CameraUpdate update) {
        cameraPosition = update.getCameraPosition(this);
    }

    public void addSource(GeoJsonSource source) {
        // A second source with an id already added silently replaces the first here; Mapbox throws
        // instead.
        sources.put(source.getId(), source);
    }

    public void removeSource(GeoJsonSource source) {
        sources.remove(source.getId());
    }

    public void addLayer(Layer layer) {
        layers.add(layer);
    }

    /**
     * Puts the layer just under the layer with the id given, or on top when there is none.
     */
    public void addLayerBelow(Layer layer, String below) {
        for (int i = 0; i < layers.size(); i++) {
            if (layers.get(i).getId().equals(below)) {
                layers.add(i, layer);
                return;
            }
        }
        layers.add(layer);
    }

    public void removeLayer(Layer layer) {
        layers.remove(layer);
    }

    public void addImage(String name, Bitmap image) {
        images.put(name, image);
    }

    public void removeImage(String name) {
        images.remove(name);
    }

    /**
     * The features of the named layers' sources that lie near the screen point, topmost layer
     * first: points within the tolerance of the point, lines with a segment within it.
     */
    public List<Feature> queryRenderedFeatures(PointF point, String... layerIds) {
        List<String> wanted = Arrays.asList(layerIds);
        ArrayList<Feature> found = new ArrayList<>();
        for (int i = layers.size() - 1; i >= 0; i--) {
            Layer layer = layers.get(i);
            GeoJsonSource source = sources.get(layer.getSourceId());
            if (!wanted.contains(layer.getId()) || source == null) {
                continue;
            }
            for (Feature feature : source.getFeatures()) {
                // Hits are measured from the feature's geometry with a fixed 20 px reach, and only
                // Point and LineString can ever match. Mapbox tests what the layer actually
                // renders, so polygons, icon sizes and line widths count there but not in this
                // stub.
                if (distance(point, feature.getGeometry()) <= QUERY_TOLERANCE) {
                    found.add(feature);
                }
            }
        }
        return found;
    }

    private double distance(PointF point, Geometry geometry) {
        if (geometry instanceof Point) {
            PointF screen = toScreen(((Point) geometry).getCoordinates());
            return Math.hypot(screen.x - point.x, screen.y - point.y);
        }
        double nearest = Double.POSITIVE_INFINITY;
        if (geometry instanceof LineString) {
            List<Position> positions = ((LineString) geometry).getCoordinates();
            for (int i = 0; i + 1 < positions.size(); i++) {
                nearest = Math.min(nearest, segmentDistance(point, toScreen(positions.get(i)), toScreen(positions.get(i + 1))));
            }
        }
        return nearest;
    }

    private PointF toScreen(Position position) {
        return projection.toScreenLocation(new LatLng(position.getLatitude(), position.getLongitude()));
    }

    private static double segmentDistance(PointF p, PointF a, PointF b) {
        double dx = b.x - a.x;
        double dy = b.y - a.y;
        double lengthSquared = dx * dx + dy * dy;
        double t = lengthSquared == 0 ? 0 : ((p.x - a.x) * dx + (p.y - a.y) * dy) / lengthSquared;
        t = Math.max(0, Math.min(1, t));
        return Math.hypot(a.x + t * dx - p.x, a.y + t * dy - p.y);
    }
}
