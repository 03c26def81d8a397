// A stand-in for the DJI SDK's WaypointMissionFinishedAction, written from the app's callers: the
// simulated aircraft hovers after the last waypoint.
package dji.common.mission.waypoint;

public enum WaypointMissionFinishedAction {
    NO_ACTION
}
