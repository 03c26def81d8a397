// A stand-in for the DJI SDK's ConnectionFailSafeBehavior, written from the app's callers: what
// the aircraft does when the link is lost.
package dji.common.flightcontroller;

public enum ConnectionFailSafeBehavior {
    HOVER, LANDING, GO_HOME
}
