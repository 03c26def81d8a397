/*
 * Robolectric tests that drive the flying app's drone link from start to finish. Each test takes
 * the FlightApplication from StaticApp and sets the host's VPN state through the
 * ConnectivityManager shadow. It then advances the main looper so the periodic monitor and the
 * simulated aircraft make progress, and checks the status strings, DjiApiWrapper fields and
 * whether the process was killed. The class setup points the internet tester at a port that was
 * free and then closed, so the internet looks unreachable unless a test binds a listener there.
 * Ten of the twelve tests start with connect(), and every wait goes through run, runReal or
 * runUntil.
 */
package com.garleno.flyingapp;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garleno.djisharedlibrary.dji.DjiApiWrapper;
import com.garleno.sharedlibrary.InternalFlags;
import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.maps.LatLng;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import dji.sdk.products.Simulation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The drone link as the program joins it: FlightApplication's monitor drives DjiApiWrapper over
 * the simulated aircraft. The host's state is set as a user's device would have it: the VPN
 * through the connectivity shadows, the internet through the test port (closed, or a local
 * listener).
 */
@RunWith(RobolectricTestRunner.class)
public class DroneLinkTest {
    /**
     * Port chosen by the OS in pointInternetTestAtClosedPort and shared by every test; nothing
     * listens on it except inside reachableInternetEndsTheProcess.
     */
    private static int testPort;
    /**
     * Value internet.test.port had before this class changed it, written back by
     * restoreInternetTest.
     */
    private static String previousPort;
    private FlightApplication app;

    @BeforeClass
    public static void pointInternetTestAtClosedPort() throws Exception {
        // Binding to port 0 lets the OS pick a free port, and try-with-resources closes the socket
        // at once, so the port is known but connections to it fail.
        try (ServerSocket socket = new ServerSocket(0)) {
            testPort = socket.getLocalPort();
        }
        // setProperty returns the old value, kept so the property can be restored after the class.
        previousPort = System.setProperty("internet.test.port", Integer.toString(testPort));
    }

    @AfterClass
    public static void restoreInternetTest() {
        System.setProperty("internet.test.port", previousPort);
    }

    @Before
    public void setUp() {
        // The cast requires the test runner's application to be FlightApplication.
        app = (FlightApplication) StaticApp.getInstance();
        // The launcher app has run once and left its files folder.
        new File(app.getExternalFilesDir(null), "../../com.garleno.launcherapp/files").mkdirs();
    }

    @After
    public void stopDropping() {
        // The payload is one device for the whole run: a group left dropping would go on in the next class
        if (app.ignis.isDropping()) {
            app.ignis.stopDropping();
            // Waits in 50 ms wall-clock sleeps for the stop to take effect, failing the test if
            // the payload is still dropping after 3000 ms of looper steps.
            runUntil(() -> !app.ignis.isDropping(), 3000, 50);
        }
    }

    // ---------- the monitor

    @Test
    public void monitorRegistersWithoutVpnThenRunsTheDroneBehindTheFirewall() {
        // setup() runs create, start and resume, so the status view and its sibling buttons exist
        // before the looper runs.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView statusView = (TextView) activity.findViewById(R.id.status);
        run(200);
        // With no VPN set and nothing registered yet, the monitor shows the first-time
        // registration instructions after 200 ms.
        assertEquals(app.getString(R.string.first_time_registration_instructions), app.periodicDroneMonitor.status);

        ViewGroup buttons = (ViewGroup) statusView.getParent();
        // Clicks each child of the status view's parent whose text equals the fly label; the cast
        // assumes every child is a TextView.
        for (int i = 0; i < buttons.getChildCount(); i++) {
            if (((TextView) buttons.getChildAt(i)).getText().toString().equals(app.getString(R.string.label_fly))) {
                buttons.getChildAt(i).performClick();
            }
        }
        // The click starts the DJI API, whose registration must complete within 2000 ms of looper
        // time while the VPN is still down.
        runUntil(() -> app.djiApi != null && app.djiApi.isRegistered(), 2000);
        run(200);
        assertEquals(app.getString(R.string.enabling_firewall), app.periodicDroneMonitor.status);
        assertTrue(statusView.getText().toString().contains(app.getString(R.string.enabling_firewall)));
        assertTrue(InternalFlags.check(PeriodicDroneMonitor.successfullyRegisteredFlagName));

        // Raising the VPN after registration lets the monitor move past enabling the firewall and
        // the drone report a relevant location.
        setVpn(true);
        runUntil(() -> app.djiApi.hasRelevantUasLocation(), 2000);
        assertTrue(app.djiApi.isConnected());
        assertTrue(statusView.getText().toString().contains(app.periodicDroneMonitor.status));
        // With the VPN up and the test port closed, the process must still be alive.
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
        // Ignis status packets come back over the data link.
        runUntil(() -> app.ignis.isConnected(), 2000);
    }

    @Test
    public void vpnBeforeRegistrationAsksTheLauncherToDisableTheFirewall() {
        // Flag file in the launcher app's files folder, two levels above this app's external files
        // dir, which setUp creates.
        File flag = new File(app.getExternalFilesDir(null), "../../com.garleno.launcherapp/files/" + PeriodicDroneMonitor.disableFirewallFlag);
        // The VPN is up before any registration: the monitor asks for the firewall to be disabled,
        // and registration does not happen while the VPN stays up.
        setVpn(true);
        app.startDjiApi();
        run(1000);
        assertEquals(app.getString(R.string.disabling_firewall), app.periodicDroneMonitor.status);
        assertTrue(flag.exists());
        assertFalse(app.djiApi.isRegistered());

        // Once the VPN drops, registration completes, the monitor deletes the flag file and moves
        // on to enabling the firewall.
        setVpn(false);
        runUntil(() -> app.djiApi.isRegistered(), 2000);
        run(100);
        assertFalse(flag.exists());
        assertEquals(app.getString(R.string.enabling_firewall), app.periodicDroneMonitor.status);
    }

    @Test
    public void missingVpnAfterRegistrationEndsTheProcess() {
        connect();
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
        // Losing the VPN after registration makes the monitor report firewall_not_running and end
        // the app.
        setVpn(false);
        run(100);
        assertEquals(app.getString(R.string.firewall_not_running), app.periodicDroneMonitor.status);
        assertClosedAndKilled();
    }

    @Test
    public void reachableInternetEndsTheProcess() throws Exception {
        connect();
        // A listener on the test port makes the tester's next attempt succeed; setReuseAddress
        // lets the bind go through even if the port lingers in TIME_WAIT.
        try (ServerSocket internet = new ServerSocket()) {
            internet.setReuseAddress(true);
            internet.bind(new InetSocketAddress("127.0.0.1", testPort));
            // The tester repeats its test every few seconds.
            runUntil(() -> app.internetConnectionTester.connectedToInternet(), 5000, 50);
            // The extra 100 ms gives the monitor a cycle to act on the tester's result before the
            // listener closes.
            run(100);
        }
        assertEquals(app.getString(R.string.app_has_internet_connection), app.periodicDroneMonitor.status);
        assertClosedAndKilled();
    }

    // ---------- connect and keep the state

    @Test
    public void connectKeepsTheAircraftState() {
        connect();
        run(1000);
        DjiApiWrapper api = app.djiApi;
        // On the ground at the simulation's home point, latitude and longitude equal home; the
        // 1e-9 tolerance only absorbs floating-point error.
        assertEquals(Simulation.homeLatitude(), api.latitude, 1e-9);
        assertEquals(Simulation.homeLongitude(), api.longitude, 1e-9);
        assertEquals(Simulation.homeLatitude(), api.homeLatitude, 1e-9);
        assertEquals(0, api.altitude, 1e-9);
        // The five attitude and velocity values are summed against zero, which holds when each is
        // zero.
        assertEquals(0, api.pitch + api.roll + api.velocityX + api.velocityY + api.velocityZ, 1e-9);
        assertFalse(api.flying);
        assertTrue(api.numGpsSatellites > 0 && api.gpsSignalStrength > 0);
        assertEquals(100, api.uplinkAntennaPercent);
        assertEquals(100, api.downlinkAntennaPercent);
        // The simulated aircraft reports two batteries, two IMUs and a minimum battery percent
        // strictly between 50 and 100.
        assertEquals(2, api.aircraftBatteries.size());
        assertTrue(api.aircraftBatteries.get(1).voltage > 0);
        assertTrue(api.minimumAircraftBatteryPercent > 50 && api.minimumAircraftBatteryPercent < 100);
        assertEquals(2, api.aircraftImus.size());
        assertNotNull(api.errorsList);
    }

    // ---------- takeoff, landing and their cancels

    @Test
    public void takeoffLandingAndCancelsWorkAgainAndAgain() {
        connect();
        runUntil(() -> !app.djiApi.imuPreheating, 6000);
        DjiApiWrapper api = app.djiApi;
        for (int round = 0; round < 2; round++) {
            api.startAutoTakeoff();
            run(1000);
            // Cancelling takeoff after 1000 ms leaves a hover whose altitude must lie between 0.2
            // and 1.1 and stay within 1e-6 over the next second.
            api.stopAutoTakeoff();
            run(200);
            double hoverAltitude = api.altitude;
            run(1000);
            assertTrue(api.flying);
            assertTrue(hoverAltitude > 0.2 && hoverAltitude < 1.1);
            assertEquals(hoverAltitude, api.altitude, 1e-6);

            api.startAutoLand();
            run(150);
            // Cancelling landing after 150 ms must hold the aircraft below the hover altitude but
            // above the ground.
            api.stopAutoLand();
            run(200);
            double heldAltitude = api.altitude;
            run(500);
            assertTrue(heldAltitude > 0 && heldAltitude < hoverAltitude);
            assertEquals(heldAltitude, api.altitude, 1e-6);

            api.startAutoLand();
            // A landing left to finish ends with motors off and flying false, so the next round
            // starts from the ground.
            runUntil(() -> !api.motorsOn, 2000);
            assertFalse(api.flying);
        }
    }

    // ---------- waypoint missions

    @Test
    public void waypointMissionsReportArrivalsStopAndStartAgain() {
        connect();
        runUntil(() -> !app.djiApi.imuPreheating, 6000);
        DjiApiWrapper api = app.djiApi;
        for (int i = 1; i <= 4; i++) {
            // Waypoints i = 1..4 are laid out 0.0001 degrees of latitude apart, north of the
            // aircraft.
            app.waypointsManager.addWaypoint(new LatLng(api.latitude + i * 0.0001, api.longitude), 5);
        }
        // The second argument is the cruise speed, 5 here, against 0 in the refused-start test.
        api.startWaypoints(app.waypointsManager.getWaypointsToStartExecution(), 5);
        assertTrue(api.isWaypointMissionStarting());
        // Waits until exactly two waypoints are reached, within 10000 ms of looper time.
        runUntil(() -> api.getNumWaypointsReached() == 2, 10000);
        assertTrue(api.isWaypointMissionExecuting());
        api.stopWaypoints();
        run(300);
        assertFalse(api.isWaypointMissionExecuting());
        // After the stop, latitude must not change over the next second.
        double latitude = api.latitude;
        run(1000);
        assertEquals(latitude, api.latitude, 1e-9);
        // Only the unreached waypoints remain for the next start: 4 added minus 2 reached leaves
        // 2.
        List<?> remaining = app.waypointsManager.getWaypointsToStartExecution();
        assertEquals(2, remaining.size());

        // A second mission starts half a second after the first one ended.
        api.startWaypoints(app.waypointsManager.getWaypointsToStartExecution(), 5);
        // runReal lets the wall-clock-timed start go ahead; the second mission must reach both
        // remaining waypoints, leaving the manager with none.
        runReal(600);
        runUntil(() -> api.getNumWaypointsReached() == 2, 10000);
        run(100);
        assertEquals(0, app.waypointsManager.getWaypointsToStartExecution().size());
    }

    @Test
    public void aRefusedStartReleasesItsWaypoints() {
        connect();
        runUntil(() -> !app.djiApi.imuPreheating, 6000);
        DjiApiWrapper api = app.djiApi;
        for (int i = 1; i <= 3; i++) {
            app.waypointsManager.addWaypoint(new LatLng(api.latitude + i * 0.0001, api.longitude), 5);
        }
        // A cruise speed of 0 fails the mission's parameter check, before any upload.
        api.startWaypoints(app.waypointsManager.getWaypointsToStartExecution(), 0);
        // While the refused start is in progress the waypoints are held and undo is unavailable;
        // once it ends, the status names the rejected speed as 0.0 m/s.
        assertFalse(app.waypointsManager.undoAvailable());
        runUntil(() -> !api.isWaypointMissionStarting(), 2000);
        assertTrue(api.getStartWaypointsStatus().contains("0.0 m/s"));
        // The waypoints can be edited again.
        assertTrue(app.waypointsManager.undoAvailable());
    }

    // ---------- settings

    @Test
    public void settingsAreSetAndReadBack() {
        connect();
        DjiApiWrapper api = app.djiApi;
        // Two rounds with different values for every setting show that each setter changes its
        // read-back field rather than a default matching by chance.
        for (int round = 0; round < 2; round++) {
            int lostLink = round == 0 ? DjiApiWrapper.LOST_LINK_PROCEDURE_HOVER : DjiApiWrapper.LOST_LINK_PROCEDURE_LAND;
            api.setLostLinkProcedure(lostLink);
            api.setMinGoHomeAltitude(40 + round);
            api.setMaxFlightAltitude(100 + round);
            api.setMaxFlightRadius(1000 + round);
            api.setMaxFlightRadiusEnabled(round == 0);
            // Bandwidth allocation is 0.25 in round 0 and 0.75 in round 1.
            api.setVideoBandwidthAllocation(0.25f + round * 0.5f);
            api.setProductName("Drone " + round);
            api.setRemoteControllerName("RC" + round);
            run(300);
            assertEquals(lostLink, api.lostLinkProcedure);
            assertEquals(40 + round, api.minGoHomeAltitude);
            assertEquals(100 + round, api.maxFlightAltitude);
            assertEquals(1000 + round, api.maxFlightRadius);
            assertEquals(round == 0, api.maxFlightRadiusEnabled);
            assertEquals(0.25f + round * 0.5f, api.videoBandwidthAllocation, 1e-6);
            assertEquals("Drone " + round, api.productName);
            assertEquals("RC" + round, api.remoteControllerName);
        }
        // Firmware versions and serial numbers are read-only, and connecting fills them.
        assertNotNull(api.flightControllerFirmwareVersion);
        assertNotNull(api.flightControllerSerialNumber);
        assertNotNull(api.remoteControllerFirmwareVersion);
        assertNotNull(api.remoteControllerSerialNumber);
        assertNotNull(api.airlinkFirmwareVersion);
        assertNotNull(api.airlinkSerialNumber);
    }

    @Test
    public void setterReplaysACollidingValueAndRetriesAfterAFailure() {
        connect();
        DjiApiWrapper api = app.djiApi;
        // The second call arrives while the first is in progress: manage() sends it afterwards.
        api.setMaxFlightAltitude(100);
        api.setMaxFlightAltitude(200);
        run(300);
        assertEquals(200, api.maxFlightAltitude);
        // Out of the aircraft's range: the value stays, and the next set goes through.
        api.setMaxFlightAltitude(5);
        run(300);
        assertEquals(200, api.maxFlightAltitude);
        api.setMaxFlightAltitude(150);
        run(300);
        assertEquals(150, api.maxFlightAltitude);
    }

    // ---------- compass calibration

    @Test
    public void compassCalibrationStepsAndStops() {
        connect();
        DjiApiWrapper api = app.djiApi;
        // The test expects the steps horizontal, vertical, successful, then not calibrating, each
        // within 5000 ms; during calibration hasCompassError is true.
        assertEquals(DjiApiWrapper.COMPASS_CALIBRATION_NOT_CALIBRATING, api.getCompassCalibrationState());
        api.startCompassCalibration();
        run(200);
        assertEquals(DjiApiWrapper.COMPASS_CALIBRATION_HORIZONTAL, api.getCompassCalibrationState());
        assertTrue(api.hasCompassError());
        runUntil(() -> api.getCompassCalibrationState() == DjiApiWrapper.COMPASS_CALIBRATION_VERTICAL, 5000);
        runUntil(() -> api.getCompassCalibrationState() == DjiApiWrapper.COMPASS_CALIBRATION_SUCCESSFUL, 5000);
        runUntil(() -> api.getCompassCalibrationState() == DjiApiWrapper.COMPASS_CALIBRATION_NOT_CALIBRATING, 5000);

        api.startCompassCalibration();
        run(200);
        assertEquals(DjiApiWrapper.COMPASS_CALIBRATION_HORIZONTAL, api.getCompassCalibrationState());
        // Stopping during the horizontal step goes straight back to not calibrating and clears the
        // compass error.
        api.stopCompassCalibration();
        run(200);
        assertEquals(DjiApiWrapper.COMPASS_CALIBRATION_NOT_CALIBRATING, api.getCompassCalibrationState());
        assertFalse(api.hasCompassError());
    }

    // ---------- the flight log

    @Test
    public void eachFlightWritesItsOwnCsvLogWithDrops() throws Exception {
        connect();
        runUntil(() -> !app.djiApi.imuPreheating, 6000);
        File dir = app.getExternalFilesDir(null);
        app.djiApi.startAutoTakeoff();
        // Takeoff runs half a second of wall time before the payload is asked to drop a group.
        runReal(500);
        app.ignis.dropGroup();
        runUntil(() -> app.ignis.getDropCount() > 0, 5000, 50);
        runReal(300);
        app.djiApi.startAutoLand();
        runUntil(() -> !app.djiApi.flying, 3000);
        // Only names of the form flight_log_*.csv count, and the first flight must leave exactly
        // one.
        File[] logs = dir.listFiles((d, name) -> name.startsWith("flight_log_") && name.endsWith(".csv"));
        assertEquals(1, logs.length);
        List<String> lines = Files.readAllLines(logs[0].toPath());
        assertTrue(lines.get(0).startsWith("Unix Time (ms),"));
        assertTrue(lines.size() > 5);
        // Plain rows end with the Ignis voltage; a drop row adds the drop count.
        int plainColumns = lines.get(2).split(",", -1).length;
        boolean dropRow = false;
        for (String line : lines) {
            // A row counts as a drop row when it has one column more than a plain row, e.g. 12
            // fields against 11.
            dropRow |= line.split(",", -1).length == plainColumns + 1;
        }
        assertTrue(dropRow);

        // The file name has one-second resolution.
        runReal(1000);
        app.djiApi.startAutoTakeoff();
        runReal(300);
        app.djiApi.startAutoLand();
        runUntil(() -> !app.djiApi.flying, 3000);
        // The second flight, a full second later, has its own file, so two flight_log_ files
        // exist.
        assertEquals(2, dir.listFiles((d, name) -> name.startsWith("flight_log_")).length);
    }

    // ---------- helpers

    /** Registers through the monitor with no VPN, then raises the VPN firewall: it connects. */
    private void connect() {
        PeriodicDroneMonitor monitor = app.periodicDroneMonitor;
        app.startDjiApi();
        // Registration must set the monitor's first-time flag within 2000 ms while the VPN is
        // down.
        runUntil(() -> monitor.successfullyRegisteredFirstTimeFlagSet, 2000);
        setVpn(true);
        // Returns only once the monitor has finished enabling the firewall and the drone reports a
        // relevant location.
        runUntil(() -> !monitor.enablingFirewall && app.djiApi.hasRelevantUasLocation(), 2000);
    }

    private void setVpn(boolean up) {
        ConnectivityManager connectivityManager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A new capabilities object has no transports, so setting it with up false removes the VPN
        // and up true makes VPN the only transport.
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        if (up) {
            shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        }
        // Replaces whatever capabilities were set for the active network before.
        shadowOf(connectivityManager).setNetworkCapabilities(connectivityManager.getActiveNetwork(), capabilities);
    }

    private void assertClosedAndKilled() {
        // Ending the app means both killing the process and starting MainActivity with EXIT set to
        // true.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("EXIT", false));
    }

    /** Runs the main looper (the monitor and the simulation) for this much of its time. */
    private static void run(int millis) {
        // Runs every main-looper task due within this much looper time; no wall-clock time passes.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    /** Runs the main looper in step with the clock, for the parts that time themselves by it. */
    private static void runReal(int millis) {
        // Each pass steps 50 ms of looper time and sleeps 50 ms, rounding up: 120 gives passes at
        // 0, 50 and 100.
        for (int i = 0; i < millis; i += 50) {
            run(50);
            sleep(50);
        }
    }

    private static void runUntil(BooleanSupplier condition, int maxMillis) {
        // The default sleeps only 2 ms of wall time per 50 ms looper step.
        runUntil(condition, maxMillis, 2);
    }

    private static void runUntil(BooleanSupplier condition, int maxMillis, int sleepMillis) {
        // Checks the condition before each 50 ms step, so 2000 allows at most 40 steps; the final
        // assert fails the test if it still doesn't hold.
        for (int i = 0; i < maxMillis && !condition.getAsBoolean(); i += 50) {
            run(50);
            sleep(sleepMillis);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the interruption isn't lost; the sleep just ends
            // early.
            Thread.currentThread().interrupt();
        }
    }
}
