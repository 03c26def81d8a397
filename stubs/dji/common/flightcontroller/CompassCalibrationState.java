// A stand-in for the DJI SDK's CompassCalibrationState, written from the app's callers: the steps
// of a compass calibration.
package dji.common.flightcontroller;

public enum CompassCalibrationState {
    NOT_CALIBRATING, HORIZONTAL, VERTICAL, SUCCESSFUL, FAILED
}
