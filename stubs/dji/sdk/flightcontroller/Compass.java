// A stand-in for the DJI SDK's compass, written from the app's callers: its calibration, which
// the simulation steps through horizontal, vertical and successful.
package dji.sdk.flightcontroller;

import dji.common.error.DJIError;
import dji.common.flightcontroller.CompassCalibrationState;
import dji.common.util.CommonCallbacks;
import dji.sdk.products.Simulation;

public class Compass {
    private final Simulation sim;

    public Compass(Simulation sim) {
        this.sim = sim;
    }

    /**
     * The heading is not valid while a calibration runs or after one failed.
     */
    public boolean hasError() {
        return sim.compassCalibrating() || sim.compassState == CompassCalibrationState.FAILED;
    }

    public CompassCalibrationState getCalibrationState() {
        return sim.compassState;
    }

    public void startCalibration(CommonCallbacks.CompletionCallback callback) {
        DJIError error = Simulation.check(!sim.motorsOn, "The compass cannot be calibrated while the motors are on");
        if (error == null) {
            sim.compassState = CompassCalibrationState.HORIZONTAL;
            sim.compassTicks = 0;
        }
        Simulation.result(callback, error);
    }

    public void stopCalibration(CommonCallbacks.CompletionCallback callback) {
        DJIError error = Simulation.check(sim.compassCalibrating(), "The compass is not calibrating");
        if (error == null) {
            sim.compassState = CompassCalibrationState.NOT_CALIBRATING;
        }
        Simulation.result(callback, error);
    }
}
