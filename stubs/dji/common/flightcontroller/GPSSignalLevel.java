// A stand-in for the DJI SDK's GPSSignalLevel, written from the app's callers: GPS signal levels,
// weakest first.
package dji.common.flightcontroller;

public enum GPSSignalLevel {
    NONE, LEVEL_0, LEVEL_1, LEVEL_2, LEVEL_3, LEVEL_4, LEVEL_5
}
