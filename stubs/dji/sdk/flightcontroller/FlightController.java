// A stand-in for the DJI SDK's flight controller, written from the app's callers: the simulated
// aircraft's state, takeoff and landing, limits and fail-safe settings, IMU calibration, and the
// onboard-SDK data link to the Ignis payload.
package dji.sdk.flightcontroller;

import dji.common.error.DJIError;
import dji.common.flightcontroller.Attitude;
import dji.common.flightcontroller.ConnectionFailSafeBehavior;
import dji.common.flightcontroller.FlightControllerState;
import dji.common.flightcontroller.LocationCoordinate3D;
import dji.common.flightcontroller.imu.IMUState;
import dji.sdk.mission.timeline.TimelineEvent;
import dji.common.model.LocationCoordinate2D;
import dji.common.util.CommonCallbacks;
import dji.sdk.base.BaseComponent;
import dji.sdk.products.Simulation;
import ignispayload.IgnisPayload;

public class FlightController extends BaseComponent {
    public interface OnboardSDKDeviceDataCallback {
        void onReceive(byte[] data);
    }


    private final Compass compass;

    public FlightController(Simulation sim, String firmwareVersion, String serialNumber) {
        super(sim, firmwareVersion, serialNumber);
        compass = new Compass(sim);
    }

    public Compass getCompass() {
        return compass;
    }

    /**
     * The link never drops here; the aircraft goes home on its own when its batteries run low.
     */
    public FlightControllerState getState() {
        return new FlightControllerState(new LocationCoordinate3D(sim.latitude(), sim.longitude(), (float) sim.z),
                new LocationCoordinate2D(Simulation.homeLatitude(), Simulation.homeLongitude()),
                new Attitude(sim.pitch, sim.roll, sim.yaw),
                (float) sim.velocityNorth, (float) sim.velocityEast, (float) sim.velocityDown,
                sim.motorsOn, sim.motorsOn && sim.z > 0, sim.mode == Simulation.Mode.GO_HOME, sim.imuPreheating(),
                sim.satelliteCount(), sim.gpsSignalLevel());
    }

    public void setIMUStateCallback(IMUState.Callback callback) {
        sim.imuCallback = callback;
    }

    public void setOnboardSDKDeviceDataCallback(OnboardSDKDeviceDataCallback callback) {
        sim.onboardCallback = callback;
    }

    public void sendDataToOnboardSDKDevice(final byte[] data, final CommonCallbacks.CompletionCallback callback) {
        Simulation.post(new Runnable() {
            @Override
            public void run() {
                // Unlike the SDK, which sends the bytes over the aircraft's link to the onboard
                // computer, this stub hands them straight to the IgnisPayload singleton on a
                // posted task and then reports success.
                IgnisPayload.getInstance().receiveOnboardData(data);
                callback.onResult(null);
            }
        });
    }

    public void startTakeoff(CommonCallbacks.CompletionCallback callback) {
        DJIError error = sim.motorsOn ? new DJIError("The aircraft is already flying") : sim.checkReadyToFly();
        if (error == null) {
            sim.motorsOn = true;
            sim.mode = Simulation.Mode.TAKEOFF;
        }
        Simulation.result(callback, error);
    }

    public void cancelTakeoff(CommonCallbacks.CompletionCallback callback) {
        DJIError error = Simulation.check(sim.mode == Simulation.Mode.TAKEOFF, "The aircraft is not taking off");
        if (error == null) {
            sim.mode = Simulation.Mode.HOVER;
        }
        Simulation.result(callback, error);
    }

    public void startLanding(CommonCallbacks.CompletionCallback callback) {
        DJIError error = Simulation.check(sim.motorsOn, "The aircraft is not flying");
        if (error == null) {
            if (sim.missionExecuting) {
                sim.endMission(TimelineEvent.STOPPED);
            }
            sim.mode = Simulation.Mode.LANDING;
        }
        Simulation.result(callback, error);
    }

    public void cancelLanding(CommonCallbacks.CompletionCallback callback) {
        DJIError error = Simulation.check(sim.mode == Simulation.Mode.LANDING, "The aircraft is not landing");
        if (error == null) {
            sim.mode = Simulation.Mode.HOVER;
        }
        Simulation.result(callback, error);
    }

    public void getConnectionFailSafeBehavior(CommonCallbacks.CompletionCallbackWith<ConnectionFailSafeBehavior> callback) {
        Simulation.answer(callback, sim.connectionFailSafeBehavior);
    }

    public void setConnectionFailSafeBehavior(ConnectionFailSafeBehavior behavior, CommonCallbacks.CompletionCallback callback) {
        sim.connectionFailSafeBehavior = behavior;
        Simulation.result(callback, null);
    }

    public void getGoHomeHeightInMeters(CommonCallbacks.CompletionCallbackWith<Integer> callback) {
        Simulation.answer(callback, sim.goHomeHeight);
    }

    public void setGoHomeHeightInMeters(int height, CommonCallbacks.CompletionCallback callback) {
        DJIError error = Simulation.check(height >= 20 && height <= 500, "The go-home height must be 20 to 500 m");
        if (error == null) {
            sim.goHomeHeight = height;
        }
        Simulation.result(callback, error);
    }

    public void getMaxFlightHeight(CommonCallbacks.CompletionCallbackWith<Integer> callback) {
        Simulation.answer(callback, sim.maxFlightHeight);
    }

    public void setMaxFlightHeight(int height, CommonCallbacks.CompletionCallback callback) {
        DJIError error = Simulation.check(height >= 20 && height <= 500, "The max flight height must be 20 to 500 m");
        if (error == null) {
            sim.maxFlightHeight = height;
        }
        Simulation.result(callback, error);
    }

    public void getMaxFlightRadius(CommonCallbacks.CompletionCallbackWith<Integer> callback) {
        Simulation.answer(callback, sim.maxFlightRadius);
    }

    public void setMaxFlightRadius(int radius, CommonCallbacks.CompletionCallback callback) {
        DJIError error = Simulation.check(radius >= 15 && radius <= 8000, "The max flight radius must be 15 to 8000 m");
        if (error == null) {
            sim.maxFlightRadius = radius;
        }
        Simulation.result(callback, error);
    }

    public void getMaxFlightRadiusLimitationEnabled(CommonCallbacks.CompletionCallbackWith<Boolean> callback) {
        Simulation.answer(callback, sim.maxFlightRadiusEnabled);
    }

    public void setMaxFlightRadiusLimitationEnabled(boolean enabled, CommonCallbacks.CompletionCallback callback) {
        sim.maxFlightRadiusEnabled = enabled;
        Simulation.result(callback, null);
    }

    public void startIMUCalibration(CommonCallbacks.CompletionCallback callback) {
        DJIError error = sim.motorsOn ? new DJIError("The IMUs cannot be calibrated while the motors are on")
                : Simulation.check(sim.imuCalibrationTicks < 0, "The IMUs are already calibrating");
        if (error == null) {
            sim.imuCalibrationTicks = 0;
        }
        Simulation.result(callback, error);
    }
}
