/*
 * Drives the drone setup screen through its views under Robolectric. Before each test, openScreen
 * opens DroneSetupActivity from the intent MainActivity started. Most tests then call connect to
 * bring the simulated aircraft online before reading rows. Time moves only through run, which
 * advances the main looper in 50 ms slices, so each assert after a setting change or warm-up waits
 * a fixed amount of virtual time. Helpers treat a row as the parent of its description text and
 * open its seek bar or edit box by clicking that row. The static magnetic interference flag of
 * Simulation is reset both before and after every test.
 */
package com.garleno.djisharedlibrary;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garleno.djisharedlibrary.dji.CompassCalibrationActivity;
import com.garleno.flyingapp.FlightApplication;
import com.garleno.flyingapp.MainActivity;
import com.garleno.sharedlibrary.StaticApp;

import dji.sdk.products.Simulation;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The drone setup and compass calibration screens over the simulated aircraft: MainActivity's
 * Drone button opens the setup screen, and connect() brings the program into its connected state
 * as a user's first run does.
 */
@RunWith(RobolectricTestRunner.class)
public class DroneSetupTest {
    /**
     * The running application, taken from StaticApp in openScreen. Tests read its djiApi and
     * unitFormatter to compare against what the screen shows.
     */
    FlightApplication app;
    /**
     * The setup activity under test, rebuilt for each test from the intent MainActivity recorded.
     */
    DroneSetupActivity screen;

    @After
    public void clearInterference() {
        // The simulation is static: later tests calibrate without interference.
        Simulation.setMagneticInterference(false);
    }

    /**
     * The screen opens before connect is called, so the aircraft starts out disconnected.
     * compassCalibrationShowsDisconnectionAndFailure relies on that.
     */
    @Before
    public void openScreen() {
        // Interference is cleared before anything is built, so the simulation starts each test
        // without it whatever ran before.
        Simulation.setMagneticInterference(false);
        app = (FlightApplication) StaticApp.getInstance();
        // setup() takes MainActivity through create, start and resume, so its views exist and
        // accept clicks.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewGroup) main.findViewById(R.id.status).getParent()).getChildAt(3).performClick();
        // The click above hits the fourth child (index 3) of the status view's parent. Robolectric
        // only records the intent the click produces, and the shadow hands it back here without
        // launching anything.
        Intent intent = shadowOf(main).getNextStartedActivity();
        // This fails if the click opened a different screen, which would mean index 3 no longer
        // points at the Drone button.
        assertEquals(DroneSetupActivity.class.getName(), intent.getComponent().getClassName());
        // Building from the recorded intent gives the activity whatever extras MainActivity put
        // into it.
        screen = Robolectric.buildActivity(DroneSetupActivity.class, intent).setup().get();
    }

    /**
     * Once connected, the simulated aircraft reports IMU preheating as its single error. The
     * expanded list shows that error's title followed by its advice. After 5000 ms of looper time
     * the warm-up ends and the count drops to zero.
     */
    @Test
    public void errorsRowListsTheAircraftDiagnostics() throws Exception {
        connect();
        assertEquals(app.getString(R.string.status_imu_preheating), text(R.id.drone_status_description));
        assertEquals("1 error", text(R.id.drone_errors_description));
        // Clicking the row, which is the parent of the description, expands the diagnostics list.
        row(R.id.drone_errors_description).performClick();
        LinearLayout list = screen.findViewById(R.id.drone_errors_list);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals("IMUs preheating", ((TextView) list.getChildAt(0)).getText().toString());
        assertEquals("Wait for the IMUs to warm up before taking off", ((TextView) list.getChildAt(1)).getText().toString());
        // Five seconds of virtual time lets preheating finish. statusShowsTheMostUrgentState waits
        // the same span for the same change.
        run(5000);
        assertEquals("0 errors", text(R.id.drone_errors_description));
    }

    /**
     * Each setting row is checked three ways: the value read from the aircraft, the seek bar
     * position that value maps to, and the text read back after the bar or editor changes it.
     */
    @Test
    public void settingRowsShowTheAircraftValueAndReadBackAChange() throws Exception {
        connect();
        assertEquals(app.unitFormatter.formatDistance(120), text(R.id.max_flight_altitude_description));
        // Altitude 120 sits at progress 100, and progress 130 reads back 150, so value = progress
        // + 20.
        assertEquals(100, openSeekBar(R.id.max_flight_altitude_description, R.id.max_flight_altitude_seek_bar).getProgress());
        moveSeekBar(R.id.max_flight_altitude_seek_bar, 130);
        assertEquals(app.unitFormatter.formatDistance(150), text(R.id.max_flight_altitude_description));

        assertEquals(app.getString(R.string.disabled), text(R.id.max_flight_radius_description));
        // With the radius limit disabled, the bar sits on its last step, 1598. Progress 17 reads
        // 100 m, which fits value = progress × 5 + 15: 17 × 5 + 15 = 100.
        assertEquals(1598, openSeekBar(R.id.max_flight_radius_description, R.id.max_flight_radius_seek_bar).getProgress());
        moveSeekBar(R.id.max_flight_radius_seek_bar, 17);
        assertEquals(app.unitFormatter.formatDistance(100), text(R.id.max_flight_radius_description));

        assertEquals("HDMI 50% / AV 50%", text(R.id.video_bandwidth_allocation_description));
        // The bandwidth progress is the HDMI share in percent and AV gets the remainder, so
        // progress 35 gives HDMI 35% / AV 65%.
        assertEquals(50, openSeekBar(R.id.video_bandwidth_allocation_description, R.id.video_bandwidth_allocation_seek_bar).getProgress());
        moveSeekBar(R.id.video_bandwidth_allocation_seek_bar, 35);
        assertEquals("HDMI 35% / AV 65%", text(R.id.video_bandwidth_allocation_description));

        assertEquals(app.getString(R.string.lost_link_procedure_go_home), text(R.id.lost_link_procedure_description));
        // The lost-link row opens a radio group. Each choice is written to the aircraft, and the
        // description reads it back only after 300 ms of looper time.
        row(R.id.lost_link_procedure_description).performClick();
        assertTrue(screen.lostLinkProcedureGoHomeRadioButton.isChecked());
        screen.lostLinkProcedureLandRadioButton.performClick();
        run(300);
        assertEquals(app.getString(R.string.lost_link_procedure_land), text(R.id.lost_link_procedure_description));
        screen.lostLinkProcedureHoverRadioButton.performClick();
        run(300);
        assertEquals(app.getString(R.string.lost_link_procedure_hover), text(R.id.lost_link_procedure_description));

        assertEquals(app.unitFormatter.formatDistance(30), text(R.id.min_go_home_altitude_description));
        // Minimum go-home altitude also uses value = progress + 20: progress 10 shows 30 and
        // progress 60 shows 80.
        assertEquals(10, openSeekBar(R.id.min_go_home_altitude_description, R.id.min_go_home_altitude_seek_bar).getProgress());
        moveSeekBar(R.id.min_go_home_altitude_seek_bar, 60);
        assertEquals(app.unitFormatter.formatDistance(80), text(R.id.min_go_home_altitude_description));

        assertEquals("M210", text(R.id.product_name_description));
        // The product name starts as M210 from the simulated aircraft and is renamed through the
        // row's edit box.
        typeName(R.id.product_name_description, R.id.product_name_edit_text, "Scout");
        assertEquals("Scout", text(R.id.product_name_description));

        assertEquals("M210RC", text(R.id.remote_controller_name_description));
        typeName(R.id.remote_controller_name_description, R.id.remote_controller_name_edit_text, "RC2");
        assertEquals("RC2", text(R.id.remote_controller_name_description));
    }

    /**
     * These rows have no editor. Each shows a fixed model, firmware or serial string reported by
     * the simulated aircraft once it is connected.
     */
    @Test
    public void readOnlyRowsShowTheAircraftsModelFirmwareAndSerials() throws Exception {
        connect();
        assertEquals("Matrice 210", text(R.id.product_model_description));
        assertEquals("03.02.44.07", text(R.id.flight_controller_firmware_version_description));
        assertEquals("0TXDE1A0010042", text(R.id.flight_controller_serial_number_description));
        assertEquals("01.03.0010", text(R.id.remote_controller_firmware_version_description));
        assertEquals("0TXDE2B0030017", text(R.id.remote_controller_serial_number_description));
        assertEquals("01.01.0030", text(R.id.airlink_firmware_version_description));
        assertEquals("0TXDE3C0020025", text(R.id.airlink_serial_number_description));
    }

    /**
     * The IMU row shows the worst state among the IMUs. The expanded list has one view per IMU,
     * and each holds an accelerometer line at index 0 and a gyroscope line at index 1.
     */
    @Test
    public void imuRowShowsTheWorstStateAndEachImuWhenExpanded() throws Exception {
        connect();
        assertEquals(app.getString(R.string.imu_warming_up), text(R.id.imu_calibration_description));
        row(R.id.imu_calibration_description).performClick();
        // The list is filled after the click, so 100 ms of looper time runs before its children
        // are counted.
        run(100);
        LinearLayout list = screen.findViewById(R.id.imu_calibration_list);
        assertEquals(2, list.getChildCount());
        assertEquals("Accelerometer 2: Warming up", ((TextView) ((ViewGroup) list.getChildAt(1)).getChildAt(0)).getText().toString());
        run(5000);
        assertEquals(app.getString(R.string.imu_normal), text(R.id.imu_calibration_description));
        assertEquals("Gyroscope 1: Normal bias", ((TextView) ((ViewGroup) list.getChildAt(0)).getChildAt(1)).getText().toString());

        ((ViewGroup) screen.findViewById(R.id.imu_calibration_list_and_button)).getChildAt(1).performClick();
        // The second child of imu_calibration_list_and_button, next to the list, only raises the
        // not-yet-implemented toast.
        assertEquals(app.getString(R.string.not_yet_implemented_toast), ShadowToast.getTextOfLatestToast());
    }

    /**
     * In the simulation each calibration stage lasts 3000 ms: horizontal first, then vertical,
     * then success. The image drawable changes with each stage.
     */
    @Test
    public void compassCalibrationStepsHorizontalThenVerticalToSuccessAndStopCancels() throws Exception {
        connect();
        assertEquals(app.getString(R.string.compass_normal), text(R.id.compass_calibration_description));
        // openCalibration launches CompassCalibrationActivity from the compass row's calibrate
        // button and returns the activity already built and resumed.
        CompassCalibrationActivity calibration = openCalibration();
        assertEquals(app.getString(R.string.compass_calibration_start_instructions), calibrationText(calibration, R.id.compass_calibration_start_instructions));

        calibration.findViewById(R.id.start_compass_calibration).performClick();
        run(300);
        assertEquals(app.getString(R.string.compass_calibration_horizontal_instructions), calibrationText(calibration, R.id.compass_calibration_instructions));
        assertEquals(R.drawable.m600_h_compass_calibration_white, imageOf(calibration));
        // The setup screen behind the calibration screen also shows calibrating in its compass
        // row, because both read the same aircraft state.
        assertEquals(app.getString(R.string.compass_calibrating), text(R.id.compass_calibration_description));
        run(3000);
        assertEquals(app.getString(R.string.compass_calibration_vertical_instructions), calibrationText(calibration, R.id.compass_calibration_instructions));
        assertEquals(R.drawable.m600_v_compass_calibration_white, imageOf(calibration));
        run(3000);
        ViewGroup success = calibration.findViewById(R.id.compass_calibration_success_screen);
        assertEquals(View.VISIBLE, success.getVisibility());
        // The second child of the success screen closes the activity, which is why isFinishing is
        // then true.
        success.getChildAt(1).performClick();
        assertTrue(calibration.isFinishing());

        // A fresh activity tests the cancel path. The third child of compass_calibration_screen
        // stops calibration, which returns to the start screen and sets the compass row back to
        // normal.
        calibration = openCalibration();
        calibration.findViewById(R.id.start_compass_calibration).performClick();
        run(300);
        ((ViewGroup) calibration.findViewById(R.id.compass_calibration_screen)).getChildAt(2).performClick();
        run(300);
        assertEquals(View.VISIBLE, calibration.findViewById(R.id.pre_compass_calibration_screen).getVisibility());
        assertEquals(app.getString(R.string.compass_normal), text(R.id.compass_calibration_description));
    }

    @Test
    public void compassCalibrationShowsDisconnectionAndFailure() throws Exception {
        // The screen is opened before connect, so the start button is hidden and the instructions
        // say the aircraft is disconnected. Once connected, the button appears without reopening
        // the activity.
        CompassCalibrationActivity calibration = openCalibration();
        assertEquals(View.GONE, calibration.findViewById(R.id.start_compass_calibration).getVisibility());
        assertEquals(app.getString(R.string.compass_calibration_drone_disconnected), calibrationText(calibration, R.id.compass_calibration_start_instructions));

        connect();
        assertEquals(View.VISIBLE, calibration.findViewById(R.id.start_compass_calibration).getVisibility());
        // With interference on, the simulated calibration fails. 6300 ms is longer than the two
        // 3000 ms stages of the success test.
        Simulation.setMagneticInterference(true);
        calibration.findViewById(R.id.start_compass_calibration).performClick();
        run(6300);
        ViewGroup failed = calibration.findViewById(R.id.compass_calibration_failed_screen);
        assertEquals(View.VISIBLE, failed.getVisibility());
        assertEquals(app.getString(R.string.compass_calibration_failed_status), text(R.id.compass_calibration_description));
        // The second child of the failed screen returns to the start screen instead of closing,
        // unlike the same button on the success screen.
        failed.getChildAt(1).performClick();
        run(100);
        assertEquals(View.VISIBLE, calibration.findViewById(R.id.pre_compass_calibration_screen).getVisibility());
        assertFalse(calibration.isFinishing());
    }

    /**
     * Checks both ends of each bar against the values written to djiApi: altitude 0→20 and
     * 480→500, go-home altitude 0→20, and radius 0→15 and 1597→8000.
     */
    @Test
    public void seekBarStepsMapToTheirValuesAndTheLastRadiusStepIsNoLimit() throws Exception {
        connect();
        openSeekBar(R.id.max_flight_altitude_description, R.id.max_flight_altitude_seek_bar);
        moveSeekBar(R.id.max_flight_altitude_seek_bar, 0);
        assertEquals(20, app.djiApi.maxFlightAltitude);
        moveSeekBar(R.id.max_flight_altitude_seek_bar, 480);
        assertEquals(500, app.djiApi.maxFlightAltitude);

        openSeekBar(R.id.min_go_home_altitude_description, R.id.min_go_home_altitude_seek_bar);
        moveSeekBar(R.id.min_go_home_altitude_seek_bar, 0);
        assertEquals(20, app.djiApi.minGoHomeAltitude);

        openSeekBar(R.id.max_flight_radius_description, R.id.max_flight_radius_seek_bar);
        moveSeekBar(R.id.max_flight_radius_seek_bar, 0);
        assertEquals(15, app.djiApi.maxFlightRadius);
        assertTrue(app.djiApi.maxFlightRadiusEnabled);
        moveSeekBar(R.id.max_flight_radius_seek_bar, 1597);
        assertEquals(8000, app.djiApi.maxFlightRadius);
        assertTrue(app.djiApi.maxFlightRadiusEnabled);
        // The last radius step, 1598, switches the limit off instead of raising it. The radius
        // stays at 8000, only the enabled flag clears, and the row then reads Disabled.
        moveSeekBar(R.id.max_flight_radius_seek_bar, 1598);
        assertEquals(8000, app.djiApi.maxFlightRadius);
        assertFalse(app.djiApi.maxFlightRadiusEnabled);
        assertEquals(app.getString(R.string.disabled), text(R.id.max_flight_radius_description));
        // The row is clicked twice here, once directly and once inside openSeekBar, so the bar is
        // collapsed and reopened before its position is read back.
        row(R.id.max_flight_radius_description).performClick();
        assertEquals(1598, openSeekBar(R.id.max_flight_radius_description, R.id.max_flight_radius_seek_bar).getProgress());

        openSeekBar(R.id.video_bandwidth_allocation_description, R.id.video_bandwidth_allocation_seek_bar);
        // The bandwidth ends: 100 gives all to HDMI and 0 gives all to AV.
        moveSeekBar(R.id.video_bandwidth_allocation_seek_bar, 100);
        assertEquals("HDMI 100% / AV 0%", text(R.id.video_bandwidth_allocation_description));
        moveSeekBar(R.id.video_bandwidth_allocation_seek_bar, 0);
        assertEquals("HDMI 0% / AV 100%", text(R.id.video_bandwidth_allocation_description));
    }

    /**
     * The status row shows only the most urgent state: disconnected before connect, compass error
     * while calibrating, IMU preheating after calibration stops, motors off once warm, and flying
     * after takeoff.
     */
    @Test
    public void statusShowsTheMostUrgentState() throws Exception {
        // Starting the API without the VPN step of connect leaves the aircraft disconnected, which
        // is the first state checked.
        app.startDjiApi();
        screen.render();
        assertEquals(app.getString(R.string.status_disconnected), text(R.id.drone_status_description));
        connect();
        app.djiApi.startCompassCalibration();
        run(300);
        assertEquals(app.getString(R.string.status_compass_error), text(R.id.drone_status_description));
        app.djiApi.stopCompassCalibration();
        run(300);
        assertEquals(app.getString(R.string.status_imu_preheating), text(R.id.drone_status_description));
        run(5000);
        assertEquals(app.getString(R.string.status_motors_off), text(R.id.drone_status_description));
        app.djiApi.startAutoTakeoff();
        run(1000);
        assertEquals(app.getString(R.string.status_flying), text(R.id.drone_status_description));
    }

    /**
     * The DJI API registers with the VPN off and connects the aircraft; then the VPN firewall
     * comes up on the active network, the internet test (127.0.0.1) finds no internet, and the
     * monitor manages the aircraft and reads its settings.
     */
    void connect() throws InterruptedException {
        app.startDjiApi();
        // 500 ms lets registration finish and the aircraft link come up before the network is
        // marked as VPN.
        run(500);
        ConnectivityManager connectivityManager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities vpn = ShadowNetworkCapabilities.newInstance();
        shadowOf(vpn).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        // The VPN transport is set on the active network through the shadow ConnectivityManager,
        // since that is the change the program reacts to before testing the internet.
        shadowOf(connectivityManager).setNetworkCapabilities(connectivityManager.getActiveNetwork(), vpn);
        // The internet test does not run on the main looper, so the method polls in real time
        // every 10 ms instead of advancing the looper. It has no upper bound.
        while (!app.internetConnectionTester.hasTestedConnection()) {
            Thread.sleep(10);
        }
        // After the internet test, one second of looper time passes before isConnected is
        // asserted.
        run(1000);
        assertTrue(app.djiApi.isConnected());
    }

    /**
     * Advances the main looper in 50 ms slices, so tasks posted during one slice run in a later
     * one. The loop rounds up: run(120) advances 150 ms over three slices.
     */
    static void run(int millis) {
        for (int t = 0; t < millis; t += 50) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
    }

    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * A row is the parent of its description text, and clicking it opens or closes that row's
     * editor.
     */
    View row(int descriptionId) {
        return (View) screen.findViewById(descriptionId).getParent();
    }

    /**
     * Clicks the row and asserts that its seek bar is then visible. The caller reads or moves the
     * returned bar.
     */
    SeekBar openSeekBar(int descriptionId, int seekBarId) {
        row(descriptionId).performClick();
        SeekBar seekBar = screen.findViewById(seekBarId);
        assertEquals(View.VISIBLE, seekBar.getVisibility());
        return seekBar;
    }

    /**
     * setProgress calls the bar's change listener with fromUser false. The 300 ms that follow let
     * the value reach the aircraft and come back into the description.
     */
    void moveSeekBar(int seekBarId, int progress) {
        ((SeekBar) screen.findViewById(seekBarId)).setProgress(progress);
        run(300);
    }

    /**
     * Opens the row, types the name, then clicks the row again to close it, running 300 ms of
     * looper time after each step. Callers read the description only after the second click.
     */
    void typeName(int descriptionId, int editTextId, String name) {
        row(descriptionId).performClick();
        ((EditText) screen.findViewById(editTextId)).setText(name);
        run(300);
        row(descriptionId).performClick();
        run(300);
    }

    /**
     * Expands the compass row, clicks its calibrate button and builds the activity from the
     * recorded intent. The 100 ms that follow let it show the aircraft's current state.
     */
    CompassCalibrationActivity openCalibration() {
        row(R.id.compass_calibration_description).performClick();
        screen.findViewById(R.id.calibrate_compass).performClick();
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(CompassCalibrationActivity.class.getName(), intent.getComponent().getClassName());
        CompassCalibrationActivity calibration = Robolectric.buildActivity(CompassCalibrationActivity.class, intent).setup().get();
        run(100);
        return calibration;
    }

    static String calibrationText(CompassCalibrationActivity calibration, int id) {
        return ((TextView) calibration.findViewById(id)).getText().toString();
    }

    /**
     * Returns the resource id the image's drawable was created from, so a test can compare it with
     * R.drawable values.
     */
    static int imageOf(CompassCalibrationActivity calibration) {
        return shadowOf(((ImageView) calibration.findViewById(R.id.compass_calibration_image)).getDrawable()).getCreatedFromResId();
    }
}
