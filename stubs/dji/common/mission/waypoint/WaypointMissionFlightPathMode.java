// A stand-in for the DJI SDK's WaypointMissionFlightPathMode, written from the app's callers: the
// simulated aircraft flies straight legs.
package dji.common.mission.waypoint;

public enum WaypointMissionFlightPathMode {
    NORMAL
}
