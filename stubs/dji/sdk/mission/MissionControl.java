// A stand-in for the DJI SDK's mission control, written from the app's callers: the waypoint
// mission operator and the listeners of mission events.
package dji.sdk.mission;

import dji.common.error.DJIError;
import dji.sdk.mission.timeline.TimelineElement;
import dji.sdk.mission.timeline.TimelineEvent;
import dji.sdk.mission.waypoint.WaypointMissionOperator;
import dji.sdk.products.Simulation;

public class MissionControl {
    public interface Listener {
        void onEvent(TimelineElement element, TimelineEvent event, DJIError error);
    }

    private final Simulation sim;
    private final WaypointMissionOperator waypointMissionOperator;

    public MissionControl(Simulation sim) {
        this.sim = sim;
        waypointMissionOperator = new WaypointMissionOperator(sim);
    }

    public WaypointMissionOperator getWaypointMissionOperator() {
        return waypointMissionOperator;
    }

    public void addListener(Listener listener) {
        sim.missionListeners.add(listener);
    }
}
