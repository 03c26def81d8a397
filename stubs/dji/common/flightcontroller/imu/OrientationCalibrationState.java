// A stand-in for the DJI SDK's OrientationCalibrationState, written from the app's callers: the
// state of the orientation being calibrated.
package dji.common.flightcontroller.imu;

public enum OrientationCalibrationState {
    UNKNOWN, CALIBRATING, COMPLETED
}
