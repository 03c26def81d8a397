// A stand-in for the DJI SDK's mission events, written from the app's callers: what the simulated
// waypoint mission reports to the mission control listeners.
package dji.sdk.mission.timeline;

public enum TimelineEvent {
    STARTED, PROGRESSED, STOPPED, FINISHED
}
