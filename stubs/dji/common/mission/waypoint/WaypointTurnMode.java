// A stand-in for the DJI SDK's WaypointTurnMode, written from the app's callers: the turn
// direction at a waypoint.
package dji.common.mission.waypoint;

public enum WaypointTurnMode {
    CLOCKWISE
}
