// A stand-in for the DJI SDK's WaypointMissionHeadingMode, written from the app's callers: the
// simulated aircraft faces along its leg.
package dji.common.mission.waypoint;

public enum WaypointMissionHeadingMode {
    AUTO
}
