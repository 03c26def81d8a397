/*
 * Home screen of the flight app. On creation it finishes at once if started with the EXIT extra,
 * and it asks for any permission in its list that is not yet granted. Each render call either
 * shows the drone monitor's status while the internet test is pending, or moves offline map data
 * to internal storage over two calls, or counts offline regions and shows the status with a notice
 * when there are none. The wantsToFly flag links the Fly button to render(): it stays set until
 * FlyActivity is launched, and settings or onStop clear it.
 */
package com.garleno.flyingapp;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import com.garleno.djisharedlibrary.DroneSetupActivity;
import com.garleno.djisharedlibrary.FlyActivity;
import com.garleno.djisharedlibrary.ignis.IgnisConnectionActivity;
import com.garleno.sharedlibrary.PeriodicRenderingActivity;
import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.offline_map_management.OfflineMapManagerActivity;
import com.garleno.sharedlibrary.offline_map_management.TransferOfflineMaps;
import com.garleno.sharedlibrary.preferences.Preferences;
import com.garleno.sharedlibrary.preferences.SettingsActivity;
import com.mapbox.mapboxsdk.offline.OfflineManager;
import com.mapbox.mapboxsdk.offline.OfflineRegion;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends PeriodicRenderingActivity {
    FlightApplication app = (FlightApplication)StaticApp.getInstance();
    TextView statusView;

    /**
     * onCreate checks each entry in turn, and every one that is not granted is added to
     * missingPermissions.
     */
    private final String[] REQUIRED_PERMISSION_LIST = new String[]{
            Manifest.permission.VIBRATE,
            Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.WAKE_LOCK,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.CHANGE_WIFI_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE,
    };
    /**
     * Passed to requestPermissions so the result callback can recognise this request.
     */
    private final int REQUEST_PERMISSION_CODE = 12345;
    private List<String> missingPermissions = new ArrayList<>();

    /**
     * Alternates between render calls, so the loading text is set on one call and the transfer
     * runs on the next.
     */
    private boolean setLoadingOfflineMapsStatus = false;
    private boolean checkedForOfflineMaps = false;
    /**
     * -1 means the regions have not been counted. Only 0 adds the no-offline-maps notice, so -1
     * and any positive count show the plain status.
     */
    private int numOfflineMaps = -1;
    private long offlineMapsStatusSetTime = 0;

    /**
     * Pending fly request. render() keeps it alive until the DJI API is connected, then clears it
     * and opens FlyActivity.
     */
    private boolean wantsToFly = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        statusView = findViewById(R.id.status);

        // Launched by FlightApplication.closeAllActivities()
        if (this.getIntent().getExtras() != null && this.getIntent().getExtras().getBoolean("EXIT", false))
            finish();

        missingPermissions.clear();
        //Check for permissions
        for (String eachPermission : REQUIRED_PERMISSION_LIST) {
            if (ContextCompat.checkSelfPermission(this, eachPermission) != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(eachPermission);
            }
        }

        // Request for missing permissions
        if (!missingPermissions.isEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Only reached on Android M or later, where dangerous permissions are granted at run
            // time rather than at install. The list is copied into an array sized to its count.
            ActivityCompat.requestPermissions(this, missingPermissions.toArray(new String[missingPermissions.size()]),
                    REQUEST_PERMISSION_CODE);
        }
    }

    @Override
    protected void render() {
        // Until the connection test has run, only the monitor status is shown, and offline maps
        // and flying wait.
        if (!app.internetConnectionTester.hasTestedConnection()) {
            statusView.setText(app.periodicDroneMonitor.status);
        } else if (TransferOfflineMaps.needsToLoad(this)) {
            // Resetting the count stops a number from before the transfer deciding whether the
            // no-maps notice appears.
            checkedForOfflineMaps = false;
            numOfflineMaps = -1;

            // The second call after needsToLoad turns true does the transfer. The first call only
            // sets the loading text and raises the flag.
            if (setLoadingOfflineMapsStatus) {
                TransferOfflineMaps.loadDbFromExternalStorageToInternalStorage(this);
                statusView.setText(StaticApp.getStr(R.string.done_loading_offline_maps));
                setLoadingOfflineMapsStatus = false;
            } else {
                statusView.setText(StaticApp.getStr(R.string.loading_offline_maps));
                setLoadingOfflineMapsStatus = true;
            }
        } else {
            checkedForOfflineMaps = true;
            // The listing runs on every render, and its callback may run after this method
            // returns. The check below can therefore see the count from an earlier listing, or -1
            // the first time.
            OfflineManager.getInstance(this).listOfflineRegions(new OfflineManager.ListOfflineRegionsCallback() {
                @Override
                public void onList(OfflineRegion[] offlineRegions) {
                    numOfflineMaps = offlineRegions.length;
                    offlineMapsStatusSetTime = System.currentTimeMillis();
                }

                @Override
                public void onError(String error) {
                    // On error the previous count is kept.
                    checkedForOfflineMaps = false;
                }
            });

            // For example, a count of 0 wraps the status in the no-offline-maps format string,
            // while -1 or 3 shows the status on its own.
            if (numOfflineMaps == 0) {
                statusView.setText(StaticApp.getStr(R.string.format_status_no_offline_maps, app.periodicDroneMonitor.status));
            } else {
                statusView.setText(app.periodicDroneMonitor.status);
            }

            // With no API object, it is started here and a later render picks it up. If it exists
            // but is not yet connected, nothing happens until a later call.
            if (wantsToFly) {
                if (app.djiApi != null) {
                    if (app.djiApi.isConnected()) {
                        wantsToFly = false;
                        Intent intent = new Intent(this, FlyActivity.class);
                        startActivity(intent);
                    }
                } else {
                    app.startDjiApi();
                }
            }
        }
    }

    /**
     * If the API object already exists, FlyActivity opens at once, even when not connected.
     * Otherwise wantsToFly stays set and render() takes over.
     */
    public void onClickFly(View v) {
        wantsToFly = true;
        if (app.djiApi!=null) {
            wantsToFly = false;
            Intent intent = new Intent(this, FlyActivity.class);
            startActivity(intent);
        }
    }

    public void onClickIgnisBluetooth(View v) {
        Intent intent = new Intent(this, IgnisConnectionActivity.class);
        startActivity(intent);
    }

    public void onClickDroneSetup(View v) {
        Intent intent = new Intent(this, DroneSetupActivity.class);
        startActivity(intent);
    }

    public void onClickDownloadMaps(View v) {
        Intent intent = new Intent(this, OfflineMapManagerActivity.class);
        startActivity(intent);
    }

    public void onClickSettings(View v) {
        // Drops any pending fly request so the activity does not jump to FlyActivity after
        // returning from settings.
        wantsToFly = false;
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloaded on every resume, including on return from SettingsActivity.
        Preferences.loadFromExternalStorage();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the screen cancels a pending fly request, so a later render never opens
        // FlyActivity unasked.
        wantsToFly = false;
    }
}
