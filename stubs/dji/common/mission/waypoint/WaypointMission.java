// A stand-in for the DJI SDK's waypoint mission and its builder, written from the app's callers.
// The modes each have the one value the simulation flies (see their enums), so the builder only
// keeps the waypoints and speeds.
package dji.common.mission.waypoint;

import dji.common.error.DJIError;

import java.util.ArrayList;
import java.util.List;

public class WaypointMission {
    private static final int MAX_WAYPOINT_COUNT = 99;
    private static final float MAX_FLIGHT_SPEED = 15; // m/s

    private final List<Waypoint> waypoints;
    private final float autoFlightSpeed;
    private final float maxFlightSpeed;

    private WaypointMission(Builder builder) {
        waypoints = new ArrayList<>(builder.waypoints);
        autoFlightSpeed = builder.autoFlightSpeed;
        maxFlightSpeed = builder.maxFlightSpeed;
    }

    public List<Waypoint> getWaypointList() {
        return waypoints;
    }

    public int getWaypointCount() {
        return waypoints.size();
    }

    public float getAutoFlightSpeed() {
        return autoFlightSpeed;
    }

    /**
     * Returns null when the aircraft can fly the mission, otherwise an error saying why not.
     */
    public DJIError checkParameters() {
        if (waypoints.isEmpty()) {
            return new DJIError("The mission has no waypoints");
        }
        if (waypoints.size() > MAX_WAYPOINT_COUNT) {
            return new DJIError("The mission has " + waypoints.size() + " waypoints, more than " + MAX_WAYPOINT_COUNT);
        }
        if (maxFlightSpeed <= 0 || maxFlightSpeed > MAX_FLIGHT_SPEED) {
            return new DJIError("The max flight speed " + maxFlightSpeed + " m/s is not above 0 and up to " + MAX_FLIGHT_SPEED + " m/s");
        }
        if (autoFlightSpeed <= 0 || autoFlightSpeed > maxFlightSpeed) {
            return new DJIError("The flight speed " + autoFlightSpeed + " m/s is not above 0 and up to the max flight speed");
        }
        return null;
    }

    public static class Builder {
        private final List<Waypoint> waypoints = new ArrayList<>();
        private float autoFlightSpeed;
        private float maxFlightSpeed;

        public Builder finishedAction(WaypointMissionFinishedAction action) {
            return this;
        }

        public Builder headingMode(WaypointMissionHeadingMode mode) {
            return this;
        }

        public Builder flightPathMode(WaypointMissionFlightPathMode mode) {
            return this;
        }

        public Builder gotoFirstWaypointMode(WaypointMissionGotoWaypointMode mode) {
            return this;
        }

        public Builder setExitMissionOnRCSignalLostEnabled(boolean enabled) {
            // The simulated link never drops.
            return this;
        }

        public Builder autoFlightSpeed(float speed) {
            autoFlightSpeed = speed;
            return this;
        }

        public Builder maxFlightSpeed(float speed) {
            maxFlightSpeed = speed;
            return this;
        }

        public Builder addWaypoint(Waypoint waypoint) {
            waypoints.add(waypoint);
            return this;
        }

        public WaypointMission build() {
            return new WaypointMission(this);
        }
    }
}
