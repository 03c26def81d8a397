// A stand-in for the DJI SDK's attitude, written from the app's callers: degrees, yaw 0 north and
// 90 east, pitch negative nose down.
package dji.common.flightcontroller;

public class Attitude {
    public final double pitch;
    public final double roll;
    public final double yaw;

    public Attitude(double pitch, double roll, double yaw) {
        this.pitch = pitch;
        this.roll = roll;
        this.yaw = yaw;
    }
}
