// A stand-in for the DJI SDK's waypoint mission operator, written from the app's callers: load,
// upload (one waypoint per simulation tick), start and stop.
package dji.sdk.mission.waypoint;

import dji.common.error.DJIError;
import dji.common.mission.waypoint.WaypointMission;
import dji.common.util.CommonCallbacks;
import dji.sdk.mission.timeline.TimelineEvent;
import dji.sdk.products.Simulation;

public class WaypointMissionOperator {
    private final Simulation sim;

    public WaypointMissionOperator(Simulation sim) {
        this.sim = sim;
    }

    public DJIError loadMission(WaypointMission mission) {
        DJIError error = mission.checkParameters();
        if (error == null && sim.missionExecuting) {
            error = new DJIError("A mission is executing");
        }
        if (error == null) {
            sim.loadedMission = mission;
        }
        return error;
    }

    public void uploadMission(final CommonCallbacks.CompletionCallback callback) {
        DJIError error = sim.loadedMission == null ? new DJIError("No mission is loaded")
                : sim.missionExecuting ? new DJIError("A mission is executing")
                : sim.uploading ? new DJIError("A mission is uploading") : null;
        if (error != null) {
            Simulation.result(callback, error);
            return;
        }
        final WaypointMission mission = sim.loadedMission;
        sim.uploading = true;
        sim.uploadedMission = null;
        // The SDK's operator sends the mission to the aircraft over its link; this stub only waits
        // one simulation tick per waypoint (20 waypoints take 20 × TICK_MILLIS) and then reports
        // success.
        Simulation.postDelayed(new Runnable() {
            @Override
            public void run() {
                sim.uploading = false;
                sim.uploadedMission = mission;
                callback.onResult(null);
            }
        }, Simulation.TICK_MILLIS * mission.getWaypointCount());
    }

    /**
     * On the ground the aircraft takes off and flies straight to the first waypoint.
     */
    public void startMission(CommonCallbacks.CompletionCallback callback) {
        DJIError error = sim.uploadedMission == null ? new DJIError("No mission is uploaded")
                : sim.missionExecuting ? new DJIError("A mission is already executing")
                : sim.motorsOn ? null : sim.checkReadyToFly();
        if (error == null) {
            sim.startMission();
        }
        Simulation.result(callback, error);
    }

    /**
     * The aircraft hovers where it is.
     */
    public void stopMission(CommonCallbacks.CompletionCallback callback) {
        DJIError error = Simulation.check(sim.missionExecuting, "No mission is executing");
        if (error == null) {
            sim.endMission(TimelineEvent.STOPPED);
        }
        Simulation.result(callback, error);
    }
}
