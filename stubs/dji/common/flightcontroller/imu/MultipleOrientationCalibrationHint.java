// A stand-in for the DJI SDK's IMU calibration hint, written from the app's callers: which
// orientations are done and which are still to do, and the state of the current one.
package dji.common.flightcontroller.imu;

import dji.common.flightcontroller.CalibrationOrientation;

import java.util.HashSet;

public class MultipleOrientationCalibrationHint {
    private final OrientationCalibrationState state;
    private final HashSet<CalibrationOrientation> orientationsToCalibrate;
    private final HashSet<CalibrationOrientation> orientationsCalibrated;

    public MultipleOrientationCalibrationHint(OrientationCalibrationState state,
                                              HashSet<CalibrationOrientation> orientationsToCalibrate,
                                              HashSet<CalibrationOrientation> orientationsCalibrated) {
        this.state = state;
        this.orientationsToCalibrate = orientationsToCalibrate;
        this.orientationsCalibrated = orientationsCalibrated;
    }

    public OrientationCalibrationState getState() {
        return state;
    }

    public HashSet<CalibrationOrientation> getOrientationsToCalibrate() {
        return orientationsToCalibrate;
    }

    public HashSet<CalibrationOrientation> getOrientationsCalibrated() {
        return orientationsCalibrated;
    }
}
