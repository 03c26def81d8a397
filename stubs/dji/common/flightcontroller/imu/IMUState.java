// A stand-in for the DJI SDK's IMU state, written from the app's callers: one reading of one
// simulated IMU.
package dji.common.flightcontroller.imu;

public class IMUState {
    public interface Callback {
        void onUpdate(IMUState state);
    }

    private final int index;
    private final SensorState accelerometerState;
    private final SensorState gyroscopeState;
    private final int calibrationProgress;
    private final CalibrationState calibrationState;
    private final MultipleOrientationCalibrationHint hint;

    /**
     * The hint is null while no calibration runs.
     */
    public IMUState(int index, SensorState accelerometerState, SensorState gyroscopeState, int calibrationProgress,
                    CalibrationState calibrationState, MultipleOrientationCalibrationHint hint) {
        this.index = index;
        this.accelerometerState = accelerometerState;
        this.gyroscopeState = gyroscopeState;
        this.calibrationProgress = calibrationProgress;
        this.calibrationState = calibrationState;
        this.hint = hint;
    }

    public int getIndex() {
        return index;
    }

    public SensorState getAccelerometerState() {
        return accelerometerState;
    }

    public SensorState getGyroscopeState() {
        return gyroscopeState;
    }

    public int getCalibrationProgress() {
        return calibrationProgress;
    }

    public CalibrationState getCalibrationState() {
        return calibrationState;
    }

    public MultipleOrientationCalibrationHint getMultipleOrientationCalibrationHint() {
        return hint;
    }
}
