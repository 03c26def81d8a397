/*
 * Shows the compass calibration flow for a connected DJI drone by reading the calibration state in
 * render() and making exactly one of four screens visible: start, in progress, succeeded or
 * failed. The resultAcknowledged flag and the two in-screen flags keep a result screen showing
 * after the reported state moves on, until the user presses OK or a new calibration begins. Start
 * and stop buttons pass straight to app.djiApi, and the screens only change on a later render when
 * the reported state changes.
 */
package com.garleno.djisharedlibrary.dji;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garleno.djisharedlibrary.DjiStaticApp;
import com.garleno.djisharedlibrary.R;
import com.garleno.sharedlibrary.PeriodicRenderingActivity;
import com.garleno.sharedlibrary.StaticApp;

public class CompassCalibrationActivity extends PeriodicRenderingActivity {
    DjiStaticApp app;

    ScrollView preCalibrationScreen;
    TextView calibrationStartInstructions;
    LinearLayout calibrationScreen;
    LinearLayout calibrationSuccessfulScreen;
    LinearLayout calibrationFailedScreen;
    TextView calibrationInstructions;
    ImageView calibrationImage;
    Button startButton;

    /**
     * Starts true so that a result already reported when the activity opens shows the
     * start screen, not an old result. It turns false only once a calibration is seen in progress.
     */
    boolean resultAcknowledged = true;
    /**
     * Latches that keep a result screen up even after the reported state becomes UNKNOWN, for
     * example when the drone disconnects. They are cleared whenever another screen is chosen or OK
     * is pressed.
     */
    boolean inSuccessScreen = false;
    boolean inFailureScreen = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_compass_calibration);
        app = DjiStaticApp.getInstance();

        preCalibrationScreen = findViewById(R.id.pre_compass_calibration_screen);
        calibrationStartInstructions = findViewById(R.id.compass_calibration_start_instructions);
        calibrationScreen = findViewById(R.id.compass_calibration_screen);
        calibrationSuccessfulScreen = findViewById(R.id.compass_calibration_success_screen);
        calibrationFailedScreen = findViewById(R.id.compass_calibration_failed_screen);
        calibrationInstructions = findViewById(R.id.compass_calibration_instructions);
        calibrationImage = findViewById(R.id.compass_calibration_image);
        startButton = findViewById(R.id.start_compass_calibration);
    }

    // Calibration states: 1 = horizontal in progress, 2 = vertical in progress,
    // 3 = succeeded, 4 = failed, 5 = no connected drone
    @Override
    protected void render() {
        // Stays UNKNOWN when there is no API or no connection, so render falls through to the
        // start screen.
        int calibrationState = DjiApiWrapper.COMPASS_CALIBRATION_UNKNOWN;
        if (app.djiApi != null && app.djiApi.isConnected()) {
            calibrationState = app.djiApi.getCompassCalibrationState();
        }

        if (calibrationState == DjiApiWrapper.COMPASS_CALIBRATION_HORIZONTAL || calibrationState == DjiApiWrapper.COMPASS_CALIBRATION_VERTICAL) {
            preCalibrationScreen.setVisibility(View.GONE);
            calibrationScreen.setVisibility(View.VISIBLE);
            calibrationFailedScreen.setVisibility(View.GONE);
            calibrationSuccessfulScreen.setVisibility(View.GONE);
            // Seeing HORIZONTAL or VERTICAL arms the result screens for the next SUCCESSFUL or FAILED.
            resultAcknowledged = false;

            if (calibrationState == DjiApiWrapper.COMPASS_CALIBRATION_HORIZONTAL) {
                calibrationInstructions.setText(StaticApp.getStr(R.string.compass_calibration_horizontal_instructions));
                calibrationImage.setImageResource(R.drawable.m600_h_compass_calibration_white);
            } else {
                calibrationInstructions.setText(StaticApp.getStr(R.string.compass_calibration_vertical_instructions));
                calibrationImage.setImageResource(R.drawable.m600_v_compass_calibration_white);
            }

            inFailureScreen = false;
            inSuccessScreen = false;
        } else if (!resultAcknowledged && (calibrationState == DjiApiWrapper.COMPASS_CALIBRATION_FAILED || inFailureScreen)) {
            preCalibrationScreen.setVisibility(View.GONE);
            calibrationScreen.setVisibility(View.GONE);
            calibrationFailedScreen.setVisibility(View.VISIBLE);
            calibrationSuccessfulScreen.setVisibility(View.GONE);

            inFailureScreen = true;
            inSuccessScreen = false;
        } else if (!resultAcknowledged && (calibrationState == DjiApiWrapper.COMPASS_CALIBRATION_SUCCESSFUL || inSuccessScreen)) {
            preCalibrationScreen.setVisibility(View.GONE);
            calibrationScreen.setVisibility(View.GONE);
            calibrationFailedScreen.setVisibility(View.GONE);
            calibrationSuccessfulScreen.setVisibility(View.VISIBLE);

            inFailureScreen = false;
            inSuccessScreen = true;
        } else {
            // Covers UNKNOWN, a disconnected drone, and any result that is already acknowledged,
            // such as a FAILED state that persists after OK.
            preCalibrationScreen.setVisibility(View.VISIBLE);
            calibrationScreen.setVisibility(View.GONE);
            calibrationFailedScreen.setVisibility(View.GONE);
            calibrationSuccessfulScreen.setVisibility(View.GONE);

            // The connection is checked again because UNKNOWN alone does not tell a disconnected
            // drone apart from an idle one. Without a drone the start button is hidden.
            if (app.djiApi == null || !app.djiApi.isConnected()) {
                startButton.setVisibility(View.GONE);
                calibrationStartInstructions.setText(StaticApp.getStr(R.string.compass_calibration_drone_disconnected));
            } else {
                startButton.setVisibility(View.VISIBLE);
                calibrationStartInstructions.setText(StaticApp.getStr(R.string.compass_calibration_start_instructions));
            }

            inFailureScreen = false;
            inSuccessScreen = false;
        }
    }

    /**
     * Does nothing when there is no API. The in-progress screen appears only once a later render
     * reads HORIZONTAL or VERTICAL.
     */
    public void onClickStart(View v) {
        if (app.djiApi != null) {
            app.djiApi.startCompassCalibration();
        }
    }

    public void onClickStop(View v) {
        if (app.djiApi != null) {
            app.djiApi.stopCompassCalibration();
        }
    }

    /**
     * Marks the result as seen and clears both latches, then closes the activity.
     */
    public void onClickOkSuccessful(View v) {
        resultAcknowledged = true;
        inFailureScreen = false;
        inSuccessScreen = false;

        finish();
    }

    /**
     * Unlike the success handler, this keeps the activity open. With resultAcknowledged true, the
     * next render shows the start screen even while the state still reads FAILED, so the user can
     * retry.
     */
    public void onClickOkFailed(View v) {
        resultAcknowledged = true;
        inFailureScreen = false;
        inSuccessScreen = false;
    }
}
