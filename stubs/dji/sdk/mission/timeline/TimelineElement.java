// A stand-in for the DJI SDK's timeline element, written from the app's callers. The simulated
// waypoint mission runs outside a timeline, so its events come with no element (null).
package dji.sdk.mission.timeline;

public abstract class TimelineElement {
}
