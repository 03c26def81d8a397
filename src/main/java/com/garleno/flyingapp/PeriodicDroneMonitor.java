/*
 * Runs as a Task that works out the app's state on each run and writes it to status, which
 * MainActivity displays. Until the DJI SDK has registered once, it requests via an external flag
 * that the firewall be disabled while a VPN is detected, and it calls manage() only when no VPN is
 * present. After registration it requires a VPN firewall and no internet access, and it kills the
 * process otherwise, except during the enablingFirewall grace period. Once the firewall is
 * confirmed, it drives the DJI API, the Ignis drop logic, the waypoint activation edges and the
 * flight log.
 */
package com.garleno.flyingapp;

import android.os.Debug;
import android.util.Log;

import com.garleno.sharedlibrary.ExternalFlags;
import com.garleno.sharedlibrary.InternalFlags;
import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.Task;
import com.garleno.sharedlibrary.maps.LatLng;

import java.text.DecimalFormat;

class PeriodicDroneMonitor extends Task {
    /**
     * Flag keys. registeredDjiSdk is kept in InternalFlags so that registration survives restarts.
     */
    public static final String successfullyRegisteredFlagName = "registeredDjiSdk";
    public static final String disableFirewallFlag = "plsDisableFirewallForFirstTimeRegistration";
    public static final String closingBecauseNoFirewallFlag = "closedBecauseNoFirewall";
    public static final String closingBecauseInternetConnectionFlag = "closedBecauseInternetConnection";
    /**
     * Overwritten on every run. MainActivity.render reads it.
     */
    String status = "";
    boolean successfullyRegisteredFirstTimeFlagSet = false;
    /**
     * Set right after the first registration so the VPN and internet checks show the
     * enabling-firewall text instead of terminating. It is cleared when the firewall-active branch
     * is reached.
     */
    boolean enablingFirewall = false;

    /**
     * Result of isUasActivated at the end of the previous run, used to detect changes in
     * activation.
     */
    private boolean uasPreviouslyActivated = false;

    PeriodicDroneMonitor() {
        super(50);
        // Loads the stored registration and clears any leftover disable-firewall request, so a
        // flag from an earlier run does not keep asking for the firewall to stay off.
        successfullyRegisteredFirstTimeFlagSet = InternalFlags.check(successfullyRegisteredFlagName);
        ExternalFlags.clear(disableFirewallFlag);
    }

    private static void logHeap() {
        // Divides bytes by 1048576 to get MB. For example, 52428800 bytes gives 50.00. The Runtime
        // values below are divided as longs before formatting, so they print as whole MB.
        double allocated = Debug.getNativeHeapAllocatedSize() / 1048576.0;
        double available = Debug.getNativeHeapSize() / 1048576.0;
        double free = Debug.getNativeHeapFreeSize() / 1048576.0;
        DecimalFormat df = new DecimalFormat();
        df.setMaximumFractionDigits(2);
        df.setMinimumFractionDigits(2);

        Log.d("PeriodicDroneMonitor", "debug. =================================");
        Log.d("PeriodicDroneMonitor", "debug.heap native: allocated " + df.format(allocated) + "MB of "
                + df.format(available) + "MB (" + df.format(free) + "MB free)");

        Log.d("PeriodicDroneMonitor", "debug.memory: allocated: " + df.format(Runtime.getRuntime().totalMemory() / 1048576) + "MB of "
                + df.format(Runtime.getRuntime().maxMemory() / 1048576) + "MB ("
                + df.format(Runtime.getRuntime().freeMemory() / 1048576) + "MB free)");
    }

    @Override
    protected void task() {
        FlightApplication app = (FlightApplication) StaticApp.getInstance();

        if (!successfullyRegisteredFirstTimeFlagSet) {
            status = StaticApp.getStr(R.string.first_time_registration_instructions);
            if (app.djiApi != null) {
                // While a VPN is detected, it sets the external request flag and skips manage().
                if (app.internetConnectionTester.connectedToVpn(app)) {
                    ExternalFlags.set(disableFirewallFlag);
                    status = StaticApp.getStr(R.string.disabling_firewall);
                } else {
                    status = app.djiApi.manage();
                    if (app.djiApi.isRegistered()) {
                        // Registration is stored, the disable request is withdrawn and the grace
                        // period begins, all on the same run.
                        InternalFlags.set(successfullyRegisteredFlagName);
                        successfullyRegisteredFirstTimeFlagSet = true;
                        ExternalFlags.clear(disableFirewallFlag);
                        enablingFirewall = true;
                    }
                }
            }
        } else if (!app.internetConnectionTester.connectedToVpn(app)) {
            // Losing the VPN after registration is fatal, unless the firewall is still coming back
            // up.
            if (enablingFirewall) {
                status = StaticApp.getStr(R.string.enabling_firewall);
            } else {
                status = StaticApp.getStr(R.string.firewall_not_running);

                Log.e("DA Flight", "Terminating because VPN Firewall not running");
                // MainActivity is finished through the EXIT intent before the process is killed.
                app.closeAllActivities();
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        } else if (!app.internetConnectionTester.hasTestedConnection()) {
            status = StaticApp.getStr(R.string.testing_for_connection_to_internet);
        } else if (app.internetConnectionTester.connectedToInternet()) {
            if (enablingFirewall) {
                status = StaticApp.getStr(R.string.enabling_firewall);
            } else {
                status = StaticApp.getStr(R.string.app_has_internet_connection);

                Log.e("DA Flight", "Terminating because app was able to connect to internet");
                app.closeAllActivities();
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        } else {
            status = StaticApp.getStr(R.string.firewall_active);
            // The firewall is confirmed, so the grace period ends and any later VPN loss or
            // internet access terminates the app.
            enablingFirewall = false;

            if (app.djiApi==null) {
                // On this run the API is only started. manage() and the checks below begin on a
                // later run.
                app.startDjiApi();
            } else {
                status = app.djiApi.manage();

                app.ignis.checkForPackets(app.djiApi);

                if (app.djiApi.hasRelevantUasLocation()) {
                    app.waypointsManager.notifyUasState(new LatLng(app.djiApi.latitude, app.djiApi.longitude), app.djiApi.altitude, app.djiApi.yaw, app.djiApi.isWaypointMissionStarting(), app.djiApi.isWaypointMissionExecuting());
                    // For example, a change from activated to not activated stops dropping, and a
                    // change from not activated to activated drops a group. No change does
                    // nothing.
                    if (uasPreviouslyActivated) {
                        if (!app.waypointsManager.isUasActivated()) {
                            app.ignis.stopDropping();
                        }
                    } else {
                        if (app.waypointsManager.isUasActivated()) {
                            app.ignis.dropGroup();
                        }
                    }
                }

                if (app.djiApi.isConnected() && app.djiApi.hasRelevantUasLocation()) {
                    // Logging follows the drone's flying state, and only while it is connected and
                    // reports a relevant location.
                    app.flightLog.setLoggingState(app.djiApi.flying);
                    app.flightLog.noteState();
                }
            }

            // Runs on every firewall-active pass, including the pass that only starts the API.
            app.ignis.checkForBluetoothPackets();
        }
        // Recorded after every branch, including registration, so the next run compares against
        // the latest state.
        uasPreviouslyActivated = app.waypointsManager.isUasActivated();
    }
}
