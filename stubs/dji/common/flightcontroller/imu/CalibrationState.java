// A stand-in for the DJI SDK's CalibrationState, written from the app's callers: the IMU
// calibration result.
package dji.common.flightcontroller.imu;

public enum CalibrationState {
    NONE, CALIBRATING, SUCCESSFUL, FAILED
}
