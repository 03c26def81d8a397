/*
 * Collects the settings for a new offline region: a name, a map style, a zoom-level choice and the
 * bounds picked in SpecifyRegionBoundsActivity. The bounds arrive through
 * StaticVariables.newRegionBounds, which that activity writes when it pauses. onResume rereads
 * them each time this screen returns to the front and refreshes the description, the suggested
 * name and the download button. Changing either spinner, or going off to pick bounds, calls
 * resetDownloadButton. That discards a download object that is not downloading but leaves one that
 * is still downloading alone.
 */
package com.garleno.sharedlibrary.offline_map_management;

import android.content.Intent;
import android.location.Address;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.garleno.sharedlibrary.R;
import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.geocoding.ReverseGeocodingResultCallback;

public class SpecifyNewRegionActivity extends AppCompatActivity {
    //State
    String geocodedRegionName = null;

    //Progress
    OfflineMapDownload offlineMapDownload = null;

    //Widgets
    EditText regionName;
    TextView regionBoundsDescription;
    Spinner mapStyleSpinner;
    Spinner zoomLevelsSpinner;
    Button downloadButton;
    TextView downloadProgressText;
    ProgressBar downloadProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Basic GUI setup.
        setContentView(R.layout.activity_specify_new_region);

        // Widget initialization.
        regionName = findViewById(R.id.region_name);
        regionBoundsDescription = findViewById(R.id.region_bounds_description);
        mapStyleSpinner = findViewById(R.id.map_styles_spinner);
        zoomLevelsSpinner = findViewById(R.id.zoom_levels_spinner);
        downloadButton = findViewById(R.id.download_button);
        downloadProgressText = findViewById(R.id.download_progress_text);
        downloadProgressBar = findViewById(R.id.download_progress_bar);

        // Initialize the map style spinner.
        ArrayAdapter<CharSequence> mapStyleAdapter = ArrayAdapter.createFromResource(this,
                R.array.downloadable_map_styles, R.layout.spinner_item);
        mapStyleAdapter.setDropDownViewResource(R.layout.spinner_item);
        mapStyleSpinner.setAdapter(mapStyleAdapter);
        mapStyleSpinner.setSelection(0);

        // Initialize the zoom level spinner.
        ArrayAdapter<CharSequence> zoomLevelAdapter = ArrayAdapter.createFromResource(this,
                R.array.zoom_levels, R.layout.spinner_item);
        zoomLevelAdapter.setDropDownViewResource(R.layout.spinner_item);
        zoomLevelsSpinner.setAdapter(zoomLevelAdapter);
        zoomLevelsSpinner.setSelection(0);

        // Prepare to reset the download button when the spinners are changed.
        AdapterView.OnItemSelectedListener onItemSelectedListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                resetDownloadButton();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        };
        mapStyleSpinner.setOnItemSelectedListener(onItemSelectedListener);
        zoomLevelsSpinner.setOnItemSelectedListener(onItemSelectedListener);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (StaticVariables.newRegionBounds != null) {
            // Reverse geocode to give the user a suggested name for the new region.
            if (regionName.getText().toString().isEmpty()) {
                StaticApp.getInstance().geocoder.reverseGeocode(StaticVariables.newRegionBounds.getCenter().getLatitude(), StaticVariables.newRegionBounds.getCenter().getLongitude(), new ReverseGeocodingResultCallback() {
                    @Override
                    public void onResult(Address address) {
                        if (address != null && address.getAddressLine(0) != null) {
                            geocodedRegionName = address.getAddressLine(0);
                            regionName.setHint(geocodedRegionName);
                        }
                    }
                });
            }

            // Display a description of the selected region.
            regionBoundsDescription.setText(StaticApp.getStr(R.string.format_map_description_size_lat_lng, StaticApp.getInstance().unitFormatter.formatArea(OfflineMap.getArea(StaticVariables.newRegionBounds)), StaticVariables.newRegionBounds.getCenter().getLatitude(), StaticVariables.newRegionBounds.getCenter().getLongitude()));

            // Reset the download button.
            if (offlineMapDownload == null) {
                downloadButton.setVisibility(View.VISIBLE);
            }
        } else {
            // Display instructions and hide the download button.
            regionBoundsDescription.setText(StaticApp.getStr(R.string.please_select_region_bounds));
            downloadButton.setVisibility(View.GONE);
        }
    }

    public void onClickSelectRegionBounds(View view) {
        // Reset the download button.
        resetDownloadButton();

        // Save the map style selection position so that we can use it later to download the map.
        StaticVariables.newRegionStyle = mapStyleSpinner.getSelectedItemPosition();

        // Go to the region selector activity.
        Intent intent = new Intent(this, SpecifyRegionBoundsActivity.class);
        startActivity(intent);
    }

    public void onClickDownload(View view) {
        // Nothing happens until bounds have been chosen, nor while an earlier download object is
        // still held.
        if (StaticVariables.newRegionBounds != null && offlineMapDownload == null) {
            // Get the map style.
            String mapStyle = getResources().getStringArray(R.array.downloadable_map_styles)[mapStyleSpinner.getSelectedItemPosition()];

            // Get the zoom level selection.
            String zoomLevel = getResources().getStringArray(R.array.zoom_levels)[zoomLevelsSpinner.getSelectedItemPosition()];
            if (zoomLevel.equals(StaticApp.getStr(R.string.only_maximum_zoom_levels))) {
            } else if (zoomLevel.equals(StaticApp.getStr(R.string.only_medium_zoom_levels))) {
            } else if (zoomLevel.equals(StaticApp.getStr(R.string.all_up_to_medium_zoom_levels))) {
            } else if (zoomLevel.equals(StaticApp.getStr(R.string.medium_to_maximum_resolution_zoom_levels))) {
            }
        }
    }

    private void resetDownloadButton() {
        // Reset the download button.
        if (offlineMapDownload == null || !offlineMapDownload.downloading) {
            if (offlineMapDownload != null) {
                // Binds null views to the old download before the reference to it is dropped.
                offlineMapDownload.bindViews(null, null);
            }
            offlineMapDownload = null;
            downloadProgressText.setVisibility(View.GONE);
            downloadProgressBar.setVisibility(View.GONE);
            // The button only returns when there are bounds to download, the same rule onResume
            // applies.
            if (StaticVariables.newRegionBounds != null) {
                downloadButton.setVisibility(View.VISIBLE);
            }
        }
    }
}
