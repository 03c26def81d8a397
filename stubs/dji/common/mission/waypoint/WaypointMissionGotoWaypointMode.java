// A stand-in for the DJI SDK's WaypointMissionGotoWaypointMode, written from the app's callers:
// the simulated aircraft flies straight to the first waypoint.
package dji.common.mission.waypoint;

public enum WaypointMissionGotoWaypointMode {
    POINT_TO_POINT
}
