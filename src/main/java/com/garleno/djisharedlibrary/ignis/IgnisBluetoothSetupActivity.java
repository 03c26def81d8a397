/*
 * Screen for controlling the dropper over Bluetooth. Each render shows the connection state and
 * the last Bluetooth status message, and each button sends the matching text command through the
 * app's shared Ignis instance.
 */
package com.garleno.djisharedlibrary.ignis;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.garleno.djisharedlibrary.DjiStaticApp;
import com.garleno.djisharedlibrary.R;
import com.garleno.sharedlibrary.PeriodicRenderingActivity;

public class IgnisBluetoothSetupActivity extends PeriodicRenderingActivity {

    // Global app
    DjiStaticApp app;

    // UI elements
    TextView statusTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get global app
        app = DjiStaticApp.getInstance();

        // Inflate the relevant layout and set references
        setContentView(R.layout.activity_ignis_bluetooth_setup);
        statusTextView = (TextView) findViewById(R.id.ignis_status_text);
    }

    /**
     * Called periodically by the base activity; it only reads state, so the text changes only when
     * checkForBluetoothPackets runs elsewhere.
     */
    @Override
    protected void render() {
        // The last status text is shown in both branches, so it stays visible after disconnection.
        if (app.bluetoothConnectionManager.connected()) {
            statusTextView.setText(DjiStaticApp.getStr(R.string.ignis_bt_connected) + "\n" + app.ignis.getLastBluetoothStatus());
        } else {
            statusTextView.setText(DjiStaticApp.getStr(R.string.ignis_bt_disconnected) + "\n" + app.ignis.getLastBluetoothStatus());
        }
    }

    public void onClickStartDropping(View view) {
        app.ignis.dropGroup_bt();
    }

    public void onClickStopDropping(View view) {
        app.ignis.stopDropping_bt();
    }

    public void onClickEmptyA(View view) {
        app.ignis.emptyA_bt();
    }

    public void onClickEmptyB(View view) {
        app.ignis.emptyB_bt();
    }

    public void onClickFillA(View view) {
        app.ignis.fillA_bt();
    }

    public void onClickFillB(View view) {
        app.ignis.fillB_bt();
    }

    public void onClickPurgeA(View view) {
        app.ignis.purgeA_bt();
    }

    public void onClickPurgeB(View view) {
        app.ignis.purgeB_bt();
    }

    public void onClickAgitate(View view) {
        app.ignis.agitate_bt();
    }

    /**
     * Sends the fixed injectMore text command, not the amount-based increaseInjectionAmount path.
     */
    public void onClickInjectMore(View view) {
        app.ignis.increaseInjection_bt();
    }

    public void onClickInjectLess(View view) {
        app.ignis.decreaseInjection_bt();
    }
}
