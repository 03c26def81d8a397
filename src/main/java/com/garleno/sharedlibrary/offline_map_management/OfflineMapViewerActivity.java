/*
 * Shows a previously chosen offline map region outlined by a rectangle and frames the camera on it
 * once. The region and its style are read from StaticVariables.selectedMap, so that must be set
 * before this activity starts. onCreate builds the map and draws the outline. render then waits
 * until the map is ready and moves the camera a single time, tracked by the moved flag.
 */
package com.garleno.sharedlibrary.offline_map_management;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.garleno.sharedlibrary.PeriodicRenderingActivity;
import com.garleno.sharedlibrary.R;
import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.maps.LatLng;
import com.garleno.sharedlibrary.maps.Map;
import com.garleno.sharedlibrary.maps.MapMapbox;
import com.garleno.sharedlibrary.maps.PersistentPolyline;
import com.garleno.sharedlibrary.preferences.MapStyleEncoder;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;

import java.util.ArrayList;

public class OfflineMapViewerActivity extends PeriodicRenderingActivity {
    //Android
    AppCompatActivity activity = this;

    //Shared
    StaticApp app;

    //Maps
    Map map;

    /**
     * Set once the camera has been fitted to the region, so later render calls leave the camera
     * wherever the user puts it.
     */
    boolean moved = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Basic GUI setup.
        setContentView(R.layout.activity_offline_map_viewer);

        // Get the shared app singleton.
        app = StaticApp.getInstance();

        // Initialize the map.
        String mapboxMapStyle = MapStyleEncoder.getMapboxMapStyle(StaticVariables.selectedMap.mapStyle, "mapbox://styles/mapbox/satellite-v9");
        map = new MapMapbox(this, savedInstanceState, mapboxMapStyle, R.id.map);

        // Display the boundaries of the region.
        LatLngBounds bounds = StaticVariables.selectedMap.region.getDefinition().getBounds();
        // The corners run SW, NW, NE, SE and back to SW to close the rectangle, and the extra NW
        // point retraces the west edge a second time.
        ArrayList<LatLng> areaBoundary = new ArrayList<>(5);
        areaBoundary.add(new LatLng(bounds.getSouthWest().getLatitude(), bounds.getSouthWest().getLongitude()));
        areaBoundary.add(new LatLng(bounds.getNorthWest().getLatitude(), bounds.getNorthWest().getLongitude()));
        areaBoundary.add(new LatLng(bounds.getNorthEast().getLatitude(), bounds.getNorthEast().getLongitude()));
        areaBoundary.add(new LatLng(bounds.getSouthEast().getLatitude(), bounds.getSouthEast().getLongitude()));
        areaBoundary.add(new LatLng(bounds.getSouthWest().getLatitude(), bounds.getSouthWest().getLongitude()));
        areaBoundary.add(new LatLng(bounds.getNorthWest().getLatitude(), bounds.getNorthWest().getLongitude()));
        // Both polylines follow the same path, so the 3-wide white line lies within the width of
        // the 5-wide black one.
        PersistentPolyline areaBoundaryOuterPolyline = (new PersistentPolyline(areaBoundary)).color(Color.BLACK).width(5);
        PersistentPolyline areaBoundaryInnerPolyline = (new PersistentPolyline(areaBoundary)).color(Color.WHITE).width(3);
        map.drawPolyline(areaBoundaryOuterPolyline);
        map.drawPolyline(areaBoundaryInnerPolyline);
    }

    protected void render() {
        // Force the camera to move.
        if (map.isMapReady() && !moved) {
            moved = true;
            // Fits the region bounds into view with 20 pixels of padding on each side.
            map.getMapboxMap().moveCamera(CameraUpdateFactory.newLatLngBounds(StaticVariables.selectedMap.region.getDefinition().getBounds(), 20 /*padding*/));
        }
    }
}
