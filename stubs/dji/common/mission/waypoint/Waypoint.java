// A stand-in for the DJI SDK's mission waypoint, written from the app's callers. The simulation
// flies to its coordinate and altitude (metres above home); the other fields are kept as set.
package dji.common.mission.waypoint;

import dji.common.model.LocationCoordinate2D;

public class Waypoint {
    public LocationCoordinate2D coordinate;
    public float altitude;
    public WaypointTurnMode turnMode = WaypointTurnMode.CLOCKWISE;
    public float speed;
    public int heading;
    public float cornerRadiusInMeters;
    public float gimbalPitch;
    public int actionRepeatTimes;
    public int actionTimeoutInSeconds;
    public float shootPhotoTimeInterval;
    public float shootPhotoDistanceInterval;

    public Waypoint(double latitude, double longitude, float altitude) {
        coordinate = new LocationCoordinate2D(latitude, longitude);
        this.altitude = altitude;
    }
}
