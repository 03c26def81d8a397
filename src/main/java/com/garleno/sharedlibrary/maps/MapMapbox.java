/*
 * Adapts the shared Map abstraction to the Mapbox SDK by hosting a SupportMapFragment and drawing
 * each marker, marker group and polyline as its own GeoJSON source plus style layer. Drawn
 * instances take numeric string ids from two counters: layer ids name sources and layers, while
 * feature ids key markerHash, markerGroupHash and polylineHash so a tap can be traced back to its
 * object. addLayerAtZIndex keeps all layers and the clickable ones sorted by z-index, and the
 * click listener walks the clickable ones from the top down. A single shared source and layer
 * shows at most one info window, and ImageCache reference-counts bitmaps registered as map images.
 * The drawing and camera methods dereference mapboxMap, so they work only after onMapReady has
 * assigned it.
 */
package com.garleno.sharedlibrary.maps;

import android.Manifest;
import android.arch.lifecycle.Lifecycle;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.garleno.sharedlibrary.R;
import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.UserLocator;
import com.garleno.sharedlibrary.preferences.Preferences;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.MapboxMapOptions;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.mapbox.mapboxsdk.maps.SupportMapFragment;
import com.mapbox.mapboxsdk.maps.UiSettings;
import com.mapbox.mapboxsdk.plugins.locationlayer.LocationLayerPlugin;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.layers.Property;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.services.commons.geojson.BaseFeatureCollection;
import com.mapbox.services.commons.geojson.Feature;
import com.mapbox.services.commons.geojson.FeatureCollection;
import com.mapbox.services.commons.geojson.Point;
import com.mapbox.services.commons.models.Position;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconAllowOverlap;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconAnchor;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconImage;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconOffset;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconRotate;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconRotationAlignment;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconSize;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.textAllowOverlap;

public class MapMapbox extends Map {
    /**
     * Keyed by the feature id of a single marker, so a rendered feature found under a tap resolves
     * to its drawn instance; entries are added in the marker constructor and dropped in remove.
     */
    private HashMap<String, PersistentMarkerDrawnInstanceMapboxSymbolLayer> markerHash = new HashMap<>();
    /**
     * One entry per location of every drawn group, keyed by that location's feature id and holding
     * the group plus the location's index in its list.
     */
    private HashMap<String, PersistentMarkerGroupDrawnInstanceMapboxSymbolLayerIdentifier> markerGroupHash = new HashMap<>();
    /**
     * Keyed by the polyline's feature id (markerIdString), not by its layer id.
     */
    private HashMap<String, PersistentPolylineDrawnInstanceMapbox> polylineHash = new HashMap<>();
    /**
     * All layers added through addLayerAtZIndex, ascending by z-index; it mirrors the order given
     * to the Mapbox style so a new layer can be placed below the first higher one.
     */
    private LinkedList<LayerWrapper> layerWrappers;
    /**
     * Subset of layerWrappers for clickable layers, also ascending by z-index; the click listener
     * walks it backwards to test the topmost first.
     */
    private LinkedList<LayerWrapper> clickableLayerWrappers;
    private ArrayList<String> layerIds = new ArrayList<>();
    /**
     * Layer ids name GeoJSON sources and layers; marker ids name features. Markers, group
     * locations and polylines all take feature ids from markerIdGenerator, so their keys never
     * collide across the three hashes.
     */
    private int layerIdGenerator = 0;
    private int markerIdGenerator = 0;
    private SupportMapFragment mapFragment;
    private MapboxMap mapboxMap;
    private String style;
    private SymbolLayer infoWindowLayer = null;
    private GeoJsonSource infoWindowSource;
    /**
     * Serves as source id, layer id and feature id of the info window; being non-numeric it cannot
     * clash with generated ids, which lets the click handler recognise it by id.
     */
    private String infoWindowLayerName = "map_infowin";
    /**
     * Empty collection put into the info window source to hide it.
     */
    private FeatureCollection noLocations = FeatureCollection.fromFeatures(new ArrayList<Feature>());
    /**
     * The one feature reused for every info window; only its geometry changes, and its id is set
     * to infoWindowLayerName in the constructor.
     */
    private Feature infoWindowLocation = Feature.fromGeometry(Point.fromCoordinates(Position.fromCoordinates(0, 0)));
    /**
     * At most one of these two is non-null, because both showInfoWindow overloads and
     * hideInfoWindow always set them together.
     */
    private PersistentMarker markerWithShownInfoWindow;
    private PersistentMarkerGroupDrawnInstanceMapboxSymbolLayerIdentifier markerGroupWithShownInfoWindow;
    private ImageCache imageCache;

    private AppCompatActivity activity;
    private Lifecycle activityLifecycle;
    private LocationLayerPlugin locationLayerPlugin;

    public MapMapbox(final AppCompatActivity mapActivity, Bundle savedInstanceState, String style, int containerViewId) {
        infoWindowLocation.setId(infoWindowLayerName);
        markerWithShownInfoWindow = null;
        markerGroupWithShownInfoWindow = null;
        imageCache = new ImageCache();
        layerWrappers = new LinkedList<>();
        clickableLayerWrappers = new LinkedList<>();
        activity = mapActivity;
        this.style = style;
        // With no saved state a new fragment is created with the style URL and tagged; after a
        // restore the fragment manager has already recreated it, so it is looked up by the same
        // tag instead of a second one being added.
        if (savedInstanceState == null) {
            FragmentTransaction transaction = mapActivity.getSupportFragmentManager().beginTransaction();
            MapboxMapOptions options = new MapboxMapOptions();
            options.styleUrl(style);
            mapFragment = SupportMapFragment.newInstance(options);
            transaction.add(containerViewId, mapFragment, "com.mapbox.map");
            transaction.commit();
        } else {
            mapFragment = (SupportMapFragment) mapActivity.getSupportFragmentManager().findFragmentByTag("com.mapbox.map");
        }
        activityLifecycle = mapActivity.getLifecycle();
        moveCamera(0, 0, 0, 0, 0);
        // Everything that touches mapboxMap waits for this callback, and the steps inside run in a
        // fixed order ending with mapReady().
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(final MapboxMap readyMapboxMap) {
                // Assigned first because the listener, the plugin and addLayerAtZIndex below all
                // read this field.
                mapboxMap = readyMapboxMap;

                mapboxMap.addOnMapClickListener(new MapboxMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(@NonNull com.mapbox.mapboxsdk.geometry.LatLng point) {
                        // queryRenderedFeatures works in screen coordinates, so the tapped LatLng
                        // is projected once and reused for every layer.
                        PointF screenPoint = mapboxMap.getProjection().toScreenLocation(point);
                        // Topmost clickable layers are checked first
                        Iterator<LayerWrapper> layerListIterator = clickableLayerWrappers.descendingIterator();
                        while (layerListIterator.hasNext()) {
                            LayerWrapper next = layerListIterator.next();
                            // Only features of this one layer are returned; an empty list moves
                            // the search on to the next lower clickable layer.
                            List<Feature> features = mapboxMap.queryRenderedFeatures(screenPoint, next.layerName);
                            if (!features.isEmpty()) {
                                // If several features of the layer lie under the point, only the
                                // first is considered.
                                Feature selectedFeature = features.get(0);
                                String id = selectedFeature.getId();
                                // The id is looked up in all three hashes; since they draw ids
                                // from one counter, at most one lookup can hit.
                                PersistentMarkerDrawnInstanceMapboxSymbolLayer drawnInstance = markerHash.get(id);
                                PersistentMarkerGroupDrawnInstanceMapboxSymbolLayerIdentifier drawnGroupInstance = markerGroupHash.get(id);
                                PersistentPolylineDrawnInstanceMapbox drawnPolylineInstance = polylineHash.get(id);
                                if (drawnInstance != null) {
                                    // A false return from onMarkerClick means the click was not
                                    // consumed, so the marker's info window is shown if it has
                                    // one. Either way the tap ends here and onMapClick is not
                                    // called.
                                    if (!onMarkerClick(drawnInstance.persistentMarker)) {
                                        if (drawnInstance.infoWindowImageName != null) {
                                            showInfoWindow(drawnInstance.infoWindowImageName, drawnInstance.persistentMarker);
                                        }
                                    }
                                    return;
                                } else if (drawnGroupInstance != null) {
                                    // Same rule for groups, passing the index of the tapped
                                    // location so the handler knows which member was hit.
                                    if (!onMarkerGroupClick(drawnGroupInstance.markerGroup.persistentMarkerGroup, drawnGroupInstance.index)) {
                                        if (drawnGroupInstance.markerGroup.infoWindowImageName != null) {
                                            showInfoWindow(drawnGroupInstance.markerGroup.infoWindowImageName, drawnGroupInstance);
                                        }
                                    }
                                    return;
                                } else if (drawnPolylineInstance != null) {
                                    // Polylines have no info window; the tap ends after notifying
                                    // the handler.
                                    onPolylineClick(drawnPolylineInstance.persistentPolyline);
                                    return;
                                } else if (id.equals(infoWindowLayerName)) {
                                    if (markerWithShownInfoWindow != null) {
                                        // onInfoWindowClick returning false closes the window and
                                        // true leaves it open; both end the tap.
                                        if (!onInfoWindowClick(markerWithShownInfoWindow)) {
                                            hideInfoWindow();
                                            return;
                                        } else {
                                            return;
                                        }
                                    } else if (markerGroupWithShownInfoWindow != null) {
                                        if (!onMarkerGroupInfoWindowClick(markerGroupWithShownInfoWindow.markerGroup.persistentMarkerGroup, markerGroupWithShownInfoWindow.index)) {
                                            hideInfoWindow();
                                        }
                                        return;
                                    } else {
                                        // A visible info window owned by neither a marker nor a
                                        // group is cleared, and since no return follows, the loop
                                        // continues to lower layers and may end in onMapClick.
                                        hideInfoWindow();
                                    }
                                }
                            }
                        }
                        // Reached when no clickable layer had a handled feature under the tap; the
                        // Mapbox LatLng is converted to this library's LatLng type.
                        MapMapbox.this.onMapClick(new LatLng(point.getLatitude(), point.getLongitude()));
                    }
                });

                // The location layer is created only when the preference is on and coarse location
                // is granted; otherwise locationLayerPlugin stays null and updateUserLocation does
                // nothing.
                if (Preferences.getDisplayUserLocationPreference()) {
                    if (ContextCompat.checkSelfPermission(StaticApp.getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        locationLayerPlugin = new LocationLayerPlugin((MapView) mapFragment.getView(), mapboxMap, null);
                        locationLayerPlugin.setLocationLayerEnabled(4);
                        // Registered as an observer so the plugin follows the activity's lifecycle
                        // events.
                        activityLifecycle.addObserver(locationLayerPlugin);
                        UserLocator.start();
                    }
                }

                // Starts empty, so no info window is drawn until showInfoWindow puts the shared
                // feature in.
                infoWindowSource = new GeoJsonSource(infoWindowLayerName, noLocations);
                mapboxMap.addSource(infoWindowSource);
                infoWindowLayer = new SymbolLayer(infoWindowLayerName, infoWindowLayerName);
                // The window bitmap's bottom-left corner sits on the point and the offset (-20,
                // -30) moves it left and up, so the window appears above the marker position.
                infoWindowLayer.setProperties(
                        iconAnchor(Property.ICON_ANCHOR_BOTTOM_LEFT)
                );
                infoWindowLayer.setProperties(
                        iconOffset(new Float[]{-20f, -30f})
                );
                // z-index 1e6 keeps the info window above every layer with a lower z-index, and
                // being clickable lets taps on it reach the info window branch of the listener.
                addLayerAtZIndex(infoWindowLayer, infoWindowLayerName, 1e6, true);
                // Called last, so the base class is notified only once mapboxMap, the click
                // listener and the info window layer all exist.
                MapMapbox.this.mapReady();
            }
        });
    }

    /**
     * Swaps the shared layer's image to this marker's rendered window and moves the shared feature
     * onto the marker, so any window shown before disappears. Positions are built longitude first,
     * as GeoJSON requires.
     */
    private void showInfoWindow(String image, PersistentMarker persistentMarker) {
        if (infoWindowLayer != null) {
            infoWindowLayer.setProperties(
                    iconImage(image)
            );
        }
        infoWindowLocation.setGeometry(Point.fromCoordinates(Position.fromCoordinates(persistentMarker.latLng.longitude, persistentMarker.latLng.latitude)));
        infoWindowSource.setGeoJson(infoWindowLocation);
        markerWithShownInfoWindow = persistentMarker;
        markerGroupWithShownInfoWindow = null;
    }

    /**
     * Same as the marker overload, but the position comes from the group's locations list at the
     * stored index, so that index must still be valid for the list.
     */
    private void showInfoWindow(String image, PersistentMarkerGroupDrawnInstanceMapboxSymbolLayerIdentifier persistentMarkerGroupIdentifier) {
        if (infoWindowLayer != null) {
            infoWindowLayer.setProperties(
                    iconImage(image)
            );
        }
        LatLng position = persistentMarkerGroupIdentifier.markerGroup.persistentMarkerGroup.locations.get(persistentMarkerGroupIdentifier.index);
        infoWindowLocation.setGeometry(Point.fromCoordinates(Position.fromCoordinates(position.longitude, position.latitude)));
        infoWindowSource.setGeoJson(infoWindowLocation);
        markerGroupWithShownInfoWindow = persistentMarkerGroupIdentifier;
        markerWithShownInfoWindow = null;
    }

    /**
     * Clears both the image and the feature so nothing is drawn or tappable, then forgets which
     * object owned the window. It uses infoWindowLayer and infoWindowSource, which exist only
     * after onMapReady.
     */
    private void hideInfoWindow() {
        infoWindowLayer.setProperties(
                iconImage("")
        );
        infoWindowSource.setGeoJson(noLocations);
        markerWithShownInfoWindow = null;
        markerGroupWithShownInfoWindow = null;
    }

    /**
     * Registers a layer in z-index order and, if clickable, inserts it into clickableLayerWrappers
     * by the same rule. A new layer goes before the first entry with a strictly greater z-index,
     * so layers with equal z-index stack in the order added, newest on top. Example: existing
     * z-indexes 0, 5 and 1e6; adding one at 5 lands between 5 and 1e6 and is placed below the info
     * window layer through addLayerBelow.
     */
    private void addLayerAtZIndex(Layer layer, String layerName, double zIndex, boolean clickable) {
        LayerWrapper newLayerWrapper = new LayerWrapper(layer, layerName, zIndex);

        if (clickable) {
            ListIterator<LayerWrapper> layerIterator = clickableLayerWrappers.listIterator();
            boolean inserted = false;
            while (layerIterator.hasNext()) {
                LayerWrapper next = layerIterator.next();
                if (next.zIndex > zIndex) {
                    // previous() steps back over the element just returned, so add() inserts the
                    // new wrapper in front of it.
                    layerIterator.previous();
                    layerIterator.add(newLayerWrapper);
                    inserted = true;
                    break;
                }
            }
            // No higher z-index was found, so the layer goes at the end, the top of the clickable
            // order.
            if (!inserted) {
                clickableLayerWrappers.add(newLayerWrapper);
            }
        }

        // Keep layers sorted by z-index and add the new one below the first higher layer
        ListIterator<LayerWrapper> layerIterator = layerWrappers.listIterator();
        while (layerIterator.hasNext()) {
            LayerWrapper next = layerIterator.next();
            if (next.zIndex > zIndex) {
                String nextLayerName = next.layerName;
                layerIterator.previous();
                layerIterator.add(newLayerWrapper);
                // The style gets the same relative placement, directly below the first higher
                // layer, which keeps the map's order matching layerWrappers.
                mapboxMap.addLayerBelow(layer, nextLayerName);
                return;
            }
        }
        // Highest z-index so far: appended to the list and added on top of all existing layers.
        layerWrappers.add(newLayerWrapper);
        mapboxMap.addLayer(layer);
    }

    /**
     * Removes the layer from the style and its wrapper from both lists, matching by object
     * identity; each scan stops at the first match.
     */
    private void removeLayer(Layer layer) {
        mapboxMap.removeLayer(layer);
        ListIterator<LayerWrapper> layerIterator = layerWrappers.listIterator();
        while (layerIterator.hasNext()) {
            LayerWrapper next = layerIterator.next();
            if (next.mapboxLayer == layer) {
                layerIterator.remove();
                break;
            }
        }
        layerIterator = clickableLayerWrappers.listIterator();
        while (layerIterator.hasNext()) {
            LayerWrapper next = layerIterator.next();
            if (next.mapboxLayer == layer) {
                layerIterator.remove();
                break;
            }
        }
    }

    @Override
    protected PersistentMarkerDrawnInstance drawPersistentMarkerOnReadyMap(PersistentMarker persistentMarker) {
        // The constructor does all of the drawing, adding source, layer and hash entry at once.
        return new PersistentMarkerDrawnInstanceMapboxSymbolLayer(persistentMarker);
    }

    @Override
    protected PersistentMarkerGroupDrawnInstance drawPersistentMarkerGroupOnReadyMap(PersistentMarkerGroup persistentMarkerGroup) {
        return new PersistentMarkerGroupDrawnInstanceMapboxSymbolLayer(persistentMarkerGroup);
    }

    @Override
    protected PersistentPolylineDrawnInstance drawPersistentPolylineOnReadyMap(PersistentPolyline persistentPolyline) {
        return new PersistentPolylineDrawnInstanceMapbox(persistentPolyline);
    }

    /**
     * Draws one polyline as a single LineString feature in its own GeoJSON source and LineLayer.
     * Source and layer share layerIdString, while the feature carries markerIdString, the key used
     * in polylineHash.
     */
    class PersistentPolylineDrawnInstanceMapbox extends PersistentPolylineDrawnInstance {
        PersistentPolyline persistentPolyline;
        int layerId, markerId;
        FeatureCollection featureCollection;
        LineLayer lineLayer;
        String layerIdString, markerIdString;
        GeoJsonSource geoJsonSource;

        PersistentPolylineDrawnInstanceMapbox(PersistentPolyline persistentPolyline) {
            this.persistentPolyline = persistentPolyline;
            layerId = layerIdGenerator++;
            layerIdString = Integer.toString(layerId);
            markerId = markerIdGenerator++;
            markerIdString = Integer.toString(markerId);
            // The feature id is embedded here so a tap on the line returns markerIdString for the
            // polylineHash lookup.
            featureCollection = getFeatureCollection(persistentPolyline.vertices, markerIdString);
            geoJsonSource = new GeoJsonSource(layerIdString, featureCollection);
            mapboxMap.addSource(geoJsonSource);
            // The layer must exist before the setters below run, because each of them writes
            // properties onto lineLayer.
            lineLayer = new LineLayer(layerIdString, layerIdString);
            setRoundEnd(persistentPolyline.roundEnd);
            setColor(persistentPolyline.color);
            setWidth(persistentPolyline.width);
            setDashed(persistentPolyline.dashed);
            // Added to the map only after its style properties are set, at the polyline's z-index.
            addLayerAtZIndex(lineLayer, layerIdString, persistentPolyline.zIndex, persistentPolyline.clickable);
            polylineHash.put(markerIdString, this);
        }

        @Override
        void remove() {
            // The layer goes before its source, since the layer renders from that source.
            removeLayer(lineLayer);
            mapboxMap.removeSource(geoJsonSource);
            polylineHash.remove(markerIdString);
        }

        @Override
        void setRoundEnd(boolean round) {
            // Round caps pair with round joins; otherwise flat butt caps are used with bevel
            // joins.
            if (round) {
                lineLayer.setProperties(
                        PropertyFactory.lineCap(Property.LINE_CAP_ROUND),
                        PropertyFactory.lineJoin(Property.LINE_JOIN_ROUND)
                );
            } else {
                lineLayer.setProperties(
                        PropertyFactory.lineCap(Property.LINE_CAP_BUTT),
                        PropertyFactory.lineJoin(Property.LINE_JOIN_BEVEL)
                );
            }
        }

        @Override
        void setPoints(ArrayList<LatLng> points) {
            // Rebuilds the whole collection with the same feature id, so taps keep resolving to
            // this polyline.
            featureCollection = getFeatureCollection(points, markerIdString);
            geoJsonSource.setGeoJson(featureCollection);
        }

        @Override
        void setColor(int color) {
            // The ARGB int is split: the colour is sent fully opaque and its alpha becomes
            // lineOpacity. Example: 0x80FF0000 gives opaque red and alpha 0x80 = 128, opacity
            // 128/255 ≈ 0.50. The & 0xFF removes the sign extension that >> adds when the top bit
            // is set.
            lineLayer.setProperties(PropertyFactory.lineColor(0xFF000000 | color));
            int alpha = (color >> 24) & 0xFF;
            lineLayer.setProperties(PropertyFactory.lineOpacity((float) alpha / 255));
        }

        @Override
        void setWidth(float width) {
            lineLayer.setProperties(PropertyFactory.lineWidth(width));
        }

        @Override
        void setDashed(boolean dashed) {
            if (dashed) {
                // Mapbox dash lengths are multiples of the line width, so dividing by the width
                // keeps the pattern at 5 on and 10 off in the width's units. Example: width 2.5
                // gives dash 2 and gap 6 - 2 = 4, which scale back to 5 and 10.
                float mbDashLength = 5 / persistentPolyline.width;
                lineLayer.setProperties(PropertyFactory.lineDasharray(new Float[]{mbDashLength, 15 / persistentPolyline.width - mbDashLength}));
            } else {
                lineLayer.setProperties(PropertyFactory.lineDasharray(new Float[]{1f}));
            }
        }
    }

    /**
     * Draws all locations of a group as point features in one GeoJSON source and SymbolLayer, so
     * they share icon, rotation, anchor and z-index. Each location gets its own feature id and a
     * markerGroupHash entry holding this instance and the location's index, which is how a tap or
     * info window finds the exact member.
     */
    class PersistentMarkerGroupDrawnInstanceMapboxSymbolLayer extends PersistentMarkerGroupDrawnInstance {
        LinkedList<Feature> markerFeatures = new LinkedList<>();
        LinkedList<String> markerIdStrings = new LinkedList<>();
        /**
         * Bitmaps this instance registered with imageCache; both are released in remove.
         */
        Bitmap currentIcon, infoWindow = null;
        String infoWindowImageName = null;
        PersistentMarkerGroup persistentMarkerGroup;
        int layerId, markerId;
        FeatureCollection markerCoordinates;
        SymbolLayer layer;
        GeoJsonSource geoJsonSource;
        String layerIdString;

        PersistentMarkerGroupDrawnInstanceMapboxSymbolLayer(PersistentMarkerGroup persistentMarkerGroup) {
            this.persistentMarkerGroup = persistentMarkerGroup;
            layerId = layerIdGenerator++;
            layerIdString = Integer.toString(layerId);
            // The index i counts positions in persistentMarkerGroup.locations and is what each
            // identifier stores; updateLocations rebuilds ids and indexes when the locations
            // change.
            ListIterator<LatLng> locationIterator = persistentMarkerGroup.locations.listIterator();
            int i = 0;
            while (locationIterator.hasNext()) {
                markerId = markerIdGenerator++;
                String markerIdString = Integer.toString(markerId);
                LatLng location = locationIterator.next();
                Feature newFeature = Feature.fromGeometry(Point.fromCoordinates(Position.fromCoordinates(location.longitude, location.latitude)));
                newFeature.setId(markerIdString);
                markerFeatures.add(newFeature);
                markerGroupHash.put(markerIdString, new PersistentMarkerGroupDrawnInstanceMapboxSymbolLayerIdentifier(this, i));
                markerIdStrings.add(markerIdString);
                i++;
            }
            // Features are gathered first and published to the source as one collection.
            markerCoordinates = FeatureCollection.fromFeatures(markerFeatures);
            geoJsonSource = new GeoJsonSource(layerIdString, markerCoordinates);
            mapboxMap.addSource(geoJsonSource);
            layer = new SymbolLayer(layerIdString, layerIdString);
            layerIds.add(layerIdString);
            // Icon properties are set only when there is an icon; without one currentIcon stays
            // null, and removeUserOfBitmap later finds no entry for it and does nothing.
            if (persistentMarkerGroup.icon != null) {
                // addUserOfBitmap returns the image name the map knows the bitmap by, adding the
                // image on its first use.
                layer.setProperties(iconImage(imageCache.addUserOfBitmap(persistentMarkerGroup.icon)));
                currentIcon = persistentMarkerGroup.icon;
                // Flat icons are aligned to the map so they rotate with it.
                if (persistentMarkerGroup.flat) {
                    layer.setProperties(
                            iconRotationAlignment(Property.ICON_ROTATION_ALIGNMENT_MAP)
                    );
                }
                layer.setProperties(
                        iconRotate((float) persistentMarkerGroup.bearing)
                );
                // Center anchor puts the icon's middle on the point; otherwise its bottom edge
                // sits on it.
                if (persistentMarkerGroup.anchorCenter) {
                    layer.setProperties(
                            iconAnchor(Property.ICON_ANCHOR_CENTER)
                    );
                } else {
                    layer.setProperties(
                            iconAnchor(Property.ICON_ANCHOR_BOTTOM)
                    );
                }
                // Lets group icons draw over each other and over other symbols instead of being
                // hidden by collision checks; only groups set this.
                if (persistentMarkerGroup.allowOverlap) {
                    layer.setProperties(
                            iconAllowOverlap(true),
                            textAllowOverlap(true)
                    );
                }
            }
            // The scale is applied even without an icon, then the layer is inserted at the group's
            // z-index.
            setIconScale(persistentMarkerGroup.iconScale);
            addLayerAtZIndex(layer, layerIdString, persistentMarkerGroup.zIndex, persistentMarkerGroup.clickable);
            // An info window bitmap is made only when there is a title or snippet; otherwise
            // infoWindowImageName stays null and a tap never shows a window.
            if (persistentMarkerGroup.title != null || persistentMarkerGroup.snippet != null) {
                // Render the info window layout into a bitmap used as a map image
                LayoutInflater inflater = LayoutInflater.from(activity);
                // Inflated without a parent, so its size comes only from the measure and layout
                // calls below.
                View view = inflater.inflate(R.layout.layout_mapbox_info_window, null);
                TextView titleView = view.findViewById(R.id.title);
                if (persistentMarkerGroup.title != null) {
                    titleView.setText(persistentMarkerGroup.title);
                    titleView.setVisibility(View.VISIBLE);
                } else {
                    titleView.setVisibility(View.GONE);
                }
                TextView snippetView = view.findViewById(R.id.snippet);
                if (persistentMarkerGroup.snippet != null) {
                    snippetView.setText(persistentMarkerGroup.snippet);
                    snippetView.setVisibility(View.VISIBLE);
                } else {
                    snippetView.setVisibility(View.GONE);
                }
                // An UNSPECIFIED spec lets the layout take its natural size; layout() then fixes
                // its bounds so draw() has an area to render into.
                int measureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                view.measure(measureSpec, measureSpec);
                int measuredWidth = view.getMeasuredWidth();
                int measuredHeight = view.getMeasuredHeight();
                view.layout(0, 0, measuredWidth, measuredHeight);
                infoWindow = Bitmap.createBitmap(measuredWidth, measuredHeight, Bitmap.Config.ARGB_8888);
                // Cleared to transparent so areas the view does not paint stay see-through on the
                // map.
                infoWindow.eraseColor(Color.TRANSPARENT);
                Canvas canvas = new Canvas(infoWindow);
                view.draw(canvas);
                // Registered once here and reused each time this group's window is shown.
                infoWindowImageName = imageCache.addUserOfBitmap(infoWindow);
            }
        }

        @Override
        void updateLocations(List<LatLng> locations) {
            ListIterator<String> li = markerIdStrings.listIterator();
            while (li.hasNext()) {
                markerGroupHash.remove(li.next());
            }
            markerIdStrings.clear();
            markerFeatures.clear();
            // A shown window for this group is hidden, because its stored index may now point to
            // another location or past the end.
            if (markerGroupWithShownInfoWindow != null) {
                if (markerGroupWithShownInfoWindow.markerGroup == this) {
                    hideInfoWindow();
                }
            }
            ListIterator<LatLng> locationIterator = persistentMarkerGroup.locations.listIterator();
            int i = 0;
            while (locationIterator.hasNext()) {
                markerId = markerIdGenerator++;
                String markerIdString = Integer.toString(markerId);
                LatLng location = locationIterator.next();
                Feature newFeature = Feature.fromGeometry(Point.fromCoordinates(Position.fromCoordinates(location.longitude, location.latitude)));
                newFeature.setId(markerIdString);
                markerFeatures.add(newFeature);
                markerGroupHash.put(markerIdString, new PersistentMarkerGroupDrawnInstanceMapboxSymbolLayerIdentifier(this, i));
                markerIdStrings.add(markerIdString);
                i++;
            }
            markerCoordinates = FeatureCollection.fromFeatures(markerFeatures);
            // The existing source receives the new collection, so the layer, icon and z-index stay
            // as they were.
            geoJsonSource.setGeoJson(markerCoordinates);
        }

        @Override
        void remove() {
            ListIterator<String> li = markerIdStrings.listIterator();
            while (li.hasNext()) {
                markerGroupHash.remove(li.next());
            }
            markerIdStrings.clear();
            if (markerGroupWithShownInfoWindow != null) {
                if (markerGroupWithShownInfoWindow.markerGroup == this) {
                    hideInfoWindow();
                }
            }
            imageCache.removeUserOfBitmap(currentIcon);
            if (infoWindow != null) {
                imageCache.removeUserOfBitmap(infoWindow);
            }
            removeLayer(layer);
            mapboxMap.removeSource(geoJsonSource);
        }

        @Override
        void setIcon(Bitmap bmp) {
            layer.setProperties(iconImage(imageCache.addUserOfBitmap(bmp)));
            imageCache.removeUserOfBitmap(currentIcon);
            currentIcon = bmp;
        }

        @Override
        void setBearing(double bearing) {
            layer.setProperties(
                    iconRotate((float) bearing)
            );
        }

        @Override
        void setFlat(boolean flat) {
            if (flat) {
                layer.setProperties(
                        iconRotationAlignment(Property.ICON_ROTATION_ALIGNMENT_MAP)
                );
            } else {
                layer.setProperties(
                        iconRotationAlignment(Property.ICON_ROTATION_ALIGNMENT_VIEWPORT)
                );
            }
        }

        @Override
        void setIconScale(float iconScale) {
            layer.setProperties(iconSize(iconScale));
        }
    }

    /**
     * Value type of markerGroupHash, pairing a drawn group with the index of one of its locations;
     * the click handler and showInfoWindow read both.
     */
    class PersistentMarkerGroupDrawnInstanceMapboxSymbolLayerIdentifier {
        PersistentMarkerGroupDrawnInstanceMapboxSymbolLayer markerGroup;
        int index;

        PersistentMarkerGroupDrawnInstanceMapboxSymbolLayerIdentifier(PersistentMarkerGroupDrawnInstanceMapboxSymbolLayer markerGroup, int index) {
            this.markerGroup = markerGroup;
            this.index = index;
        }
    }

    /**
     * Draws one marker as a single point feature in its own source and SymbolLayer. Setup mirrors
     * the group version, except that the feature id keys markerHash and there is no overlap
     * option.
     */
    class PersistentMarkerDrawnInstanceMapboxSymbolLayer extends PersistentMarkerDrawnInstance {
        Bitmap currentIcon, infoWindow = null;
        String infoWindowImageName = null;
        PersistentMarker persistentMarker;
        int layerId, markerId;
        Feature markerCoordinates;
        SymbolLayer layer;
        GeoJsonSource geoJsonSource;
        String layerIdString, markerIdString;

        PersistentMarkerDrawnInstanceMapboxSymbolLayer(PersistentMarker persistentMarker) {
            this.persistentMarker = persistentMarker;
            LatLng markerPosition = persistentMarker.latLng;
            layerId = layerIdGenerator++;
            markerId = markerIdGenerator++;
            layerIdString = Integer.toString(layerId);
            markerIdString = Integer.toString(markerId);
            markerCoordinates = Feature.fromGeometry(Point.fromCoordinates(Position.fromCoordinates(markerPosition.longitude, markerPosition.latitude)));
            markerCoordinates.setId(markerIdString);
            // The hash entry is what lets the click handler map this feature id back to the
            // instance.
            markerHash.put(markerIdString, this);
            geoJsonSource = new GeoJsonSource(layerIdString, markerCoordinates);
            mapboxMap.addSource(geoJsonSource);
            layer = new SymbolLayer(layerIdString, layerIdString);
            layerIds.add(layerIdString);
            if (persistentMarker.icon != null) {
                layer.setProperties(iconImage(imageCache.addUserOfBitmap(persistentMarker.icon)));
                currentIcon = persistentMarker.icon;
                if (persistentMarker.flat) {
                    layer.setProperties(
                            iconRotationAlignment(Property.ICON_ROTATION_ALIGNMENT_MAP)
                    );
                }
                layer.setProperties(
                        iconRotate((float) persistentMarker.bearing)
                );
                if (persistentMarker.anchorCenter) {
                    layer.setProperties(
                            iconAnchor(Property.ICON_ANCHOR_CENTER)
                    );
                } else {
                    layer.setProperties(
                            iconAnchor(Property.ICON_ANCHOR_BOTTOM)
                    );
                }
            }
            setIconScale(persistentMarker.iconScale);
            addLayerAtZIndex(layer, layerIdString, persistentMarker.zIndex, persistentMarker.clickable);
            if (persistentMarker.title != null || persistentMarker.snippet != null) {
                // Render the info window layout into a bitmap used as a map image
                LayoutInflater inflater = LayoutInflater.from(activity);
                View view = inflater.inflate(R.layout.layout_mapbox_info_window, null);
                TextView titleView = view.findViewById(R.id.title);
                if (persistentMarker.title != null) {
                    titleView.setText(persistentMarker.title);
                    titleView.setVisibility(View.VISIBLE);
                } else {
                    titleView.setVisibility(View.GONE);
                }
                TextView snippetView = view.findViewById(R.id.snippet);
                if (persistentMarker.snippet != null) {
                    snippetView.setText(persistentMarker.snippet);
                    snippetView.setVisibility(View.VISIBLE);
                } else {
                    snippetView.setVisibility(View.GONE);
                }
                int measureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                view.measure(measureSpec, measureSpec);
                int measuredWidth = view.getMeasuredWidth();
                int measuredHeight = view.getMeasuredHeight();
                view.layout(0, 0, measuredWidth, measuredHeight);
                infoWindow = Bitmap.createBitmap(measuredWidth, measuredHeight, Bitmap.Config.ARGB_8888);
                infoWindow.eraseColor(Color.TRANSPARENT);
                Canvas canvas = new Canvas(infoWindow);
                view.draw(canvas);
                infoWindowImageName = imageCache.addUserOfBitmap(infoWindow);
            }
        }

        @Override
        LatLng getLatLng() {
            return null;
        }

        @Override
        void moveTo(double latitude, double longitude) {
            markerCoordinates.setGeometry(Point.fromCoordinates(Position.fromCoordinates(longitude, latitude)));
            geoJsonSource.setGeoJson(markerCoordinates);
            if (markerWithShownInfoWindow == persistentMarker) {
                hideInfoWindow();
            }
        }

        @Override
        void remove() {
            markerHash.remove(markerIdString);
            if (markerWithShownInfoWindow == persistentMarker) {
                hideInfoWindow();
            }
            imageCache.removeUserOfBitmap(currentIcon);
            if (infoWindow != null) {
                imageCache.removeUserOfBitmap(infoWindow);
            }
            removeLayer(layer);
            mapboxMap.removeSource(geoJsonSource);
        }

        @Override
        void setIcon(Bitmap bmp) {
            layer.setProperties(iconImage(imageCache.addUserOfBitmap(bmp)));
            imageCache.removeUserOfBitmap(currentIcon);
            currentIcon = bmp;
        }

        @Override
        void setBearing(double bearing) {
            layer.setProperties(
                    iconRotate((float) bearing)
            );
        }

        @Override
        void setFlat(boolean flat) {
            if (flat) {
                layer.setProperties(
                        iconRotationAlignment(Property.ICON_ROTATION_ALIGNMENT_MAP)
                );
            } else {
                layer.setProperties(
                        iconRotationAlignment(Property.ICON_ROTATION_ALIGNMENT_VIEWPORT)
                );
            }
        }

        @Override
        void setIconScale(float iconScale) {
            layer.setProperties(iconSize(iconScale));
        }
    }

    /**
     * Builds the GeoJSON text for one LineString feature with the given id and parses it.
     * Coordinates are written longitude first. Example: points (lat 1, lng 2) and (lat 3, lng 4)
     * with id "7" give coordinates [[2.0,1.0],[4.0,3.0]] and id "7". An empty list yields an empty
     * coordinates array.
     */
    private static FeatureCollection getFeatureCollection(List<LatLng> positions, String id) {
        StringBuilder jsonBuilder = new StringBuilder();
        jsonBuilder.append("{\"type\":\"FeatureCollection\",\"features\":[{\"type\":\"Feature\",\"geometry\":{\"type\":\"LineString\",\"coordinates\":[");
        ListIterator<LatLng> listIterator = positions.listIterator();
        while (listIterator.hasNext()) {
            LatLng position = listIterator.next();
            jsonBuilder.append('[');
            jsonBuilder.append(position.longitude);
            jsonBuilder.append(',');
            jsonBuilder.append(position.latitude);
            jsonBuilder.append(']');
            // Commas go only between pairs, never after the last.
            if (listIterator.hasNext()) {
                jsonBuilder.append(',');
            }
        }
        jsonBuilder.append("]},\"properties\":{},\"id\":\"");
        jsonBuilder.append(id);
        jsonBuilder.append("\"}]}");
        return BaseFeatureCollection.fromJson(jsonBuilder.toString());
    }

    @Override
    public void setPaddingOnReadyMap(int left, int top, int right, int bottom) {
        UiSettings uiSettings = mapboxMap.getUiSettings();
        uiSettings.setCompassMargins(left, top, right, bottom);
        uiSettings.setAttributionMargins(left, top, right, bottom);
        uiSettings.setLogoMargins(left, top, right, bottom);
    }

    @Override
    protected void moveCameraOnReadyMap(CameraPosition newPosition) {
        mapboxMap.setCameraPosition(new com.mapbox.mapboxsdk.camera.CameraPosition.Builder()
                .target(new com.mapbox.mapboxsdk.geometry.LatLng(newPosition.latitude, newPosition.longitude))
                .zoom(newPosition.zoom)
                .bearing(newPosition.bearing)
                .tilt(newPosition.tilt)
                .build());
    }

    @Override
    protected CameraPosition getCameraPositionOnReadyMap() {
        // Reverse of moveCameraOnReadyMap: the Mapbox position is converted back field by field.
        com.mapbox.mapboxsdk.camera.CameraPosition currentPosition = mapboxMap.getCameraPosition();
        return new CameraPosition(currentPosition.target.getLatitude(), currentPosition.target.getLongitude(), currentPosition.zoom, currentPosition.bearing, currentPosition.tilt);
    }

    @Override
    public void updateUserLocation(Location location) {
        if (locationLayerPlugin != null) {
            locationLayerPlugin.forceLocationUpdate(location);
        }
    }

    @Override
    public String getStyleUrl() {
        return this.style;
    }

    @Override
    public MapboxMap getMapboxMap() {
        return mapboxMap;
    }

    @Override
    protected void setTiltGestureEnabledOnReadyMap(boolean enabled) {
        mapboxMap.getUiSettings().setTiltGesturesEnabled(enabled);
    }

    @Override
    protected void setDoubleTapGestureEnabledOnReadyMap(boolean enabled) {
        mapboxMap.getUiSettings().setDoubleTapGesturesEnabled(enabled);
    }

    @Override
    protected void setRotateGestureEnabledOnReadyMap(boolean enabled) {
        mapboxMap.getUiSettings().setRotateGesturesEnabled(enabled);
    }

    @Override
    protected void setScrollGestureEnabledOnReadyMap(boolean enabled) {
        mapboxMap.getUiSettings().setScrollGesturesEnabled(enabled);
    }

    @Override
    protected void setZoomGestureEnabledOnReadyMap(boolean enabled) {
        mapboxMap.getUiSettings().setZoomGesturesEnabled(enabled);
    }

    /**
     * Links a Mapbox layer to its z-index and to the name that addLayerBelow uses when placing
     * other layers beneath it.
     */
    private class LayerWrapper {
        double zIndex;
        Layer mapboxLayer;
        String layerName;

        LayerWrapper(Layer mapboxLayer, String layerName, double zIndex) {
            this.zIndex = zIndex;
            this.mapboxLayer = mapboxLayer;
            this.layerName = layerName;
        }
    }

    // Reference-counted map images; unused ones are kept until the eldest exceed the limit
    private class ImageCache {
        /**
         * Limits only the unused images kept on the map; images still in use are never evicted.
         */
        private int MAX_ENTRIES = 50;
        private int imageIdGenerator = 0;
        /**
         * Insertion-ordered, so the eldest entry is the image unused the longest.
         * removeEldestEntry runs after each put; when the 51st unused image arrives, the eldest is
         * removed from the style and from imagesAndUsers too, so a later use registers it again
         * under a new id.
         */
        private LinkedHashMap<Bitmap, IdAndRefCount> unusedImages = new LinkedHashMap<Bitmap, IdAndRefCount>() {
            @Override
            protected boolean removeEldestEntry(java.util.Map.Entry<Bitmap, IdAndRefCount> eldest) {
                boolean overLimit = size() > MAX_ENTRIES;
                if (overLimit) {
                    mapboxMap.removeImage(eldest.getValue().id);
                    imagesAndUsers.remove(eldest.getKey());
                }
                return overLimit;
            }
        };
        /**
         * Every image currently on the map, used or not, with its name and count.
         */
        private HashMap<Bitmap, IdAndRefCount> imagesAndUsers = new HashMap<>();

        /**
         * Returns the map image name for bmp. A new bitmap gets a fresh id, is added to the map
         * and starts at count 1; a known one keeps its id, and if it was unused it leaves
         * unusedImages as its count goes from 0 to 1. Example: two markers sharing bitmap B both
         * get id "0", and its count reaches 2.
         */
        String addUserOfBitmap(Bitmap bmp) {
            IdAndRefCount value = imagesAndUsers.get(bmp);
            if (value == null) {
                value = new IdAndRefCount();
                mapboxMap.addImage(value.id, bmp);
                imagesAndUsers.put(bmp, value);
            } else {
                if (value.referenceCount == 0) {
                    unusedImages.remove(bmp);
                }
                value.referenceCount++;
            }
            return value.id;
        }

        /**
         * Decrements the count; at zero the image stays on the map but joins unusedImages, where
         * it may later be evicted. Bitmaps without an entry, including null or evicted ones, are
         * ignored.
         */
        void removeUserOfBitmap(Bitmap bmp) {
            IdAndRefCount value = imagesAndUsers.get(bmp);
            if (value != null) {
                value.referenceCount--;
                if (value.referenceCount == 0) {
                    unusedImages.put(bmp, value);
                }
            }
        }

        private class IdAndRefCount {
            /**
             * Ids come from the enclosing cache's counter, so each image added gets a distinct
             * name; the count starts at 1 for the caller that created it.
             */
            String id = Integer.toString(imageIdGenerator++);
            int referenceCount = 1;
        }
    }
}
