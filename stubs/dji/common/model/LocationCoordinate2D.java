// A stand-in for the DJI SDK's 2D coordinate, written from the app's callers (the home location).
package dji.common.model;

public class LocationCoordinate2D {
    private final double latitude;
    private final double longitude;

    public LocationCoordinate2D(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
