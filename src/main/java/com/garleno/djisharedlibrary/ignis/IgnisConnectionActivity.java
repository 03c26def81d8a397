/*
 * Lists the ways to reach an Ignis and keeps that list in step with the hardware on every periodic
 * render. Row 0 is the through-drone option only while the DJI link is connected and the Ignis has
 * sent status within the last 5000 ms; the rows after it mirror the bonded Bluetooth devices in
 * the set's iteration order. The list is shared with the adapter, so each insert, replace or
 * removal is followed by the matching notify call at the same index. On resume the chosen
 * Bluetooth device and the last Bluetooth status are cleared.
 */
package com.garleno.djisharedlibrary.ignis;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.garleno.djisharedlibrary.DjiStaticApp;
import com.garleno.djisharedlibrary.R;
import com.garleno.sharedlibrary.PeriodicRenderingActivity;

import java.util.ArrayList;
import java.util.Set;

public class IgnisConnectionActivity extends PeriodicRenderingActivity {
    private RecyclerView recyclerView;
    private IgnisCommunicationOptionAdapter ignisCommunicationOptionAdapter;
    /**
     * Holds at most one THROUGH_DRONE row, and only at index 0; the Bluetooth loop in render
     * depends on this.
     */
    private ArrayList<IgnisCommunicationOption> ignisCommunicationOptions = new ArrayList<>();
    private DjiStaticApp app;
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect_to_ignis);
        app = DjiStaticApp.getInstance();

        recyclerView = (RecyclerView) findViewById(R.id.ignis_communication_option_list);
        ignisCommunicationOptionAdapter = new IgnisCommunicationOptionAdapter(ignisCommunicationOptions);
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(ignisCommunicationOptionAdapter);

        // The Bluetooth adapter itself is fetched later, in render.
        bluetoothManager = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
    }

    @Override
    protected void render() {
        // Check if DJI is connected
        if (app.djiApi != null &&
            app.djiApi.isConnected() &&
            System.currentTimeMillis() - app.ignis.lastTimeReceivedStatus < 5000 ) { // Recently received status from Ignis
            // Inserts only when the head is not already the drone row, so repeated renders do not
            // add duplicates; e.g. [BT1, BT2] becomes [Drone, BT1, BT2] with
            // notifyItemInserted(0).
            if (ignisCommunicationOptions.size() <= 0 || ignisCommunicationOptions.get(0).type != IgnisCommunicationOption.THROUGH_DRONE) {
                ignisCommunicationOptions.add(0, IgnisCommunicationOption.getThroughDroneOption(this));
                ignisCommunicationOptionAdapter.notifyItemInserted(0);
            }
        } else if (ignisCommunicationOptions.size() > 0 && ignisCommunicationOptions.get(0).type == IgnisCommunicationOption.THROUGH_DRONE) {
            // A disconnected drone or status older than 5000 ms drops the head row, e.g. [Drone,
            // BT1] becomes [BT1].
            ignisCommunicationOptions.remove(0);
            ignisCommunicationOptionAdapter.notifyItemRemoved(0);
        }

        // Check for Bluetooth
        if (bluetoothAdapter == null) {
            // Retried on each render while null; if none is returned, only the drone row can
            // appear.
            bluetoothAdapter = bluetoothManager.getAdapter();
        }
        if (bluetoothAdapter != null){
            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
            // optionIndex walks the list in step with the bonded set, starting past the drone row
            // when it is present.
            int optionIndex = 0;
            if (ignisCommunicationOptions.size() > 0 && ignisCommunicationOptions.get(0).type == IgnisCommunicationOption.THROUGH_DRONE) { // Skip the DJI device if we know it is present
                ++optionIndex;
            }
            for (BluetoothDevice device : pairedDevices) {
                if (optionIndex >= ignisCommunicationOptions.size()) {
                    ignisCommunicationOptions.add(IgnisCommunicationOption.getThroughPairedBluetoothOption(this, device));
                    ignisCommunicationOptionAdapter.notifyItemInserted(optionIndex);
                } else if ( ignisCommunicationOptions.get(optionIndex).bluetoothDevice != device ) {
                    ignisCommunicationOptions.set(optionIndex, IgnisCommunicationOption.getThroughPairedBluetoothOption(this, device));
                    ignisCommunicationOptionAdapter.notifyItemChanged(optionIndex);
                }
                ++optionIndex;
            }
            // Removes rows left over past the last bonded device, working back from the end so the
            // index of each remaining row stays valid; e.g. size 4 and optionIndex 2 removes index
            // 3, then 2.
            for (int i = ignisCommunicationOptions.size() - 1; i >= optionIndex; --i) {
                ignisCommunicationOptions.remove(i);
                ignisCommunicationOptionAdapter.notifyItemRemoved(i);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reset Bluetooth so we find out if a connection has been established
        app.bluetoothConnectionManager.setBluetoothDevice(null);
        app.ignis.clearLastBluetoothStatus();
    }

    /**
     * Opens the system Bluetooth settings so the user can pair a device; newly bonded devices show
     * up on later renders.
     */
    public void onClickBluetoothSettings(View view) {
        Intent intentOpenBluetoothSettings = new Intent();
        intentOpenBluetoothSettings.setAction(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
        startActivity(intentOpenBluetoothSettings);
    }
}
