// A stand-in for the aircraft behind the DJI SDK, written from the app's callers: the state of
// one simulated Matrice 210 that the SDK stand-in classes read and change, advanced every
// TICK_MILLIS on the main looper. Positions are kept in metres from the home point (x east,
// y north, z up) and reported as latitude and longitude around it. Every answer to the app is
// posted to the main looper, never given inside the call that asked.
package dji.sdk.products;

import android.os.Handler;
import android.os.Looper;

import dji.common.airlink.SignalQualityCallback;
import dji.common.battery.BatteryState;
import dji.common.error.DJIError;
import dji.common.flightcontroller.CalibrationOrientation;
import dji.common.flightcontroller.CompassCalibrationState;
import dji.common.flightcontroller.ConnectionFailSafeBehavior;
import dji.common.flightcontroller.GPSSignalLevel;
import dji.common.flightcontroller.imu.CalibrationState;
import dji.common.flightcontroller.imu.IMUState;
import dji.common.flightcontroller.imu.MultipleOrientationCalibrationHint;
import dji.common.flightcontroller.imu.OrientationCalibrationState;
import dji.common.flightcontroller.imu.SensorState;
import dji.common.mission.waypoint.Waypoint;
import dji.common.mission.waypoint.WaypointMission;
import dji.common.util.CommonCallbacks;
import dji.sdk.airlink.AirLink;
import dji.sdk.base.DJIDiagnostics;
import dji.sdk.battery.Battery;
import dji.sdk.flightcontroller.FlightController;
import dji.sdk.mission.MissionControl;
import dji.sdk.mission.timeline.TimelineEvent;
import dji.sdk.remotecontroller.RemoteController;
import dji.sdk.sdkmanager.DJISDKManager;
import ignispayload.IgnisPayload;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public class Simulation {
    public enum Mode { GROUND, TAKEOFF, HOVER, LANDING, MISSION, GO_HOME }

    public static final int TICK_MILLIS = 100;
    private static final double TICK_SECONDS = TICK_MILLIS / 1000.0;
    private static final double EARTH_RADIUS = 6371000; // m
    private static final double HOVER_HEIGHT = 1.2; // m, where a takeoff ends
    private static final double TAKEOFF_CLIMB_RATE = 0.6; // m/s
    private static final double LANDING_DESCENT_RATE = 1.5; // m/s
    private static final double MAX_VERTICAL_SPEED = 3; // m/s on a mission leg
    private static final double GO_HOME_SPEED = 5; // m/s
    private static final double TURN_RATE = 72; // degrees/s
    private static final double MAX_TILT = 25; // degrees
    private static final double TILT_PER_SPEED = 2; // degrees per m/s
    private static final double BATTERY_CAPACITY = 7660; // mAh
    private static final double IDLE_CURRENT = 300; // mA per battery, motors off
    private static final double HOVER_CURRENT = 14000; // mA per battery
    private static final double LOW_BATTERY_PERCENT = 20;
    private static final double LANDING_BATTERY_PERCENT = 10;
    private static final int PREHEAT_TICKS = 50;
    private static final int REPORT_TICKS = 5;
    private static final int COMPASS_STEP_TICKS = 30;
    private static final int IMU_ORIENTATION_TICKS = 30; // the last third holds the orientation done

    private static double homeLatitude = 45.4215;
    private static double homeLongitude = -75.6972;

    /**
     * Where the aircraft stands when it connects and where its altitude is measured from.
     */
    public static void setHomePosition(double latitude, double longitude) {
        homeLatitude = latitude;
        homeLongitude = longitude;
    }

    public static double homeLatitude() {
        return homeLatitude;
    }

    public static double homeLongitude() {
        return homeLongitude;
    }

    private static boolean magneticInterference = false;

    /**
     * Magnetic interference where the aircraft stands: a compass calibration there fails.
     */
    public static void setMagneticInterference(boolean interference) {
        magneticInterference = interference;
    }

    // ---------- components
    public final Aircraft aircraft = new Aircraft(this);
    public final FlightController flightController = new FlightController(this, "03.02.44.07", "0TXDE1A0010042");
    public final RemoteController remoteController = new RemoteController(this, "01.03.0010", "0TXDE2B0030017");
    public final AirLink airLink = new AirLink(this, "01.01.0030", "0TXDE3C0020025");
    public final List<Battery> batteries = Arrays.asList(new Battery(this, 0, "01.06.02.00", "1BYDE4D0070031"),
            new Battery(this, 1, "01.06.02.00", "1BYDE4D0070058"));
    public final MissionControl missionControl = new MissionControl(this);

    // ---------- settings
    public ConnectionFailSafeBehavior connectionFailSafeBehavior = ConnectionFailSafeBehavior.GO_HOME;
    public int goHomeHeight = 30;
    public int maxFlightHeight = 120;
    public int maxFlightRadius = 500;
    public boolean maxFlightRadiusEnabled = false;
    public String productName = "M210";
    public String remoteControllerName = "M210RC";
    public float hdmiBandwidthShare = 0.5f;

    // ---------- flight
    public Mode mode = Mode.GROUND;
    public boolean motorsOn = false;
    public double x = 0, y = 0, z = 0;
    public double yaw = 0, pitch = 0, roll = 0;
    public double velocityNorth = 0, velocityEast = 0, velocityDown = 0;
    private int ticks = 0;

    // ---------- batteries
    private final double[] charge = {96, 94}; // percent
    private final double[] temperature = {24, 24}; // °C
    private final double[] current = {IDLE_CURRENT, IDLE_CURRENT}; // mA
    private final int[] discharges = {37, 41};

    // ---------- calibrations
    public CompassCalibrationState compassState = CompassCalibrationState.NOT_CALIBRATING;
    public int compassTicks = 0;
    public int imuCalibrationTicks = -1; // -1 while the IMUs are not calibrating
    private CalibrationState imuCalibrationState = CalibrationState.NONE;

    // ---------- waypoint mission
    public WaypointMission loadedMission = null;
    public WaypointMission uploadedMission = null;
    public boolean uploading = false;
    public boolean missionExecuting = false;
    private double[][] missionPoints;
    private double missionSpeed;
    private int targetWaypoint;

    // ---------- the app's callbacks
    public final BatteryState.Callback[] batteryCallbacks = new BatteryState.Callback[2];
    public IMUState.Callback imuCallback;
    public SignalQualityCallback uplinkCallback;
    public SignalQualityCallback downlinkCallback;
    public FlightController.OnboardSDKDeviceDataCallback onboardCallback;
    public DJIDiagnostics.DiagnosticsInformationCallback diagnosticsCallback;
    public String lastDiagnostics = null;
    public final List<MissionControl.Listener> missionListeners = new ArrayList<>();

    /**
     * Connects the aircraft: the Ignis payload's status packets come back through the onboard-SDK
     * data callback, and the ticks start.
     */
    public Simulation() {
        IgnisPayload.getInstance().setOnboardListener(new IgnisPayload.OnboardListener() {
            @Override
            public void onData(byte[] data) {
                if (onboardCallback != null) {
                    onboardCallback.onReceive(data);
                }
            }
        });
        postDelayed(new Runnable() {
            @Override
            public void run() {
                // A newer registration connects a new aircraft; this one stops.
                if (DJISDKManager.getInstance().getProduct() == aircraft) {
                    tick();
                    postDelayed(this, TICK_MILLIS);
                }
            }
        }, TICK_MILLIS);
    }

    // ---------- helpers for the SDK classes

    public static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static void postDelayed(Runnable runnable, long delayMillis) {
        new Handler(Looper.getMainLooper()).postDelayed(runnable, delayMillis);
    }

    public static void result(final CommonCallbacks.CompletionCallback callback, final DJIError error) {
        post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(error);
            }
        });
    }

    public static <T> void answer(final CommonCallbacks.CompletionCallbackWith<T> callback, final T value) {
        post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(value);
            }
        });
    }

    /**
     * Null when the condition holds, otherwise an error with the description.
     */
    public static DJIError check(boolean condition, String description) {
        return condition ? null : new DJIError(description);
    }

    // ---------- state read by the SDK classes

    public double latitude() {
        return homeLatitude + Math.toDegrees(y / EARTH_RADIUS);
    }

    public double longitude() {
        return homeLongitude + Math.toDegrees(x / (EARTH_RADIUS * Math.cos(Math.toRadians(homeLatitude))));
    }

    public boolean imuPreheating() {
        return ticks < PREHEAT_TICKS;
    }

    /**
     * Satellites are found one a second after power-on, up to 16.
     */
    public int satelliteCount() {
        return Math.min(16, 4 + ticks * TICK_MILLIS / 1000);
    }

    public GPSSignalLevel gpsSignalLevel() {
        return GPSSignalLevel.values()[1 + Math.min(5, satelliteCount() / 3)];
    }

    public boolean compassCalibrating() {
        return compassState == CompassCalibrationState.HORIZONTAL || compassState == CompassCalibrationState.VERTICAL;
    }

    /**
     * Null when the aircraft may take off, otherwise why not.
     */
    public DJIError checkReadyToFly() {
        if (imuPreheating()) {
            return new DJIError("The IMUs are preheating");
        }
        if (compassCalibrating() || imuCalibrationTicks >= 0) {
            return new DJIError("A calibration is running");
        }
        return check(Math.min(charge[0], charge[1]) > LANDING_BATTERY_PERCENT, "The battery is too low to take off");
    }

    // ---------- the waypoint mission

    public void startMission() {
        List<Waypoint> waypoints = uploadedMission.getWaypointList();
        missionPoints = new double[waypoints.size()][];
        double metresPerDegree = Math.toRadians(EARTH_RADIUS);
        for (int i = 0; i < waypoints.size(); i++) {
            Waypoint waypoint = waypoints.get(i);
            missionPoints[i] = new double[] {
                    (waypoint.coordinate.getLongitude() - homeLongitude) * metresPerDegree * Math.cos(Math.toRadians(homeLatitude)),
                    (waypoint.coordinate.getLatitude() - homeLatitude) * metresPerDegree,
                    waypoint.altitude};
        }
        missionSpeed = uploadedMission.getAutoFlightSpeed();
        targetWaypoint = 0;
        missionExecuting = true;
        motorsOn = true;
        mode = Mode.MISSION;
        notifyMission(TimelineEvent.STARTED);
    }

    /**
     * The aircraft hovers where it is.
     */
    public void endMission(TimelineEvent event) {
        missionExecuting = false;
        if (mode == Mode.MISSION) {
            mode = Mode.HOVER;
        }
        notifyMission(event);
    }

    private void notifyMission(final TimelineEvent event) {
        for (final MissionControl.Listener listener : missionListeners) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onEvent(null, event, null);
                }
            });
        }
    }

    // ---------- the tick

    private void tick() {
        ticks++;
        fly();
        useBatteries();
        calibrate();
        if (ticks % REPORT_TICKS == 0) {
            report();
        }
    }

    private void fly() {
        double oldX = x, oldY = y, oldZ = z;
        if (mode == Mode.TAKEOFF) {
            z = Math.min(HOVER_HEIGHT, z + TAKEOFF_CLIMB_RATE * TICK_SECONDS);
            if (z >= HOVER_HEIGHT) {
                mode = Mode.HOVER;
            }
        } else if (mode == Mode.LANDING) {
            z = Math.max(0, z - LANDING_DESCENT_RATE * TICK_SECONDS);
            if (z <= 0) {
                mode = Mode.GROUND;
                motorsOn = false;
            }
        } else if (mode == Mode.MISSION) {
            flyMission();
        } else if (mode == Mode.GO_HOME) {
            flyHome();
        }
        // The limits hold the aircraft back where a leg would cross them.
        z = Math.min(z, maxFlightHeight);
        double distance = Math.hypot(x, y);
        if (maxFlightRadiusEnabled && distance > maxFlightRadius) {
            x *= maxFlightRadius / distance;
            y *= maxFlightRadius / distance;
        }

        velocityNorth = (y - oldY) / TICK_SECONDS;
        velocityEast = (x - oldX) / TICK_SECONDS;
        velocityDown = -(z - oldZ) / TICK_SECONDS;
        // The aircraft tilts into its motion: nose down when flying forward, right side down when
        // moving right.
        double yawRadians = Math.toRadians(yaw);
        double forward = velocityNorth * Math.cos(yawRadians) + velocityEast * Math.sin(yawRadians);
        double right = -velocityNorth * Math.sin(yawRadians) + velocityEast * Math.cos(yawRadians);
        pitch = Math.max(-MAX_TILT, Math.min(MAX_TILT, -TILT_PER_SPEED * forward));
        roll = Math.max(-MAX_TILT, Math.min(MAX_TILT, TILT_PER_SPEED * right));
    }

    /**
     * Flies a straight line to the target waypoint at the mission speed (slower where the climb
     * or descent would pass MAX_VERTICAL_SPEED), turning to face along the leg.
     */
    private void flyMission() {
        double[] target = missionPoints[targetWaypoint];
        double dx = target[0] - x;
        double dy = target[1] - y;
        double dz = Math.min(target[2], maxFlightHeight) - z;
        double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
        double speed = missionSpeed;
        if (distance > 0 && speed * Math.abs(dz) / distance > MAX_VERTICAL_SPEED) {
            speed = MAX_VERTICAL_SPEED * distance / Math.abs(dz);
        }
        if (Math.hypot(dx, dy) > 0.5) {
            double turn = normalizeDegrees(Math.toDegrees(Math.atan2(dx, dy)) - yaw);
            yaw = normalizeDegrees(yaw + Math.max(-TURN_RATE * TICK_SECONDS, Math.min(TURN_RATE * TICK_SECONDS, turn)));
        }
        double step = speed * TICK_SECONDS;
        if (step >= distance) {
            x += dx;
            y += dy;
            z += dz;
            targetWaypoint++;
            if (targetWaypoint < missionPoints.length) {
                notifyMission(TimelineEvent.PROGRESSED);
            } else {
                endMission(TimelineEvent.FINISHED);
            }
        } else {
            x += dx * step / distance;
            y += dy * step / distance;
            z += dz * step / distance;
        }
    }

    /**
     * Climbs to the go-home height, flies straight back over the home point, then lands.
     */
    private void flyHome() {
        double distance = Math.hypot(x, y);
        if (z < goHomeHeight && distance > 0.5) {
            z = Math.min(goHomeHeight, z + MAX_VERTICAL_SPEED * TICK_SECONDS);
            return;
        }
        double step = GO_HOME_SPEED * TICK_SECONDS;
        if (step >= distance) {
            x = 0;
            y = 0;
            mode = Mode.LANDING;
        } else {
            yaw = normalizeDegrees(Math.toDegrees(Math.atan2(-x, -y)));
            x -= x * step / distance;
            y -= y * step / distance;
        }
    }

    private static double normalizeDegrees(double degrees) {
        degrees %= 360;
        if (degrees > 180) {
            degrees -= 360;
        } else if (degrees <= -180) {
            degrees += 360;
        }
        return degrees;
    }

    /**
     * Each battery carries half the load: more with speed and climb. Low batteries send the
     * aircraft home, and nearly empty ones land it where it is.
     */
    private void useBatteries() {
        double horizontalSpeed = Math.hypot(velocityNorth, velocityEast);
        for (int i = 0; i < charge.length; i++) {
            current[i] = motorsOn ? HOVER_CURRENT + 400 * horizontalSpeed + 2000 * Math.max(0, -velocityDown) : IDLE_CURRENT;
            charge[i] = Math.max(0, charge[i] - current[i] * TICK_SECONDS / 3600 / BATTERY_CAPACITY * 100);
            temperature[i] += ((motorsOn ? 42 : 24) - temperature[i]) * 0.002;
        }
        double lowest = Math.min(charge[0], charge[1]);
        if (motorsOn && mode != Mode.LANDING && lowest <= LANDING_BATTERY_PERCENT) {
            if (missionExecuting) {
                endMission(TimelineEvent.STOPPED);
            }
            mode = Mode.LANDING;
        } else if ((mode == Mode.HOVER || mode == Mode.MISSION) && lowest <= LOW_BATTERY_PERCENT) {
            if (missionExecuting) {
                endMission(TimelineEvent.STOPPED);
            }
            mode = Mode.GO_HOME;
        }
    }

    private void calibrate() {
        if (compassCalibrating() || compassState == CompassCalibrationState.SUCCESSFUL) {
            compassTicks++;
            if (compassTicks >= COMPASS_STEP_TICKS) {
                compassTicks = 0;
                // The result shows for one step, then the compass is back to normal.
                compassState = compassState == CompassCalibrationState.HORIZONTAL ? CompassCalibrationState.VERTICAL
                        : compassState == CompassCalibrationState.VERTICAL ? (magneticInterference ? CompassCalibrationState.FAILED : CompassCalibrationState.SUCCESSFUL)
                        : CompassCalibrationState.NOT_CALIBRATING;
            }
        }
        if (imuCalibrationTicks >= 0) {
            imuCalibrationTicks++;
            if (imuCalibrationTicks >= IMU_ORIENTATION_TICKS * CalibrationOrientation.values().length) {
                imuCalibrationTicks = -1;
                imuCalibrationState = CalibrationState.SUCCESSFUL;
            } else {
                imuCalibrationState = CalibrationState.CALIBRATING;
            }
        }
    }

    // ---------- periodic reports

    private void report() {
        for (int i = 0; i < batteryCallbacks.length; i++) {
            if (batteryCallbacks[i] != null) {
                // A 6-cell pack: 3.5 V a cell when empty, 4.35 V when full, sagging under load.
                int voltage = (int) (6 * (3500 + 8.5 * charge[i]) - current[i] / 50);
                batteryCallbacks[i].onUpdate(new BatteryState((int) Math.ceil(charge[i]), (float) temperature[i],
                        (int) current[i], voltage, (int) BATTERY_CAPACITY, 96 - discharges[i] / 10, discharges[i]));
            }
        }
        if (imuCallback != null) {
            for (int i = 0; i < 2; i++) {
                imuCallback.onUpdate(imuState(i));
            }
        }
        // The link weakens with the distance from home, where the remote controller is.
        double distance = Math.hypot(x, y);
        if (uplinkCallback != null) {
            uplinkCallback.onUpdate((int) Math.max(0, 100 - distance / 50));
        }
        if (downlinkCallback != null) {
            downlinkCallback.onUpdate((int) Math.max(0, 100 - distance / 40));
        }
        reportDiagnostics();
    }

    private IMUState imuState(int index) {
        SensorState sensorState = imuCalibrationTicks >= 0 ? SensorState.CALIBRATING
                : imuPreheating() ? SensorState.WARMING_UP
                : motorsOn ? SensorState.IN_MOTION : SensorState.NORMAL_BIAS;
        MultipleOrientationCalibrationHint hint = null;
        int progress = imuCalibrationState == CalibrationState.SUCCESSFUL ? 100 : 0;
        if (imuCalibrationTicks >= 0) {
            // Each orientation is held for two thirds of its time, then reported done while the
            // aircraft is turned to the next one.
            int orientationIndex = imuCalibrationTicks / IMU_ORIENTATION_TICKS;
            boolean done = imuCalibrationTicks % IMU_ORIENTATION_TICKS >= IMU_ORIENTATION_TICKS * 2 / 3;
            HashSet<CalibrationOrientation> toCalibrate = new HashSet<>();
            HashSet<CalibrationOrientation> calibrated = new HashSet<>();
            for (CalibrationOrientation orientation : CalibrationOrientation.values()) {
                boolean calibratedYet = orientation.ordinal() < orientationIndex || (orientation.ordinal() == orientationIndex && done);
                (calibratedYet ? calibrated : toCalibrate).add(orientation);
            }
            hint = new MultipleOrientationCalibrationHint(done ? OrientationCalibrationState.COMPLETED : OrientationCalibrationState.CALIBRATING,
                    toCalibrate, calibrated);
            progress = 100 * calibrated.size() / CalibrationOrientation.values().length;
        }
        return new IMUState(index, sensorState, sensorState, progress, imuCalibrationState, hint);
    }

    /**
     * The diagnostics callback gets the list when it differs from the one it last got.
     */
    private void reportDiagnostics() {
        List<DJIDiagnostics> diagnostics = new ArrayList<>();
        if (imuPreheating()) {
            diagnostics.add(new DJIDiagnostics("IMUs preheating", "Wait for the IMUs to warm up before taking off"));
        }
        if (imuCalibrationTicks >= 0 || compassCalibrating()) {
            diagnostics.add(new DJIDiagnostics("Calibration running", "Finish or stop the calibration before taking off"));
        }
        for (int i = 0; i < charge.length; i++) {
            if (charge[i] < LOW_BATTERY_PERCENT) {
                diagnostics.add(new DJIDiagnostics("Battery " + (i + 1) + " low", "Land and replace the battery"));
            }
        }
        StringBuilder reasons = new StringBuilder();
        for (DJIDiagnostics diagnostic : diagnostics) {
            reasons.append(diagnostic.getReason()).append('\n');
        }
        if (diagnosticsCallback != null && !reasons.toString().equals(lastDiagnostics)) {
            lastDiagnostics = reasons.toString();
            diagnosticsCallback.onUpdate(diagnostics);
        }
    }
}
