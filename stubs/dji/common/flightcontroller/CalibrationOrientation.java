// A stand-in for the DJI SDK's CalibrationOrientation, written from the app's callers: the
// orientations an IMU calibration asks for, in the order the simulation asks.
package dji.common.flightcontroller;

public enum CalibrationOrientation {
    NOSE_DOWN, TAIL_DOWN, RIGHT_DOWN, LEFT_DOWN, BOTTOM_DOWN, TOP_DOWN
}
