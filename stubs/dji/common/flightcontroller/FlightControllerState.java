// A stand-in for the DJI SDK's flight controller state, written from the app's callers: one
// reading of the simulated aircraft. Velocities in m/s: x north, y east, z down.
package dji.common.flightcontroller;

import dji.common.model.LocationCoordinate2D;

/**
 * Holds only twelve readings, fixed when built, while the SDK's state also reports more, such as
 * the flight mode and flight time, which have no getters here.
 */
public class FlightControllerState {
    private final LocationCoordinate3D aircraftLocation;
    private final LocationCoordinate2D homeLocation;
    private final Attitude attitude;
    private final float velocityX;
    private final float velocityY;
    private final float velocityZ;
    private final boolean motorsOn;
    private final boolean flying;
    private final boolean goingHome;
    private final boolean imuPreheating;
    private final int satelliteCount;
    private final GPSSignalLevel gpsSignalLevel;

    public FlightControllerState(LocationCoordinate3D aircraftLocation, LocationCoordinate2D homeLocation,
                                 Attitude attitude, float velocityX, float velocityY, float velocityZ,
                                 boolean motorsOn, boolean flying, boolean goingHome, boolean imuPreheating,
                                 int satelliteCount, GPSSignalLevel gpsSignalLevel) {
        this.aircraftLocation = aircraftLocation;
        this.homeLocation = homeLocation;
        this.attitude = attitude;
        this.velocityX = velocityX;
        this.velocityY = velocityY;
        this.velocityZ = velocityZ;
        this.motorsOn = motorsOn;
        this.flying = flying;
        this.goingHome = goingHome;
        this.imuPreheating = imuPreheating;
        this.satelliteCount = satelliteCount;
        this.gpsSignalLevel = gpsSignalLevel;
    }

    public LocationCoordinate3D getAircraftLocation() {
        return aircraftLocation;
    }

    public LocationCoordinate2D getHomeLocation() {
        return homeLocation;
    }

    public Attitude getAttitude() {
        return attitude;
    }

    public float getVelocityX() {
        return velocityX;
    }

    public float getVelocityY() {
        return velocityY;
    }

    public float getVelocityZ() {
        return velocityZ;
    }

    public boolean areMotorsOn() {
        return motorsOn;
    }

    public boolean isFlying() {
        return flying;
    }

    public boolean isGoingHome() {
        return goingHome;
    }

    public boolean isIMUPreheating() {
        return imuPreheating;
    }

    public int getSatelliteCount() {
        return satelliteCount;
    }

    public GPSSignalLevel getGPSSignalLevel() {
        return gpsSignalLevel;
    }
}
