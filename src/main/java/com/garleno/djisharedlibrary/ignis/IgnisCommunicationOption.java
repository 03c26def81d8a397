/*
 * Models one selectable way to reach an Ignis and supplies the text and click behaviour for its
 * list row. The two factory methods fix the type and device, getTitle and getLeftDescription
 * switch on that type to pick a localized string or the device name, and onClick opens the setup
 * screen that matches the type. For a Bluetooth row, onClick first hands the device to the app's
 * shared connection manager and clears the Ignis's last Bluetooth status, and only then starts the
 * activity.
 */
package com.garleno.djisharedlibrary.ignis;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.garleno.djisharedlibrary.DjiStaticApp;
import com.garleno.djisharedlibrary.R;

/**
 * One row in the Ignis connection list, either the unit attached to the drone or one bonded
 * Bluetooth device. type holds one of the two constants below, and bluetoothDevice is null for
 * THROUGH_DRONE.
 */
class IgnisCommunicationOption {
    final static int THROUGH_DRONE = 0;
    final static int THROUGH_PAIRED_BT = 1;

    final Activity activity;
    final int type;
    final BluetoothDevice bluetoothDevice;

    static IgnisCommunicationOption getThroughDroneOption(Activity activity) {
        return new IgnisCommunicationOption(activity, THROUGH_DRONE, null);
    }
    static IgnisCommunicationOption getThroughPairedBluetoothOption(Activity activity, BluetoothDevice bluetoothDevice) {
        return new IgnisCommunicationOption(activity, THROUGH_PAIRED_BT, bluetoothDevice);
    }

    /**
     * Private, so the factories are the only way in, which keeps type to one of the two constants.
     */
    private IgnisCommunicationOption(Activity activity, int type, BluetoothDevice bluetoothDevice) {
        this.activity = activity;
        this.type = type;
        this.bluetoothDevice = bluetoothDevice;
    }

    String getTitle() {
        if (type == THROUGH_DRONE) {
            return DjiStaticApp.getStr(R.string.attached_ignis);
        } else if (type == THROUGH_PAIRED_BT) {
            return bluetoothDevice.getName();
        } else {
            // Any other type value gets an empty title, which the factories cannot produce.
            return "";
        }
    }

    String getLeftDescription() {
        if (type == THROUGH_DRONE) {
            return DjiStaticApp.getStr(R.string.connect_through_drone);
        } else if (type == THROUGH_PAIRED_BT) {
            return DjiStaticApp.getStr(R.string.connect_through_bluetooth);
        } else {
            return "";
        }
    }

    /**
     * Every option leaves the right-hand text blank.
     */
    String getRightDescription() {
        return "";
    }

    void onClick() {
        if (type == THROUGH_DRONE) {
            Intent intent = new Intent(activity, IgnisDjiSetupActivity.class);
            activity.startActivity(intent);
        } else if (type == THROUGH_PAIRED_BT) {
            // The device and the cleared status must be in place before the activity starts, so
            // the new screen works with this device and sees no status left from an earlier one.
            DjiStaticApp.getInstance().bluetoothConnectionManager.setBluetoothDevice(bluetoothDevice);
            DjiStaticApp.getInstance().ignis.clearLastBluetoothStatus();
            Intent intent = new Intent(activity, IgnisBluetoothSetupActivity.class);
            activity.startActivity(intent);
        }
    }
}
