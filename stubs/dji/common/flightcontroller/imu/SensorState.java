// A stand-in for the DJI SDK's SensorState, written from the app's callers: the state of an IMU's
// gyroscope or accelerometer.
package dji.common.flightcontroller.imu;

public enum SensorState {
    DISCONNECTED, CALIBRATING, CALIBRATION_FAILED, DATA_EXCEPTION, WARMING_UP, IN_MOTION, NORMAL_BIAS, MEDIUM_BIAS, LARGE_BIAS
}
