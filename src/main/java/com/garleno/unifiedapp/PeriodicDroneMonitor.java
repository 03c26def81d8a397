/*
 * Runs as a periodic task that brings up the DJI connection once permissions and the EULA are in
 * place, and shows a status message otherwise. When connected, it feeds the aircraft's state into
 * the waypoints manager and turns changes in activation into drop commands for the dropping
 * device. It also updates the flight log and polls for incoming packets on each run.
 */
package com.garleno.unifiedapp;

import android.os.Debug;

import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.Task;
import com.garleno.sharedlibrary.maps.LatLng;

import java.text.DecimalFormat;

class PeriodicDroneMonitor extends Task {

    //Latest status message.
    String status = "";

    /**
     * Activation state from the end of the previous run, used to detect when activation switches
     * on or off.
     */
    private boolean uasPreviouslyActivated = false;

    PeriodicDroneMonitor() {
        super(50);
    }

    private static void logHeap() {
        // Byte counts are divided by 1048576 (2^20) to express them in megabytes.
        double allocated = Debug.getNativeHeapAllocatedSize()/1048576.0;
        double available = Debug.getNativeHeapSize()/1048576.0;
        double free = Debug.getNativeHeapFreeSize()/1048576.0;
        DecimalFormat df = new DecimalFormat();
        df.setMaximumFractionDigits(2);
        df.setMinimumFractionDigits(2);
        android.util.Log.d("PeriodicDroneMonitor", "debug. =================================");
        android.util.Log.d("PeriodicDroneMonitor", "debug.heap native: allocated " + df.format(allocated) + "MB of " + df.format(available) + "MB (" + df.format(free) + "MB free)");
        android.util.Log.d("PeriodicDroneMonitor", "debug.memory: allocated: " + df.format(Runtime.getRuntime().totalMemory()/1048576) + "MB of " + df.format(Runtime.getRuntime().maxMemory()/1048576) + "MB (" + df.format(Runtime.getRuntime().freeMemory()/1048576) + "MB free)");
    }

    @Override
    protected void task() {
        UnifiedApplication app = (UnifiedApplication)StaticApp.getInstance();

        if (app.djiApi == null) {
            if (app.missingPermissions().isEmpty() && app.agreedToEula()) {
                app.startDjiApi();
            } else if (app.agreedToEula()) {
                status = StaticApp.getStr(R.string.missing_permissions);
            } else {
                status = StaticApp.getStr(R.string.eula_dialogue_header);
            }
        }
        else {
            // Status comes from the API's manage call on each run once the API exists.
            status = app.djiApi.manage();

            app.ignis.checkForPackets(app.djiApi);

            if (app.djiApi.hasRelevantUasLocation()) {
                // notifyUasState must run before the activation checks below, because it
                // recomputes isUasActivated from the fresh mission state.
                app.waypointsManager.notifyUasState(new LatLng(app.djiApi.latitude, app.djiApi.longitude), app.djiApi.altitude, app.djiApi.yaw, app.djiApi.isWaypointMissionStarting(), app.djiApi.isWaypointMissionExecuting());
                // Acts only on edges: switching from activated to not activated stops dropping,
                // and switching from not activated to activated starts a drop group; steady states
                // send nothing.
                if (uasPreviouslyActivated) {
                    if (!app.waypointsManager.isUasActivated()) {
                        app.ignis.stopDropping();
                    }
                }
                else {
                    if (app.waypointsManager.isUasActivated()) {
                        app.ignis.dropGroup();
                    }
                }
            }

            if (app.djiApi.isConnected() && app.djiApi.hasRelevantUasLocation()) {
                app.flightLog.setLoggingState(app.djiApi.flying);
                app.flightLog.noteState();
            }
        }
        app.ignis.checkForBluetoothPackets();

        // Updated on every run, even without the API, so the next run compares against the latest
        // known activation.
        uasPreviouslyActivated = app.waypointsManager.isUasActivated();
    }

}
