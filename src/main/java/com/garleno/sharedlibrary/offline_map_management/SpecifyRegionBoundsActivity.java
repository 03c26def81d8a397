/*
 * Lets the user pan and zoom a satellite map to choose an area for offline use, either handing it
 * back to the previous screen or downloading it directly. When the activity pauses, the visible
 * bounds and camera position are written to StaticVariables. SpecifyNewRegionActivity reads the
 * bounds from there, and onCreate here restores the camera on the next visit. render keeps the SD
 * and HD download buttons in step with the zoom level. A click on either button captures the
 * visible bounds, reverse geocodes the camera centre for a name, asks the shared download manager
 * to fetch the region and closes the activity.
 */
package com.garleno.sharedlibrary.offline_map_management;

import android.location.Address;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garleno.sharedlibrary.PeriodicRenderingActivity;
import com.garleno.sharedlibrary.R;
import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.geocoding.ReverseGeocodingResultCallback;
import com.garleno.sharedlibrary.maps.LatLng;
import com.garleno.sharedlibrary.maps.Map;
import com.garleno.sharedlibrary.maps.MapMapbox;
import com.garleno.sharedlibrary.maps.OnMapClickListener;
import com.garleno.sharedlibrary.preferences.Preferences;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;

public class SpecifyRegionBoundsActivity extends PeriodicRenderingActivity {
    //State
    double downloadRegionZoom = 12;
    /**
     * Non-null from a download button click until the geocoding callback runs; while it is set,
     * render keeps both download buttons hidden so a second click cannot start another download.
     */
    LatLngBounds downloadRegionBounds = null;

    //Maps
    public Map map;

    //Widgets
    ImageView downloadButtonSd;
    ProgressBar geocodingProgressSd;
    ImageView downloadButtonHd;
    ProgressBar geocodingProgressHd;
    TextView zoomLevel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Basic GUI setup.
        setContentView(R.layout.activity_specify_region_bounds);

        // Widget initialization.
        downloadButtonSd = findViewById(R.id.download_button_sd);
        geocodingProgressSd = findViewById(R.id.geocoding_progress_bar_sd);
        downloadButtonHd = findViewById(R.id.download_button_hd);
        geocodingProgressHd = findViewById(R.id.geocoding_progress_bar_hd);
        zoomLevel = findViewById(R.id.zoom_level);

        // Initialize the map.
        map = new MapMapbox(this, savedInstanceState, "mapbox://styles/mapbox/satellite-streets-v10", getContainerId());

        // Show a Toast if the map is clicked.
        map.setOnMapClickListener(new OnMapClickListener() {
            @Override
            public void onMapClick(LatLng point) {
                Toast toast = Toast.makeText(StaticApp.getContext(), StaticApp.getStr(R.string.select_region_bounds_instructions), Toast.LENGTH_LONG);
                toast.show();
            }
        });

        // If camera position has been saved before, move to that position.
        if (StaticVariables.newRegionCameraPosition != null) {
            map.moveCamera(StaticVariables.newRegionCameraPosition);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Toast toast = Toast.makeText(StaticApp.getContext(), StaticApp.getStr(R.string.select_region_bounds_instructions), Toast.LENGTH_LONG);
        toast.show();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Skipped when the underlying Mapbox map is not available, which leaves the previously
        // saved bounds and camera unchanged.
        if (map.getMapboxMap() != null) {
            // The region saved is exactly what is on screen at the moment of leaving.
            StaticVariables.newRegionBounds = map.getMapboxMap().getProjection().getVisibleRegion().latLngBounds;
            StaticVariables.newRegionCameraPosition = map.getCameraPosition();
        }
    }

    protected void render() {
        // Display the download buttons, if the zoom level is high enough.
        if (map.getCameraPosition().zoom > 12 && downloadRegionBounds == null) {
            downloadButtonSd.setVisibility(View.VISIBLE);
            if (map.getCameraPosition().zoom > 15.5) {
                downloadButtonHd.setVisibility(View.VISIBLE);
            } else {
                downloadButtonHd.setVisibility(View.INVISIBLE);
            }
        } else {
            downloadButtonSd.setVisibility(View.INVISIBLE);
            downloadButtonHd.setVisibility(View.INVISIBLE);
        }
        zoomLevel.setText(Double.toString(map.getCameraPosition().zoom));
    }

    public void onClickDownloadSd(View view) {
        downloadRegionZoom = map.getCameraPosition().zoom;
        // The bounds are captured at click time, so moving the camera while geocoding runs does
        // not change the area that gets downloaded.
        downloadRegionBounds = map.getMapboxMap().getProjection().getVisibleRegion().latLngBounds;

        downloadButtonSd.setVisibility(View.INVISIBLE);
        geocodingProgressSd.setVisibility(View.VISIBLE);

        // Name the region after the reverse geocoded address, then start the download.
        StaticApp.getInstance().geocoder.reverseGeocode(map.getCameraPosition().latitude, map.getCameraPosition().longitude, new ReverseGeocodingResultCallback() {
            @Override
            public void onResult(@Nullable Address address) {
                double minZoom = 12;
                double maxZoom = 16;
                if (address != null && address.getAddressLine(0) != null) {
                    StaticApp.getInstance().offlineMapDownloadManager.downloadNewRegion(downloadRegionBounds, minZoom, maxZoom, Preferences.MAPBOX_SATELLITE, address.getAddressLine(0));
                } else {
                    StaticApp.getInstance().offlineMapDownloadManager.downloadNewRegion(downloadRegionBounds, minZoom, maxZoom, Preferences.MAPBOX_SATELLITE, StaticApp.getStr(R.string.offline_region));
                }
                // Cleared before finishing, so the pending state does not outlive this request.
                downloadRegionBounds = null;
                finish();
            }
        });
    }

    public void onClickDownloadHd(View view) {
        downloadRegionZoom = map.getCameraPosition().zoom;
        downloadRegionBounds = map.getMapboxMap().getProjection().getVisibleRegion().latLngBounds;

        downloadButtonHd.setVisibility(View.INVISIBLE);
        geocodingProgressHd.setVisibility(View.VISIBLE);

        // Name the region after the reverse geocoded address, then start the download.
        StaticApp.getInstance().geocoder.reverseGeocode(map.getCameraPosition().latitude, map.getCameraPosition().longitude, new ReverseGeocodingResultCallback() {
            @Override
            public void onResult(@Nullable Address address) {
                double minZoom = 12;
                double maxZoom = 20;
                if (address != null && address.getAddressLine(0) != null) {
                    StaticApp.getInstance().offlineMapDownloadManager.downloadNewRegion(downloadRegionBounds, minZoom, maxZoom, Preferences.MAPBOX_SATELLITE, address.getAddressLine(0));
                } else {
                    StaticApp.getInstance().offlineMapDownloadManager.downloadNewRegion(downloadRegionBounds, minZoom, maxZoom, Preferences.MAPBOX_SATELLITE, StaticApp.getStr(R.string.offline_region));
                }
                downloadRegionBounds = null;
                finish();
            }
        });
    }

    /**
     * The map is created in the view with this id; a subclass can override it to place the map in
     * a different container.
     */
    protected int getContainerId() {
        return R.id.map;
    }
}
