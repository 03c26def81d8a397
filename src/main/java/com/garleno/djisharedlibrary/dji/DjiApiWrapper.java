/*
 * Wraps the DJI mobile SDK in an object that a caller polls: each call to manage() moves it
 * through registration, then connection, then per-tick reads of vehicle state, video feeds,
 * battery minimum, waypoint progress and any settings not yet read. Each SDK request is an
 * Operation. Its implementation() starts the call, and its callbackImplementation() turns the SDK
 * result into SUCCESS, FAILURE or IN_PROGRESS when executeCallback() is invoked. Public fields
 * hold the latest telemetry and settings. Each setting that is read back has a Valid flag, which
 * its setter clears. Waypoint missions are queued in waypointsToStart, moved to waypointsExecuting
 * once started, and then tracked against the aircraft position.
 */
package com.garleno.djisharedlibrary.dji;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.support.annotation.NonNull;

import com.garleno.sharedlibrary.LatLngToMeters;
import com.garleno.sharedlibrary.R;
import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.waypoints.Waypoint;

import dji.common.airlink.SignalQualityCallback;
import dji.common.battery.BatteryState;
import dji.common.error.DJIError;
import dji.common.error.DJISDKError;
import dji.common.flightcontroller.Attitude;
import dji.common.flightcontroller.CalibrationOrientation;
import dji.common.flightcontroller.CompassCalibrationState;
import dji.common.flightcontroller.ConnectionFailSafeBehavior;
import dji.common.flightcontroller.FlightControllerState;
import dji.common.flightcontroller.GPSSignalLevel;
import dji.common.flightcontroller.LocationCoordinate3D;
import dji.common.flightcontroller.imu.CalibrationState;
import dji.common.flightcontroller.imu.IMUState;
import dji.common.flightcontroller.imu.MultipleOrientationCalibrationHint;
import dji.common.flightcontroller.imu.OrientationCalibrationState;
import dji.common.flightcontroller.imu.SensorState;
import dji.common.mission.waypoint.WaypointMission;
import dji.common.mission.waypoint.WaypointMissionFinishedAction;
import dji.common.mission.waypoint.WaypointMissionFlightPathMode;
import dji.common.mission.waypoint.WaypointMissionGotoWaypointMode;
import dji.common.mission.waypoint.WaypointMissionHeadingMode;
import dji.common.mission.waypoint.WaypointTurnMode;
import dji.common.product.Model;
import dji.common.util.CommonCallbacks;
import dji.sdk.airlink.AirLink;
import dji.sdk.base.BaseComponent;
import dji.sdk.base.BaseProduct;
import dji.sdk.base.DJIDiagnostics;
import dji.sdk.battery.Battery;
import dji.sdk.camera.VideoFeeder;
import dji.sdk.codec.DJICodecManager;
import dji.sdk.flightcontroller.Compass;
import dji.sdk.flightcontroller.FlightController;
import dji.sdk.mission.MissionControl;
import dji.sdk.mission.timeline.TimelineElement;
import dji.sdk.mission.timeline.TimelineEvent;
import dji.sdk.mission.waypoint.WaypointMissionOperator;
import dji.sdk.products.Aircraft;
import dji.sdk.remotecontroller.RemoteController;
import dji.sdk.sdkmanager.DJISDKManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

/**
 * The constructor makes most operations depend on connectOp, and connectOp depend on registerOp.
 * connectOp is what fills djiProduct, flightController, remoteController, airLink and compass, and
 * the dependent operations dereference those handles.
 */
public class DjiApiWrapper {

    /**
     * Codes exposed through lostLinkProcedure and accepted by setLostLinkProcedure(). The read
     * maps each listed ConnectionFailSafeBehavior to one of the first three codes and anything
     * else to UNKNOWN. The setter sends nothing and fails for UNKNOWN or any value outside 0 to 2.
     */
    public static final int LOST_LINK_PROCEDURE_HOVER = 0;
    public static final int LOST_LINK_PROCEDURE_LAND = 1;
    public static final int LOST_LINK_PROCEDURE_GO_HOME = 2;
    public static final int LOST_LINK_PROCEDURE_UNKNOWN = 3;

    /**
     * Codes returned by getCompassCalibrationState(), one per CompassCalibrationState it
     * recognises. UNKNOWN covers both a missing compass and any state that is not listed there.
     */
    public static final int COMPASS_CALIBRATION_NOT_CALIBRATING = 0;
    public static final int COMPASS_CALIBRATION_HORIZONTAL = 1;
    public static final int COMPASS_CALIBRATION_VERTICAL = 2;
    public static final int COMPASS_CALIBRATION_SUCCESSFUL = 3;
    public static final int COMPASS_CALIBRATION_FAILED = 4;
    public static final int COMPASS_CALIBRATION_UNKNOWN = 5;

    /**
     * Per-battery readings, indexed like djiProduct.getBatteries(). Once connectOp has run, this
     * refers to the same list object as aircraftBatteryInfoSlots, and each entry is updated in
     * place by its battery's state callback.
     */
    public ArrayList<AircraftBatteryInfo> aircraftBatteries = new ArrayList<>();
    /**
     * Lowest energyPercentRemaining across aircraftBatteries, recomputed by manage() on each tick
     * after connection. When the list is empty it keeps its last value, or 0 if no battery has
     * been seen yet.
     */
    public int minimumAircraftBatteryPercent = 0;
    /**
     * One entry per IMU index that the flight controller reports. imuStateCallback grows the list
     * on demand, so its size is the highest index seen plus one.
     */
    public ArrayList<ImuState> aircraftImus = new ArrayList<>();

    /**
     * Latest air link signal quality from the uplink and downlink callbacks. Each value is stored
     * with the System.currentTimeMillis() time it arrived, so readers can tell how old it is.
     */
    public int uplinkAntennaPercent = 0;
    public long uplinkAntennaPercentUpdateTimestamp = 0;
    public int downlinkAntennaPercent = 0;
    public long downlinkAntennaPercentUpdateTimestamp = 0;

    /**
     * Set true by the first getUasState run and never cleared in this code. Until then the
     * position fields below still hold their zero defaults, which is why hasRelevantUasLocation()
     * checks this flag.
     */
    public boolean receivedVehicleState = false;
    public boolean imuPreheating = false;
    public boolean motorsOn = false;
    public boolean flying = false;
    public boolean goingHome = false;
    /**
     * Aircraft position, home position, attitude and velocity, copied from FlightControllerState
     * on every getUasState run. Units are whatever the SDK reports, and the location checks below
     * allow for NaN coordinates.
     */
    public double latitude = 0;
    public double longitude = 0;
    public double altitude = 0;
    public double homeLatitude = 0;
    public double homeLongitude = 0;
    public double pitch = 0;
    public double roll = 0;
    public double yaw = 0;
    public double velocityX = 0;
    public double velocityY = 0;
    public double velocityZ = 0;
    public int numGpsSatellites = 0;
    /**
     * Satellite count and a GPS level from 0 to 5. NONE and LEVEL_0 both give 0, and a level not
     * listed in getUasState leaves the previous value in place.
     */
    public int gpsSignalStrength = 0;
    public boolean takingOff = false;
    public boolean landing = false;

    /**
     * Number of packets received from the onboard SDK device. It counts every packet, including
     * those later dropped from messageQueue when the queue is full.
     */
    public int numMessagesReceivedFromOES = 0;
    /**
     * Holds at most the 10 most recent packets from the onboard SDK device, oldest first. The
     * receive callback appends a packet and then removes the head once the size passes 10, so an
     * 11th packet evicts the first.
     */
    public LinkedList<byte[]> messageQueue = new LinkedList<>();

    /**
     * Time of the last video buffer on each feed. The feed callbacks set it whether or not a codec
     * manager is attached to decode the buffer.
     */
    public long lastTimePrimaryVideoReceived = 0;
    public long lastTimeSecondaryVideoReceived = 0;

    /**
     * Time of the pending startWaypoints() request, or 0 when no request is pending. manage() uses
     * it to decide when to start the mission, and sets it back to 0 once the start operation has
     * been run.
     */
    private long startWaypointMissionRequestTime = 0;

    /**
     * Builds the dependency graph: connectOp needs registerOp, and each listed operation that
     * touches the product, flight controller, remote controller, air link or compass needs
     * connectOp. The video display, video feed, waypoint mission and stop operations get no
     * prerequisite here.
     */
    public DjiApiWrapper() {
        connectOp.addPrerequisite(registerOp);
        sendDataToOesOp.addPrerequisite(connectOp);
        getUasState.addPrerequisite(connectOp);

        getVideoBandwidthAllocation.addPrerequisite(connectOp);
        setVideoBandwidthAllocation.addPrerequisite(connectOp);

        startAutoTakeoff.addPrerequisite(connectOp);
        startAutoLand.addPrerequisite(connectOp);

        getLostLinkProcedure.addPrerequisite(connectOp);
        setLostLinkProcedure.addPrerequisite(connectOp);
        getMinGoHomeAltitude.addPrerequisite(connectOp);
        setMinGoHomeAltitude.addPrerequisite(connectOp);
        getMaxFlightAltitude.addPrerequisite(connectOp);
        setMaxFlightAltitude.addPrerequisite(connectOp);
        getMaxFlightRadius.addPrerequisite(connectOp);
        setMaxFlightRadius.addPrerequisite(connectOp);
        getMaxFlightRadiusEnabled.addPrerequisite(connectOp);
        setMaxFlightRadiusEnabled.addPrerequisite(connectOp);

        getFlightControllerFirmwareVersion.addPrerequisite(connectOp);
        getFlightControllerSerialNumber.addPrerequisite(connectOp);

        getProductName.addPrerequisite(connectOp);
        setProductName.addPrerequisite(connectOp);

        getRemoteControllerName.addPrerequisite(connectOp);
        setRemoteControllerName.addPrerequisite(connectOp);
        getRemoteControllerFirmwareVersion.addPrerequisite(connectOp);
        getRemoteControllerSerialNumber.addPrerequisite(connectOp);

        getAirlinkFirmwareVersion.addPrerequisite(connectOp);
        getAirlinkSerialNumber.addPrerequisite(connectOp);

        startCompassCalibration.addPrerequisite(connectOp);
        stopCompassCalibration.addPrerequisite(connectOp);

        startImuCalibration.addPrerequisite(connectOp);
    }

    /**
     * Runs one step of the state machine and returns a status string. Registration and connection
     * are tried one at a time, and each returns its own status until it succeeds. After both
     * succeed, every call polls the video feeds and vehicle state, updates derived values,
     * re-reads stale settings, re-runs deferred setters and advances any pending waypoint start.
     * Nothing here loops or waits, so progress depends on repeated calls.
     */
    public String manage() {
        String status = null;

        // Until registration succeeds nothing else is attempted. registerOp.execute() is called on
        // each tick until it succeeds, and the SDK reports the outcome through
        // djiSdkManagerCallback.onRegister.
        if (!registerOp.successful())
        {
            registerOp.execute();
            status = registerOp.getNameAndStatus();
        }
        else if (!connectOp.successful())
        {
            // Connection is tried only after registration. connectOp.execute() is called on each
            // tick until it succeeds, so a product that appears later is found by this polling as
            // well as by onProductChange.
            connectOp.execute();
            status = connectOp.getNameAndStatus();
        }
        else
        {
            // Runs every tick so that a feed object replaced by the SDK gets a new data callback.
            // Only a failure overrides the status, so when both steps fail, the later step's
            // description wins.
            getVideoFeedsOp.execute();
            if (getVideoFeedsOp.failed()) {
                status = getVideoFeedsOp.getNameAndStatus();
            }

            // Vehicle state is copied synchronously here, so the waypoint check below uses a
            // position from this same tick.
            getUasState.execute();
            if (getUasState.failed()) {
                status = getUasState.getNameAndStatus();
            }

            // Starts at 100 and keeps the lowest reading. With batteries at 80 and 65 percent the
            // result is 65. A reading above 100 is never chosen, so the result never exceeds 100.
            if (!aircraftBatteries.isEmpty()) {
                minimumAircraftBatteryPercent = 100;
                for (int i = 0; i < aircraftBatteries.size(); i++) {
                    if (aircraftBatteries.get(i).energyPercentRemaining < minimumAircraftBatteryPercent) {
                        minimumAircraftBatteryPercent = aircraftBatteries.get(i).energyPercentRemaining;
                    }
                }
            }

            // Reach detection runs only while a started mission is tracked and the current
            // position is usable. numWaypointsReached indexes the next waypoint, and
            // lltmAtNextWaypoint is centred on that waypoint's latitude and longitude.
            if (waypointMissionExecuting && !waypointsExecuting.isEmpty()) {
                if (hasRelevantUasLocation())
                {
                    if (numWaypointsReached < waypointsExecuting.size()) {
                        // x and y are the aircraft's horizontal offsets from the centre set by
                        // updateCenter, and z is the altitude gap to the waypoint. The three are
                        // combined as one straight-line distance, so x and y are treated as the
                        // same unit as altitude.
                        double x = lltmAtNextWaypoint.x(longitude);
                        double y = lltmAtNextWaypoint.y(latitude);
                        double z = waypointsExecuting.get(numWaypointsReached).altitude - altitude;
                        double dist = Math.sqrt(x * x + y * y + z * z);
                        // A waypoint counts as reached when this distance is below 2. Offsets of
                        // 1, 1 and 1 give about 1.73 and count; offsets of 2, 0 and 0 give exactly
                        // 2 and do not. At most one waypoint can be marked per tick.
                        if (dist < 2) {
                            waypointsExecuting.get(numWaypointsReached).notifyReached();
                            numWaypointsReached++;
                            // The centre moves only if another waypoint remains. After the last
                            // one is reached, numWaypointsReached equals the list size and the
                            // check above stops running until a new mission starts.
                            if (numWaypointsReached < waypointsExecuting.size()) {
                                lltmAtNextWaypoint.updateCenter(waypointsExecuting.get(numWaypointsReached).position.latitude, waypointsExecuting.get(numWaypointsReached).position.longitude);
                            }
                        }
                    }
                }
            }

            // ---------- settings that haven't been read yet
            if (!lostLinkProcedureValid) {
                // Each read-back is re-executed on every tick until its success callback sets the
                // matching Valid flag. A failed read only records a description, so it is retried
                // on the next tick. The setters clear the Valid flag when they send a value and
                // again when its result arrives, so a read already on its way cannot leave the old
                // value standing: the value is read back again here afterwards.
                getLostLinkProcedure.execute();
            }
            if (!minGoHomeAltitudeValid) {
                getMinGoHomeAltitude.execute();
            }
            if (!maxFlightAltitudeValid) {
                getMaxFlightAltitude.execute();
            }
            if (!maxFlightRadiusValid) {
                getMaxFlightRadius.execute();
            }
            if (!maxFlightRadiusEnabledValid) {
                getMaxFlightRadiusEnabled.execute();
            }

            if (!videoBandwidthAllocationValid) {
                getVideoBandwidthAllocation.execute();
            }

            // Firmware and serial number reads have no setter, so once their flag is set they are
            // not read again in this code. The product and remote controller names are read again
            // after their setters clear the flag.
            if (!productNameValid) {
                getProductName.execute();
            }
            if (!flightControllerFirmwareVersionValid) {
                getFlightControllerFirmwareVersion.execute();
            }
            if (!flightControllerSerialNumberValid) {
                getFlightControllerSerialNumber.execute();
            }

            if (!remoteControllerNameValid) {
                getRemoteControllerName.execute();
            }
            if (!remoteControllerFirmwareVersionValid) {
                getRemoteControllerFirmwareVersion.execute();
            }
            if (!remoteControllerSerialNumberValid) {
                getRemoteControllerSerialNumber.execute();
            }

            if (!airlinkFirmwareVersionValid) {
                getAirlinkFirmwareVersion.execute();
            }
            if (!airlinkSerialNumberValid) {
                getAirlinkSerialNumber.execute();
            }
            // A setter whose last execute() call came while it was still busy is run again once it
            // is idle. This sends the latest value in its ToSet field, even if the caller changed
            // that value while the earlier call was running. The same check is repeated for each
            // setter below.
            if (setLostLinkProcedure.lastExecutionWasAlreadyInProgress() && !setLostLinkProcedure.inProgress()) {
                setLostLinkProcedure.execute();
            }
            if (setMaxFlightAltitude.lastExecutionWasAlreadyInProgress() && !setMaxFlightAltitude.inProgress()) {
                setMaxFlightAltitude.execute();
            }
            if (setMaxFlightRadiusEnabled.lastExecutionWasAlreadyInProgress() && !setMaxFlightRadiusEnabled.inProgress()) {
                setMaxFlightRadiusEnabled.execute();
            }
            if (setMaxFlightRadius.lastExecutionWasAlreadyInProgress() && !setMaxFlightRadius.inProgress()) {
                setMaxFlightRadius.execute();
            }
            if (setMinGoHomeAltitude.lastExecutionWasAlreadyInProgress() && !setMinGoHomeAltitude.inProgress()) {
                setMinGoHomeAltitude.execute();
            }
            if (setVideoBandwidthAllocation.lastExecutionWasAlreadyInProgress() && !setVideoBandwidthAllocation.inProgress()) {
                setVideoBandwidthAllocation.execute();
            }
            if (setProductName.lastExecutionWasAlreadyInProgress() && !setProductName.inProgress()) {
                setProductName.execute();
            }
            if (setRemoteControllerName.lastExecutionWasAlreadyInProgress() && !setRemoteControllerName.inProgress()) {
                setRemoteControllerName.execute();
            }

            // A pending start first waits for any running mission to stop and for a short gap
            // after it. Once more than 2000 ms have passed since the request, it is started on the
            // next tick regardless of the mission state.
            if (startWaypointMissionRequestTime != 0) {
                if (System.currentTimeMillis() - startWaypointMissionRequestTime > 2000) {
                    startWaypointMission.clearFailure();
                    startWaypointMission.execute();
                    startWaypointMissionRequestTime = 0;
                } else {
                    // While the old mission is still marked as executing, a stop is requested on
                    // each tick until stopWaypointMission's callback clears
                    // waypointMissionExecuting.
                    if (waypointMissionExecuting) {
                        stopWaypoints();
                    } else {
                        // Wait a short time after the previous mission stopped before starting the new one.
                        final int delay = 500;
                        // Example: a mission ended at 10,000 ms and a new request arrived at
                        // 10,100 ms. A tick at 10,400 is only 400 ms after the end and waits; a
                        // tick at 10,600 is 600 ms after and starts. With no earlier mission the
                        // end time is 0, so the start happens on the first tick.
                        if (System.currentTimeMillis() - timeWaypointMissionEnded > delay) {
                            startWaypointMission.clearFailure();
                            startWaypointMission.execute();
                            startWaypointMissionRequestTime = 0;
                        }
                    }
                }
            }

            // When every polled step succeeded, the status falls back to connectOp's, which has
            // succeeded by this point.
            if (status == null) {
                status = connectOp.getNameAndStatus();
            }
        }
        return status;
    }

    /**
     * True only after a state read, and only when neither coordinate is NaN. Coordinates of zero
     * still count as relevant.
     */
    public boolean hasRelevantUasLocation() {
        return receivedVehicleState && !Double.isNaN(latitude) && !Double.isNaN(longitude);
    }

    /**
     * Same rule for the home point, whose coordinates come from the same state read as the
     * aircraft position.
     */
    public boolean hasRelevantHomeLocation() {
        return receivedVehicleState && !Double.isNaN(homeLatitude) && !Double.isNaN(homeLongitude);
    }

    public boolean isRegistered() {
        return registerOp.successful();
    }

    public boolean isConnected() {
        return connectOp.successful();
    }

    /**
     * The payload is passed through the dataToSendToOES field, which sendDataToOesOp reads when it
     * runs. The array itself is not copied here.
     */
    public void sendDataToOES(byte[] data) {
        dataToSendToOES = data;
        sendDataToOesOp.execute();
    }

    /**
     * The activity, surface and size are stored in the ivd_ fields, which both display operations
     * share. The operation reads them when it builds its DJICodecManager.
     */
    public void initializePrimaryVideoDisplay(Activity activity, SurfaceTexture surfaceTexture, int width, int height) {
        ivd_activity = activity;
        ivd_surfaceTexture = surfaceTexture;
        ivd_width = width;
        ivd_height = height;
        initializePrimaryVideoDisplay.execute();
    }
    public void removePrimaryVideoDisplay() {
        removePrimaryVideoDisplay.execute();
    }
    /**
     * Shares the ivd_ fields with the primary display, so the secondary codec manager is built
     * from whichever values were stored last.
     */
    public void initializeSecondaryVideoDisplay(Activity activity, SurfaceTexture surfaceTexture, int width, int height) {
        ivd_activity = activity;
        ivd_surfaceTexture = surfaceTexture;
        ivd_width = width;
        ivd_height = height;
        initializeSecondaryVideoDisplay.execute();
    }
    public void removeSecondaryVideoDisplay() {
        removeSecondaryVideoDisplay.execute();
    }

    /**
     * Takeoff and landing requests go straight to their operations. The start operations depend on
     * connectOp; the stop operations have no prerequisite.
     */
    public void startAutoTakeoff() {
        startAutoTakeoff.execute();
    }
    public void stopAutoTakeoff() {
        stopAutoTakeoff.execute();
    }

    public void startAutoLand() {
        startAutoLand.execute();
    }

    public void stopAutoLand() {
        stopAutoLand.execute();
    }

    /**
     * Queues a mission rather than starting it: the waypoints, cruise speed and request time are
     * stored, and manage() starts the mission later. An empty list, or a start already in
     * progress, is ignored. A second call while a request is only pending replaces the queued
     * waypoints and restarts the 2000 ms wait.
     */
    public void startWaypoints(ArrayList<Waypoint> waypoints, float cruiseSpeedArg) {
        if (waypoints.size() > 0 && !startWaypointMission.inProgress()) {
            setWaypointsToStart(waypoints);
            cruiseSpeed = cruiseSpeedArg;
            startWaypointMissionRequestTime = System.currentTimeMillis();
        }
    }

    public String getStartWaypointsStatus() {
        return startWaypointMission.getNameAndStatus();
    }
    /**
     * Returns the current time while the start is running, the failure or success time once it has
     * finished, and 0 if it has never run.
     */
    public long getStartWaypointsStatusTimeMillis() {
        long rv = 0;
        if (startWaypointMission.inProgress()) {
            rv = System.currentTimeMillis();
        } else if (startWaypointMission.failed()) {
            rv = startWaypointMission.getFailureTimeMillis();
        } else if (startWaypointMission.successful()) {
            rv = startWaypointMission.getSuccessTimeMillis();
        }
        return rv;
    }
    /**
     * Stops the running mission. stopWaypointMission's callback clears the executing state whether
     * or not the SDK reports an error.
     */
    public void stopWaypoints() {
        stopWaypointMission.execute();
    }

    /**
     * True from the startWaypoints() request until the start operation finishes. This covers both
     * the queued wait in manage() and the upload and start calls.
     */
    public boolean isWaypointMissionStarting() {
        return startWaypointMissionRequestTime != 0 || startWaypointMission.inProgress();
    }
    public boolean isWaypointMissionExecuting() {
        return waypointMissionExecuting;
    }
    public int getNumWaypointsReached() {
        return numWaypointsReached;
    }

    /**
     * Returns false when no compass has been found yet, so a missing compass is not reported as an
     * error.
     */
    public boolean hasCompassError() {
        if (compass != null) {
            return compass.hasError();
        }
        return false;
    }

    /**
     * Each setter stores its value in the matching ToSet field before executing, because the
     * operation reads that field rather than an argument. If this call comes while an earlier one
     * is still running, manage() runs the operation again later.
     */
    public void setLostLinkProcedure(int lostLinkProcedure) {
        lostLinkProcedureToSet = lostLinkProcedure;
        setLostLinkProcedure.execute();
    }
    public void setMinGoHomeAltitude(int minGoHomeAltitudeMeters) {
        minGoHomeAltitudeToSet = minGoHomeAltitudeMeters;
        setMinGoHomeAltitude.execute();
    }
    public void setMaxFlightAltitude(int maxFlightAltitudeMeters) {
        maxFlightAltitudeToSet = maxFlightAltitudeMeters;
        setMaxFlightAltitude.execute();
    }
    public void setMaxFlightRadiusEnabled(boolean maxFlightRadiusEnabled) {
        maxFlightRadiusEnabledToSet = maxFlightRadiusEnabled;
        setMaxFlightRadiusEnabled.execute();
    }
    public void setMaxFlightRadius(int maxFlightRadiusMeters) {
        maxFlightRadiusToSet = maxFlightRadiusMeters;
        setMaxFlightRadius.execute();
    }
    /**
     * The value is the Lightbridge HDMI input port share and is passed to the SDK unchanged; this
     * code does no range check.
     */
    public void setVideoBandwidthAllocation(float newHdmiBandwidthAllocation) {
        hdmiBandwidthAllocationToSet = newHdmiBandwidthAllocation;
        setVideoBandwidthAllocation.execute();
    }

    /**
     * When a model is known, refreshes a cached display name from djiProductModel, keeping the
     * previous name if the model returns null. With no model it returns whatever was cached, which
     * is null until a model has been seen.
     */
    public String getModelDisplayName() {
        String rv = djiProductModelDisplayName;
        if (djiProductModel != null) {
            if (djiProductModel.getDisplayName() != null) {
                djiProductModelDisplayName = djiProductModel.getDisplayName();
            }
            rv = djiProductModelDisplayName;
        }
        return rv;
    }

    /**
     * Same caching as getModelDisplayName(), using the enum constant's name().
     */
    public String getModelEnumName() {
        String rv = djiProductModelEnumName;
        if (djiProductModel != null) {
            if (djiProductModel.name() != null) {
                djiProductModelEnumName = djiProductModel.name();
            }
            rv = djiProductModelEnumName;
        }
        return rv;
    }

    /**
     * Like the other setters, the name goes through productNameToSet. Any result of the set clears
     * productNameValid, so manage() reads the name back.
     */
    public void setProductName(String newProductName) {
        productNameToSet = newProductName;
        setProductName.execute();
    }

    public void setRemoteControllerName(String newRemoteControllerName) {
        remoteControllerNameToSet = newRemoteControllerName;
        setRemoteControllerName.execute();
    }

    // ---------- Compass calibration

    public int getCompassCalibrationState() {
        // Starts at UNKNOWN and keeps it when the compass is absent or reports a state not matched
        // below. getCalibrationState() is called again for each comparison.
        int rv = COMPASS_CALIBRATION_UNKNOWN;
        if (compass != null) {
            if (compass.getCalibrationState() == CompassCalibrationState.NOT_CALIBRATING) {
                rv = COMPASS_CALIBRATION_NOT_CALIBRATING;
            } else if (compass.getCalibrationState() == CompassCalibrationState.HORIZONTAL) {
                rv = COMPASS_CALIBRATION_HORIZONTAL;
            } else if (compass.getCalibrationState() == CompassCalibrationState.VERTICAL) {
                rv = COMPASS_CALIBRATION_VERTICAL;
            } else if (compass.getCalibrationState() == CompassCalibrationState.SUCCESSFUL) {
                rv = COMPASS_CALIBRATION_SUCCESSFUL;
            } else if (compass.getCalibrationState() == CompassCalibrationState.FAILED) {
                rv = COMPASS_CALIBRATION_FAILED;
            }
        }
        return rv;
    }

    /**
     * Compass calibration start and stop act on the compass found by connectOp and depend on
     * connectOp. Calibration progress is seen through getCompassCalibrationState().
     */
    public void startCompassCalibration() {
        startCompassCalibration.execute();
    }

    public void stopCompassCalibration() {
        stopCompassCalibration.execute();
    }

    // ---------- IMU calibration

    public void startImuCalibration() {
        // IMU calibration progress is reported through aircraftImus, which imuStateCallback
        // updates.
        startImuCalibration.execute();
    }

    // ---------- private stuff

    private void setWaypointsToStart(ArrayList<Waypoint> waypoints) {
        // Waypoints that were queued but not started are told they are no longer starting before
        // the new list replaces them. Each new waypoint is then told it is starting. The list is
        // kept by reference, not copied.
        for (int i = 0; i < waypointsToStart.size(); i++) {
            waypointsToStart.get(i).notifyNotStarting();
        }
        waypointsToStart = waypoints;
        for (int i = 0; i < waypointsToStart.size(); i++) {
            waypointsToStart.get(i).notifyStarting();
        }
    }
    /**
     * Called by startWaypointMission on each failure path. It releases the queued waypoints and
     * puts the shared empty list in their place.
     */
    final void waypointMissionFailedToStart() {
        for (int i = 0; i < waypointsToStart.size(); i++) {
            waypointsToStart.get(i).notifyNotStarting();
        }
        waypointsToStart = emptyWaypointsArray;
    }

    /**
     * Called from the start callback before it returns SUCCESS. The body runs only while
     * startWaypointMission does not report success. It moves the queued list to
     * waypointsExecuting, marks the mission as running and centres the reach check on the first
     * waypoint. That waypoint exists when the list came from startWaypoints(), which rejects empty
     * lists.
     */
    final void waypointMissionSuccessfullyStarted() {
        numWaypointsReached = 0;
        if (!startWaypointMission.successful()) {
            waypointMissionExecuting = true;
            for (int i = 0; i < waypointsToStart.size(); i++) {
                waypointsToStart.get(i).notifyNotStarting().notifyExecuting();
            }
            waypointsExecuting = waypointsToStart;
            waypointsToStart = emptyWaypointsArray;
            lltmAtNextWaypoint.updateCenter(waypointsExecuting.get(0).position.latitude, waypointsExecuting.get(0).position.longitude);
        }
    }
    /**
     * Clears the mission state and records the end time that manage() uses for its 500 ms gap
     * before a queued start. Each executing waypoint is told it is no longer executing.
     */
    final void waypointMissionStoppedExecuting() {
        waypointMissionExecuting = false;
        numWaypointsReached = 0;
        timeWaypointMissionEnded = System.currentTimeMillis();
        for (int i = 0; i < waypointsExecuting.size(); i++) {
            waypointsExecuting.get(i).notifyNotExecuting();
        }
        waypointsExecuting = emptyWaypointsArray;
    }

    /**
     * Payload stored by sendDataToOES() for sendDataToOesOp to send.
     */
    private byte[] dataToSendToOES;

    /**
     * Values stored for the display operations, shared by the primary and secondary paths.
     */
    private Activity ivd_activity;
    private SurfaceTexture ivd_surfaceTexture;
    private int ivd_width;
    private int ivd_height;

    /**
     * Model read by connectOp. The two strings cache the last non-null names read from it.
     */
    Model djiProductModel = null;
    private String djiProductModelDisplayName = null;
    private String djiProductModelEnumName = null;

    /**
     * Hardware handles set by connectOp. Most operations dereference them directly and rely on the
     * connectOp prerequisite having set them.
     */
    BaseProduct djiProduct = null;
    RemoteController remoteController = null;
    FlightController flightController = null;
    MissionControl missionControl = null;

    /**
     * Created by the display operations, then destroyed and set to null by the remove operations.
     * The feed callbacks pass buffers to the decoder only while the matching manager is non-null.
     */
    private DJICodecManager primaryVideoFeedCodecManager = null;
    private DJICodecManager secondaryVideoFeedCodecManager = null;

    /**
     * airLink is fetched only while it is still null, so a later connect keeps the first link
     * found. compass is replaced whenever the flight controller offers one.
     */
    AirLink airLink = null;
    Compass compass = null;

    /**
     * A single empty list shared by every instance as the "no waypoints" value. The queued and
     * executing lists are reset to it by reference, so nothing may be added to it.
     */
    private static final ArrayList<Waypoint> emptyWaypointsArray = new ArrayList<>();
    ArrayList<Waypoint> waypointsExecuting = emptyWaypointsArray;
    ArrayList<Waypoint> waypointsToStart = emptyWaypointsArray;
    /**
     * True from a successful mission start until stopWaypointMission's callback. manage() reads it
     * to decide whether a queued start must first stop the old mission.
     */
    boolean waypointMissionExecuting = false;
    private long timeWaypointMissionEnded = 0;
    /**
     * Used as the mission's auto and maximum flight speed and as each waypoint's speed.
     * startWaypoints() replaces it with the caller's value.
     */
    float cruiseSpeed = 0.5f; // meters/second
    /**
     * Describe the mission upload. The upload callback sets them to false and -1, and
     * startWaypointMission's callback shows the upload message only while uploading is true.
     */
    boolean uploading = false;
    double uploadProgress = 0;
    /**
     * Latest diagnostics list from the product's diagnostics callback, replaced whole on each
     * update. It is null until the first update.
     */
    public List<DJIDiagnostics> errorsList = null;
    /**
     * Index of the next waypoint to reach in waypointsExecuting, which is also the number already
     * reached. It is reset to 0 when a mission starts or stops.
     */
    int numWaypointsReached = 0;
    /**
     * Converter centred on the next waypoint. Its x() and y() give the aircraft's offsets from
     * that centre for the reach check in manage().
     */
    LatLngToMeters lltmAtNextWaypoint = new LatLngToMeters(0,0);

    /**
     * Passes SDK manager events to the operations. Registration results go to registerOp, with the
     * error stored first, and any product change makes connectOp check the product again.
     */
    private DJISDKManager.SDKManagerCallback djiSdkManagerCallback = new DJISDKManager.SDKManagerCallback() {
        @Override
        public void onRegister(DJIError registerOpCallbackArgError) {
            // The error must be stored before executeCallback(), because registerOp's
            // callbackImplementation() reads it from this field.
            DjiApiWrapper.this.registerOpCallbackArgError = registerOpCallbackArgError;
            registerOp.executeCallback();
        }

        @Override
        public void onProductChange(BaseProduct oldProduct, BaseProduct newProduct) {
            connectOp.executeCallback();
        }
    };

    private DJIError registerOpCallbackArgError = null;
    /**
     * Registers the app with the SDK. Running it again after success returns SUCCESS without
     * calling the SDK; otherwise it calls registerApp() and the result arrives through onRegister.
     */
    Operation registerOp = new Operation(StaticApp.getStr(R.string.dji_api_wrapper_operation_register)) {
        @Override
        ReturnValue implementation() {
            ReturnValue rv;
            if (successful()) {
                rv = ReturnValue.SUCCESS;
            }
            else {
                setInProgressStatusDescription(StaticApp.getStr(R.string.dji_api_wrapper_please_wait));

                DJISDKManager.getInstance().registerApp(StaticApp.getInstance(), djiSdkManagerCallback);
                rv = ReturnValue.IN_PROGRESS;
            }
            return rv;
        }

        @Override
        ReturnValue callbackImplementation() {
            ReturnValue rv = ReturnValue.IN_PROGRESS;
            // Only REGISTRATION_SUCCESS counts as success. Any other error fails with the SDK's
            // description, and a null error also fails but with no description set.
            if (registerOpCallbackArgError == DJISDKError.REGISTRATION_SUCCESS) {
                rv = ReturnValue.SUCCESS;
            } else if (registerOpCallbackArgError != null) {
                setFailureDescription(registerOpCallbackArgError.getDescription());
                rv = ReturnValue.FAILURE;
            } else {
                rv = ReturnValue.FAILURE;
            }
            return rv;
        }
    };

    /**
     * Attached to the product by connectOp. Each new component gets djiComponentListener, and a
     * product connectivity change makes connectOp check the product again.
     */
    BaseProduct.BaseProductListener djiBaseProductListener = new BaseProduct.BaseProductListener() {
        @Override
        public void onComponentChange(BaseProduct.ComponentKey componentKey, BaseComponent oldComponent, BaseComponent newComponent) {
            if (newComponent != null) {
                newComponent.setComponentListener(djiComponentListener);
            }
        }

        @Override
        public void onConnectivityChange(boolean state) {
            connectOp.executeCallback();
        }
    };

    private BaseComponent.ComponentListener djiComponentListener = new BaseComponent.ComponentListener() {
        @Override
        public void onConnectivityChange(boolean b) {
            // Component connectivity changes are not used; product changes are handled by djiBaseProductListener.
        }
    };

    MissionControl.Listener missionProgressStatusCallback = new MissionControl.Listener() {
        @Override
        public void onEvent(TimelineElement timelineElement, TimelineEvent timelineEvent, DJIError djiError) {
        }
    };

    /**
     * Quality arrives as an int and is stored unchanged, with its arrival time beside it. The
     * downlink callback below does the same for the other direction.
     */
    SignalQualityCallback uplinkSignalInformationCallback = new SignalQualityCallback() {
        @Override
        public void onUpdate(int quality) {
            uplinkAntennaPercent = quality;
            uplinkAntennaPercentUpdateTimestamp = System.currentTimeMillis();
        }
    };

    SignalQualityCallback downlinkSignalInformationCallback = new SignalQualityCallback() {
        @Override
        public void onUpdate(int quality) {
            downlinkAntennaPercent = quality;
            downlinkAntennaPercentUpdateTimestamp = System.currentTimeMillis();
        }
    };

    /**
     * aircraftBatteryInfoSlots holds one info object per battery index seen.
     * batteryStateUpdateCallbacks and djiBatteriesWithCallbacksSet keep each callback and its
     * battery, in the same order as the slots.
     */
    ArrayList<AircraftBatteryInfo> aircraftBatteryInfoSlots = new ArrayList<>();
    ArrayList<BatteryState.Callback> batteryStateUpdateCallbacks = new ArrayList<>();

    ArrayList<Battery> djiBatteriesWithCallbacksSet = new ArrayList<>();

    /**
     * Holder for one battery's last reading, filled by that battery's state callback. timestamp is
     * the time of the last update, or of slot creation before any update.
     */
    public class AircraftBatteryInfo {
        public long timestamp = 0;
        public int energyPercentRemaining = 0;
        public float batteryTemperature = 0;
        public int currentDraw = 0;
        public int voltage = 0;
        public int fullChargeEnergy = 0;
        public int lifetimeRemainingPercent = 0;
        public int numberOfDischarges = 0;
    }

    /**
     * Holder for one IMU's last reported state, with the SDK enums mapped to the int codes below.
     * error is true when either sensor is disconnected, has a data exception or large bias, or is
     * in a state that is not mapped.
     */
    public class ImuState {
        public static final int SENSOR_STATE_DISCONNECTED = 0;
        public static final int SENSOR_STATE_CALIBRATING = 1;
        public static final int SENSOR_STATE_CALIBRATION_FAILED = 2;
        public static final int SENSOR_STATE_DATA_EXCEPTION = 3;
        public static final int SENSOR_STATE_WARMING_UP = 4;
        public static final int SENSOR_STATE_IN_MOTION = 5;
        public static final int SENSOR_STATE_NORMAL_BIAS = 6;
        public static final int SENSOR_STATE_MEDIUM_BIAS = 7;
        public static final int SENSOR_STATE_LARGE_BIAS = 8;
        public static final int SENSOR_STATE_UNKNOWN = 9;

        public static final int CALIBRATION_STATE_NOT_CALIBRATING = 0;
        public static final int CALIBRATION_STATE_CALIBRATING = 1;
        public static final int CALIBRATION_STATE_SUCCESSFUL = 2;
        public static final int CALIBRATION_STATE_FAILED = 3;
        public static final int CALIBRATION_STATE_UNKNOWN = 4;

        /**
         * Written by imuStateCallback; timestamp is the time of the last update.
         */
        public long timestamp = 0;
        public boolean error = false;
        public int calibrationProgress = 0;
        public int calibrationState = CALIBRATION_STATE_UNKNOWN;
        public boolean needToCalibrateNoseDown = false;
        public boolean needToCalibrateTailDown = false;
        public boolean needToCalibrateRightDown = false;
        public boolean needToCalibrateLeftDown = false;
        public boolean needToCalibrateBottomDown = false;
        public boolean needToCalibrateTopDown = false;
        public boolean currentOrientationDoneCalibrating = false;
        /**
         * Taken from the multiple-orientation hint. hintGetOrientationsToCalibrateSize keeps its
         * previous value when the set to calibrate is null, and all three keep theirs when the
         * hint itself is null.
         */
        public int hintGetOrientationsToCalibrateSize = 0;
        public int hintGetOrientationsCalibratedSize = 0;
        public OrientationCalibrationState hintGetState = OrientationCalibrationState.UNKNOWN;
        /**
         * Text describing the last hint read, or why it could not be read. The orientation flags
         * above are recomputed from scratch on each update.
         */
        public String debug = "";
        public int gyroscopeState = SENSOR_STATE_UNKNOWN;
        public int accelerometerState = SENSOR_STATE_UNKNOWN;
    }
    /**
     * Maps each IMU update into the ImuState at the same index. An exception while reading leaves
     * that entry partly updated.
     */
    IMUState.Callback imuStateCallback = new IMUState.Callback() {
        @Override
        public void onUpdate(@NonNull IMUState imuState) {
            try {
                // Grows the list so the index exists. If the first update is for index 1, two
                // entries are added, and index 0 keeps its defaults until it reports.
                while (imuState.getIndex() >= aircraftImus.size()) {
                    aircraftImus.add(new ImuState());
                }
                ImuState appImu = aircraftImus.get(imuState.getIndex());
                appImu.timestamp = System.currentTimeMillis();
                // error is reset on every update and set again by the sensor mappings below, so it
                // reflects only the current report.
                appImu.error = false;


                // Disconnected, data exception, large bias and unmapped states set error.
                // Calibrating, calibration failed, warming up, in motion, and normal or medium
                // bias do not.
                if (imuState.getAccelerometerState() == SensorState.DISCONNECTED) {
                    appImu.accelerometerState = ImuState.SENSOR_STATE_DISCONNECTED;
                    appImu.error = true;
                } else if (imuState.getAccelerometerState() == SensorState.CALIBRATING) {
                    appImu.accelerometerState = ImuState.SENSOR_STATE_CALIBRATING;
                } else if (imuState.getAccelerometerState() == SensorState.CALIBRATION_FAILED) {
                    appImu.accelerometerState = ImuState.SENSOR_STATE_CALIBRATION_FAILED;
                } else if (imuState.getAccelerometerState() == SensorState.DATA_EXCEPTION) {
                    appImu.accelerometerState = ImuState.SENSOR_STATE_DATA_EXCEPTION;
                    appImu.error = true;
                } else if (imuState.getAccelerometerState() == SensorState.WARMING_UP) {
                    appImu.accelerometerState = ImuState.SENSOR_STATE_WARMING_UP;
                } else if (imuState.getAccelerometerState() == SensorState.IN_MOTION) {
                    appImu.accelerometerState = ImuState.SENSOR_STATE_IN_MOTION;
                } else if (imuState.getAccelerometerState() == SensorState.NORMAL_BIAS) {
                    appImu.accelerometerState = ImuState.SENSOR_STATE_NORMAL_BIAS;
                } else if (imuState.getAccelerometerState() == SensorState.MEDIUM_BIAS) {
                    appImu.accelerometerState = ImuState.SENSOR_STATE_MEDIUM_BIAS;
                } else if (imuState.getAccelerometerState() == SensorState.LARGE_BIAS) {
                    appImu.accelerometerState = ImuState.SENSOR_STATE_LARGE_BIAS;
                    appImu.error = true;
                } else {
                    appImu.accelerometerState = ImuState.SENSOR_STATE_UNKNOWN;
                    appImu.error = true;
                }

                // Gyroscope states map the same way and can only add to an error already set by
                // the accelerometer.
                if (imuState.getGyroscopeState() == SensorState.DISCONNECTED) {
                    appImu.gyroscopeState = ImuState.SENSOR_STATE_DISCONNECTED;
                    appImu.error = true;
                } else if (imuState.getGyroscopeState() == SensorState.CALIBRATING) {
                    appImu.gyroscopeState = ImuState.SENSOR_STATE_CALIBRATING;
                } else if (imuState.getGyroscopeState() == SensorState.CALIBRATION_FAILED) {
                    appImu.gyroscopeState = ImuState.SENSOR_STATE_CALIBRATION_FAILED;
                } else if (imuState.getGyroscopeState() == SensorState.DATA_EXCEPTION) {
                    appImu.gyroscopeState = ImuState.SENSOR_STATE_DATA_EXCEPTION;
                    appImu.error = true;
                } else if (imuState.getGyroscopeState() == SensorState.WARMING_UP) {
                    appImu.gyroscopeState = ImuState.SENSOR_STATE_WARMING_UP;
                } else if (imuState.getGyroscopeState() == SensorState.IN_MOTION) {
                    appImu.gyroscopeState = ImuState.SENSOR_STATE_IN_MOTION;
                } else if (imuState.getGyroscopeState() == SensorState.NORMAL_BIAS) {
                    appImu.gyroscopeState = ImuState.SENSOR_STATE_NORMAL_BIAS;
                } else if (imuState.getGyroscopeState() == SensorState.MEDIUM_BIAS) {
                    appImu.gyroscopeState = ImuState.SENSOR_STATE_MEDIUM_BIAS;
                } else if (imuState.getGyroscopeState() == SensorState.LARGE_BIAS) {
                    appImu.gyroscopeState = ImuState.SENSOR_STATE_LARGE_BIAS;
                    appImu.error = true;
                } else {
                    appImu.gyroscopeState = ImuState.SENSOR_STATE_UNKNOWN;
                    appImu.error = true;
                }

                appImu.calibrationProgress = imuState.getCalibrationProgress();

                // NONE becomes NOT_CALIBRATING, and any state other than the four listed becomes
                // UNKNOWN.
                if (imuState.getCalibrationState() == CalibrationState.NONE) {
                    appImu.calibrationState = ImuState.CALIBRATION_STATE_NOT_CALIBRATING;
                } else if (imuState.getCalibrationState() == CalibrationState.CALIBRATING) {
                    appImu.calibrationState = ImuState.CALIBRATION_STATE_CALIBRATING;
                } else if (imuState.getCalibrationState() == CalibrationState.SUCCESSFUL) {
                    appImu.calibrationState = ImuState.CALIBRATION_STATE_SUCCESSFUL;
                } else if (imuState.getCalibrationState() == CalibrationState.FAILED) {
                    appImu.calibrationState = ImuState.CALIBRATION_STATE_FAILED;
                } else {
                    appImu.calibrationState = ImuState.CALIBRATION_STATE_UNKNOWN;
                }


                // All six orientation flags and the done flag are cleared first, so an orientation
                // that is no longer in the hint does not stay set.
                appImu.needToCalibrateBottomDown = false;
                appImu.needToCalibrateLeftDown = false;
                appImu.needToCalibrateNoseDown = false;
                appImu.needToCalibrateRightDown = false;
                appImu.needToCalibrateTailDown = false;
                appImu.needToCalibrateTopDown = false;
                appImu.currentOrientationDoneCalibrating = false;
                MultipleOrientationCalibrationHint hint = imuState.getMultipleOrientationCalibrationHint();
                if (hint != null) {
                    appImu.hintGetOrientationsCalibratedSize = hint.getOrientationsCalibrated().size();
                    appImu.hintGetState = hint.getState();
                    HashSet<CalibrationOrientation> hintOrientationsToCalibrate = hint.getOrientationsToCalibrate();
                    // Each orientation in the set raises its own flag. count ends equal to the set
                    // size and is written into debug next to the set size and the calibrated
                    // count.
                    if (hintOrientationsToCalibrate != null) {
                        appImu.hintGetOrientationsToCalibrateSize = hintOrientationsToCalibrate.size();
                        int count = 0;
                        for (CalibrationOrientation calibrationOrientation : hintOrientationsToCalibrate) {
                            if (calibrationOrientation == CalibrationOrientation.BOTTOM_DOWN) {
                                appImu.needToCalibrateBottomDown = true;
                            } else if (calibrationOrientation == CalibrationOrientation.LEFT_DOWN) {
                                appImu.needToCalibrateLeftDown = true;
                            } else if (calibrationOrientation == CalibrationOrientation.NOSE_DOWN) {
                                appImu.needToCalibrateNoseDown = true;
                            } else if (calibrationOrientation == CalibrationOrientation.RIGHT_DOWN) {
                                appImu.needToCalibrateRightDown = true;
                            } else if (calibrationOrientation == CalibrationOrientation.TAIL_DOWN) {
                                appImu.needToCalibrateTailDown = true;
                            } else if (calibrationOrientation == CalibrationOrientation.TOP_DOWN) {
                                appImu.needToCalibrateTopDown = true;
                            }
                            count++;
                        }
                        appImu.debug = "found " + count + " orientations (" + hintOrientationsToCalibrate.size() + ") (" + hint.getOrientationsCalibrated().size() + ")";
                    } else {
                        appImu.debug = "getOrientationsToCalibrate() returned null";
                    }
                    // Follows the hint's COMPLETED state; any other state leaves it false after
                    // the reset above.
                    if (hint.getState() == OrientationCalibrationState.COMPLETED) {
                        appImu.currentOrientationDoneCalibrating = true;
                    }
                }
                else {
                    appImu.debug = "hint is null";
                }
            } catch (Exception e) {
                // Errors while reading the IMU state are ignored.
            }
        }
    };

    /**
     * Finds the connected product and attaches every listener and callback. Until a product exists
     * it stays in progress with the not-connected message.
     */
    Operation connectOp = new ConnectOp(StaticApp.getStr(R.string.dji_api_wrapper_operation_connect));
    private class ConnectOp extends Operation {
        public ConnectOp(String opName) {
            super(opName);
        }
        @Override
        ReturnValue implementation() {
            ReturnValue rv = ReturnValue.IN_PROGRESS;
            // After success it does no further work, so listeners are attached once per successful
            // connect.
            if (successful()) {
                rv = ReturnValue.SUCCESS;
            } else {
                setInProgressStatusDescription(StaticApp.getStr(R.string.dji_api_wrapper_please_wait));
                // The product is fetched fresh on every attempt, so a product that appeared since
                // the last tick is picked up.
                djiProduct = DJISDKManager.getInstance().getProduct();

                if (djiProduct != null) {
                    djiProduct.setBaseProductListener(djiBaseProductListener);

                    djiProductModel = djiProduct.getModel();
                    djiProduct.setDiagnosticsInformationCallback(new DJIDiagnostics.DiagnosticsInformationCallback() {
                        @Override
                        public void onUpdate(List<DJIDiagnostics> diagnostics) {
                            errorsList = diagnostics;
                        }
                    });

                    // Battery slots are created only for indices not seen before, so reconnecting
                    // with the same number of batteries adds no callbacks. With 2 slots and a
                    // product reporting 3 batteries, only index 2 gets a new slot and callback.
                    for (int i = 0; i < djiProduct.getBatteries().size(); i++) {
                        if (i >= aircraftBatteryInfoSlots.size()) {
                            final AircraftBatteryInfo aircraftBatteryInfo = new AircraftBatteryInfo();
                            aircraftBatteryInfo.timestamp = System.currentTimeMillis();
                            aircraftBatteryInfoSlots.add(aircraftBatteryInfo);

                            final int desiredIndex = i;
                            final Battery djiBattery = djiProduct.getBatteries().get(i);

                            BatteryState.Callback batteryStateUpdateCallback = new BatteryState.Callback() {
                                @Override
                                public void onUpdate(BatteryState batteryState) {
                                    try {
                                    if(aircraftBatteryInfo != null) {

                                        // The callback writes into the entry at its index in
                                        // aircraftBatteries when that list is long enough; after
                                        // connect that entry is the same slot captured here.
                                        // Before then it falls back to the captured slot.
                                        AircraftBatteryInfo thisBatteryInfo = aircraftBatteryInfo;
                                        if (desiredIndex < aircraftBatteries.size()) {
                                            thisBatteryInfo = aircraftBatteries.get(desiredIndex);
                                        }

                                        thisBatteryInfo.timestamp = System.currentTimeMillis();
                                        thisBatteryInfo.energyPercentRemaining = batteryState.getChargeRemainingInPercent();
                                        thisBatteryInfo.batteryTemperature = batteryState.getTemperature();
                                        thisBatteryInfo.currentDraw = batteryState.getCurrent();
                                        thisBatteryInfo.voltage = batteryState.getVoltage();
                                        thisBatteryInfo.fullChargeEnergy = batteryState.getFullChargeCapacity();
                                        thisBatteryInfo.lifetimeRemainingPercent = batteryState.getLifetimeRemaining();
                                        thisBatteryInfo.numberOfDischarges = batteryState.getNumberOfDischarges();
                                    }
                                    } catch (Exception e) {
                                        // Errors while reading the battery state are ignored.
                                    }
                                }
                            };
                            // Each callback is stored with its battery, in matching order, before
                            // it is set on the battery.
                            batteryStateUpdateCallbacks.add(batteryStateUpdateCallback);
                            djiBatteriesWithCallbacksSet.add(djiBattery);
                            djiBattery.setStateCallback(batteryStateUpdateCallback);
                        }
                    }
                    // From here aircraftBatteries and aircraftBatteryInfoSlots are the same list,
                    // so slots added on a later connect appear in aircraftBatteries at once.
                    aircraftBatteries = aircraftBatteryInfoSlots;

                    // The product is cast to Aircraft, so a product of another type throws here.
                    // The remote controller and flight controller are replaced only when present,
                    // so a missing one leaves any earlier handle in place.
                    if (((Aircraft)djiProduct).getRemoteController() != null) {
                        remoteController = ((Aircraft)djiProduct).getRemoteController();
                    }
                    if (((Aircraft)djiProduct).getFlightController() != null) {
                        flightController = ((Aircraft)djiProduct).getFlightController();
                        // The mission control listener is added on each connect that finds a
                        // flight controller.
                        missionControl = DJISDKManager.getInstance().getMissionControl();
                        if (missionControl != null) {
                            missionControl.addListener(missionProgressStatusCallback);
                        }

                        if (flightController.getCompass() != null) {
                            compass = flightController.getCompass();
                        }

                        // The IMU state, air link quality and onboard SDK data callbacks are all
                        // set inside the flight controller branch, so a product without a flight
                        // controller gets none of them.
                        flightController.setIMUStateCallback(imuStateCallback);

                        if (airLink == null) {
                            airLink = djiProduct.getAirLink();
                        }
                        if (airLink != null) {
                            airLink.setUplinkSignalQualityCallback(uplinkSignalInformationCallback);
                            airLink.setDownlinkSignalQualityCallback(downlinkSignalInformationCallback);
                        }

                        flightController.setOnboardSDKDeviceDataCallback(new FlightController.OnboardSDKDeviceDataCallback() {
                            @Override
                            public void onReceive(byte[] bytes) {
                                // Appending and then trimming keeps the queue at 10 entries or
                                // fewer, removing the oldest first.
                                messageQueue.add(bytes);
                                if(messageQueue.size() > 10) {
                                    messageQueue.removeFirst();
                                }
                                numMessagesReceivedFromOES++;
                            }
                        });
                    }
                    // Success is reported as soon as a product exists, even one with no flight
                    // controller or remote controller.
                    rv = ReturnValue.SUCCESS;
                } else {
                    setInProgressStatusDescription(StaticApp.getStr(R.string.dji_api_wrapper_aircraft_is_not_connected));
                    rv = ReturnValue.IN_PROGRESS;
                }
            }
            return rv;
        }

        // A product change looks for the product again, so the listeners are set up before the
        // connection counts as successful.
        @Override
        ReturnValue callbackImplementation() {
            return implementation();
        }
    }

    /**
     * Polled on every manage() tick. It keeps the feed objects it last saw and attaches a data
     * callback only when the SDK returns a different feed object, compared by reference, so an
     * unchanged feed is not registered again.
     */
    Operation getVideoFeedsOp = new Operation(StaticApp.getStr(R.string.dji_api_wrapper_operation_get_video_feeds)) {
        VideoFeeder.VideoFeed primaryVideoFeed = null;
        VideoFeeder.VideoFeed secondaryVideoFeed = null;

        @Override
        ReturnValue implementation() {
            boolean failed = false;
            if (VideoFeeder.getInstance() != null) {
                if (VideoFeeder.getInstance().getSecondaryVideoFeed() != null) {
                    if (VideoFeeder.getInstance().getSecondaryVideoFeed() != secondaryVideoFeed) {
                        secondaryVideoFeed = VideoFeeder.getInstance().getSecondaryVideoFeed();
                        secondaryVideoFeed.setCallback(new VideoFeeder.VideoDataCallback() {
                            @Override
                            public void onReceive(byte[] videoBuffer, int size) {
                                lastTimeSecondaryVideoReceived = System.currentTimeMillis();

                                try {
                                    // Video buffers reach the decoder only while a display has
                                    // been set up for this feed.
                                    if(secondaryVideoFeedCodecManager != null){
                                        secondaryVideoFeedCodecManager.sendDataToDecoder(videoBuffer, size);
                                    }
                                } catch (Exception e) {
                                    // Decoder errors are ignored.
                                }
                            }
                        });
                    }
                } else {
                    setFailureDescription(StaticApp.getStr(R.string.dji_api_wrapper_couldnt_get_secondary_video_feed));
                    failed = true;
                }

                // The primary feed is checked even after the secondary one failed. When both are
                // missing, the primary feed's message is the last description set.
                if (VideoFeeder.getInstance().getPrimaryVideoFeed() != null) {
                    if (VideoFeeder.getInstance().getPrimaryVideoFeed() != primaryVideoFeed) {
                        primaryVideoFeed = VideoFeeder.getInstance().getPrimaryVideoFeed();
                        primaryVideoFeed.setCallback(new VideoFeeder.VideoDataCallback() {
                            @Override
                            public void onReceive(byte[] videoBuffer, int size) {
                                lastTimePrimaryVideoReceived = System.currentTimeMillis();

                                try {
                                    if(primaryVideoFeedCodecManager != null){
                                        primaryVideoFeedCodecManager.sendDataToDecoder(videoBuffer, size);
                                    }
                                } catch (Exception e) {
                                    // Decoder errors are ignored.
                                }
                            }
                        });
                    }
                } else {
                    setFailureDescription(StaticApp.getStr(R.string.dji_api_wrapper_couldnt_get_primary_video_feed));
                    failed = true;
                }
            } else {
                setFailureDescription(StaticApp.getStr(R.string.dji_api_wrapper_couldnt_get_video_feeder));
                failed = true;
            }

            // Failure is reported if the feeder or either feed is missing, even when the other
            // feed got its callback.
            if (failed) {
                return ReturnValue.FAILURE;
            } else {
                return ReturnValue.SUCCESS;
            }
        }
    };

    /**
     * Sends dataToSendToOES to the onboard SDK device. SUCCESS is returned once the send is
     * issued, and the SDK's result is applied later through callbackImplementation(). With no
     * flight controller it fails with a description.
     */
    Operation sendDataToOesOp = new Operation(StaticApp.getStr(R.string.dji_api_wrapper_operation_send_data_to_oes)) {
        @Override
        ReturnValue implementation() {
            ReturnValue rv = ReturnValue.FAILURE;
            if (flightController != null) {
                flightController.sendDataToOnboardSDKDevice(dataToSendToOES, new CommonCallbacks.CompletionCallback() {
                    @Override
                    public void onResult(DJIError djiError) {
                        djiErrorArg = djiError;
                        executeCallback();
                    }
                });
                rv = ReturnValue.SUCCESS;
            }
            else {
                setFailureDescription(StaticApp.getStr(R.string.dji_api_wrapper_no_flight_controller));
                rv = ReturnValue.FAILURE;
            }
            return rv;
        }

        private DJIError djiErrorArg;
        @Override
        ReturnValue callbackImplementation() {
            ReturnValue rv = ReturnValue.IN_PROGRESS;
            // A null SDK error means the send completed; otherwise its description is kept as the
            // failure.
            if (djiErrorArg == null) {
                rv = ReturnValue.SUCCESS;
            }
            else {
                setFailureDescription(djiErrorArg.getDescription());
                rv = ReturnValue.FAILURE;
            }
            return rv;
        }
    };

    /**
     * Copies the current FlightControllerState into the public fields synchronously. It relies on
     * flightController and on the state, location, attitude and home location it returns all being
     * non-null.
     */
    Operation getUasState = new Operation(StaticApp.getStr(R.string.dji_api_wrapper_get_uas_status)) {
        @Override
        ReturnValue implementation() {
            FlightControllerState djiState = flightController.getState();
            LocationCoordinate3D djiCoordinate = djiState.getAircraftLocation();
            Attitude djiAttitude = djiState.getAttitude();
            GPSSignalLevel djiGpsStatus = djiState.getGPSSignalLevel();

            imuPreheating = djiState.isIMUPreheating();
            motorsOn = djiState.areMotorsOn();
            flying = djiState.isFlying();
            goingHome = djiState.isGoingHome();
            latitude = djiCoordinate.getLatitude();
            longitude = djiCoordinate.getLongitude();
            altitude = djiCoordinate.getAltitude();
            homeLatitude = djiState.getHomeLocation().getLatitude();
            homeLongitude = djiState.getHomeLocation().getLongitude();
            pitch = djiAttitude.pitch;
            roll = djiAttitude.roll;
            yaw = djiAttitude.yaw;
            velocityX = djiState.getVelocityX();
            velocityY = djiState.getVelocityY();
            velocityZ = djiState.getVelocityZ();
            numGpsSatellites = djiState.getSatelliteCount();

            // Only the listed levels change gpsSignalStrength; a null or unlisted level keeps the
            // previous value.
            if (djiGpsStatus == GPSSignalLevel.NONE) gpsSignalStrength = 0;
            else if (djiGpsStatus == GPSSignalLevel.LEVEL_0) gpsSignalStrength = 0;
            else if (djiGpsStatus == GPSSignalLevel.LEVEL_1) gpsSignalStrength = 1;
            else if (djiGpsStatus == GPSSignalLevel.LEVEL_2) gpsSignalStrength = 2;
            else if (djiGpsStatus == GPSSignalLevel.LEVEL_3) gpsSignalStrength = 3;
            else if (djiGpsStatus == GPSSignalLevel.LEVEL_4) gpsSignalStrength = 4;
            else if (djiGpsStatus == GPSSignalLevel.LEVEL_5) gpsSignalStrength = 5;

            receivedVehicleState = true;
            // The state is read directly, so there is no callback to wait for.
            return ReturnValue.SUCCESS;
        }
    };

    /**
     * Builds the primary codec manager from the stored ivd_ values. Once it is set, the primary
     * feed callback starts passing buffers to it.
     */
    Operation initializePrimaryVideoDisplay = new Operation(StaticApp.getStr(R.string.dji_api_wrapper_initialize_primary_video_display)) {
        @Override
        ReturnValue implementation() {
            ReturnValue rv = ReturnValue.FAILURE;
            primaryVideoFeedCodecManager = new DJICodecManager(ivd_activity,
                    ivd_surfaceTexture, ivd_width, ivd_height);

            if (primaryVideoFeedCodecManager != null) {
                rv = ReturnValue.SUCCESS;
            } else {
                setFailureDescription(StaticApp.getStr(R.string.dji_api_wrapper_couldnt_initialize_primary_video_codec));
                rv = ReturnValue.FAILURE;
            }
            return rv;
        }
    };

    /**
     * Cleans the surface and destroys the codec before dropping the reference. It also succeeds
     * when there is nothing to remove.
     */
    Operation removePrimaryVideoDisplay = new Operation(StaticApp.getStr(R.string.dji_api_wrapper_remove_primary_video_display)) {
        @Override
        ReturnValue implementation() {
            if (primaryVideoFeedCodecManager != null) {
                primaryVideoFeedCodecManager.cleanSurface();
                primaryVideoFeedCodecManager.destroyCodec();
                primaryVideoFeedCodecManager = null;
            }
            return ReturnValue.SUCCESS;
        }
    };

    /**
     * Same as the primary display, for the secondary feed's codec manager.
     */
    Operation initializeSecondaryVideoDisplay = new Operation(StaticApp.getStr(R.string.dji_api_wrapper_initialize_secondary_video_display)) {
        @Override
        ReturnValue implementation() {
            ReturnValue rv = ReturnValue.FAILURE;
            secondaryVideoFeedCodecManager = new DJICodecManager(ivd_activity,
                    ivd_surfaceTexture, ivd_width, ivd_height);

            if (secondaryVideoFeedCodecManager != null) {
                rv = ReturnValue.SUCCESS;
            } else {
                setFailureDescription(StaticApp.getStr(R.string.dji_api_wrapper_couldnt_initialize_secondary_video_codec));
                rv = ReturnValue.FAILURE;
            }
            return rv;
        }
    };

    /**
     * Same teardown, for the secondary codec manager.
     */
    Operation removeSecondaryVideoDisplay = new Operation(StaticApp.getStr(R.string.dji_api_wrapper_remove_secondary_video_display)) {
        @Override
        ReturnValue implementation() {
            if (secondaryVideoFeedCodecManager != null) {
                secondaryVideoFeedCodecManager.cleanSurface();
                secondaryVideoFeedCodecManager.destroyCodec();
                secondaryVideoFeedCodecManager = null;
            }
            return ReturnValue.SUCCESS;
        }
    };

    /**
     * Value stored by setVideoBandwidthAllocation(); -1 until a caller sets one.
     */
    float hdmiBandwidthAllocationToSet = -1;
    Operation setVideoBandwidthAllocation = new Operation(StaticApp.getStr(R.string.dji_api_wrapper_set_video_bandwidth_allocation)) {
        @Override
        ReturnValue implementation() {
            ReturnValue rv = ReturnValue.IN_PROGRESS;
            // Needs both the air link and its Lightbridge link. Without them it fails at once,
            // without calling the SDK.
            if (airLink != null && airLink.getLightbridgeLink() != null) {
                // The result flags are reset before the SDK call, so callbackImplementation()
                // stays IN_PROGRESS until this call's own result sets them.
                setVbaHasBeenCalled = false;
                setVbaError = null;
                airLink.getLightbridgeLink().setBandwidthAllocationForHDMIVideoInputPort(hdmiBandwidthAllocationToSet, new CommonCallbacks.CompletionCallback() {
                    @Override
                    public void onResult(DJIError djiError) {
                        setVbaError = djiError;
                        setVbaHasBeenCalled = true;
                        executeCallback();
                    }
                });
                videoBandwidthAllocationValid = false;
                rv = ReturnValue.IN_PROGRESS;
            } else {
                setFailureDescription(StaticApp.getStr(R.string.dji_api_wrapper_no_airlink_module));
                rv = ReturnValue.FAILURE;
            }
            return rv;
        }

        private boolean setVbaHasBeenCalled = false;
        private DJIError setVbaError = null;
        @Override
        ReturnValue callbackImplementation() {
            ReturnValue rv = ReturnValue.IN_PROGRESS;
            if (setVbaHasBeenCalled)
            {
                videoBandwidthAllocationValid = false;
                if (setVbaError == null) {
                    rv = ReturnValue.SUCCESS;
                } else {
                    setFailureDescription(setVbaError.getDescription());
                    rv = ReturnValue.FAILURE;
                }
            } else {
                rv = ReturnValue.IN_PROGRESS;
            }
            return rv;
        }
    };

    public float videoBandwidthAllocation = -1;
    boolean videoBandwidthAllocationValid = false;
    /**
     * Reads the HDMI input port share into videoBandwidthAllocation. It needs the same air link
     * path as the setter and fails without it.
     */
    private Operation getVideoBandwidthAllocation = new Operation(StaticApp.getStr(R.string.dji_api_wrapper_get_video_bandwidth_allocation)) {
        @Override
        ReturnValue implementation() {
            ReturnValue rv = ReturnValue.IN_PROGRESS;
            if (airLink != null && airLink.getLightbridgeLink() != null) {
                airLink.getLightbridgeLink().getBandwidthAllocationForHDMIVideoInputPort(new CommonCallbacks.CompletionCallbackWith<Float>() {
                    @Override
                    public void onSuccess(Float result) {
                        videoBandwidthAllocation = result.floatValue();
                        videoBandwidthAllocationValid = true;
                        executeCallback();
                    }

                    @Override
                    public void onFailure(DJIError djiError) {
                        setFailureDescription(djiError.getDescription());
                        executeCallback();
                    }
                });
                rv = ReturnValue.IN_PROGRESS;
            } else {
                setFailureDescription(StaticApp.getStr(R.string.dji_api_wrapper_no_airlink_module));
                rv = ReturnValue.FAILURE;
            }
            return rv;
        }
    };


    /**
     * Starts automatic landing and stays in progress until the SDK answers; a null error means
     * success. The stop and takeoff operations below follow the same pattern with their own SDK
     * call.
     */
    private Operation startAutoLand = new Operation(StaticApp.getStr(R.string.dji_api_wrapper_start_auto_landing)) {
        DJIError djiErrorArg;
        @Override
        ReturnValue implementation() {
            ReturnValue rv = ReturnValue.IN_PROGRESS;
            flightController.startLanding(new CommonCallbacks.CompletionCallback() {
                @Override
                public void onResult(DJIError djiError) {
                    djiErrorArg = djiError;
                    executeCallback();
                }
            });
            return rv;
        }
        @Override
        ReturnValue callbackImplementation() {
            ReturnValue rv = ReturnValue.IN_PROGRESS;
            if (djiErrorArg == null) {
                rv = ReturnValue.SUCCESS;
            } else {
                setFailureDescription(djiErrorArg.getDescription());
                rv = ReturnValue.FAILURE;
            }
            return rv;
        }
    };

    /**
     * Cancels a landing. It has no prerequisite, so it relies on flightController having been set
     * by an earlier connect.
     */
    private Operation stopAutoLand = new Operation(StaticApp.getStr(R.string.dji_api_wrapper_stop_auto_landing)) {
        DJIError djiErrorArg;
        @Override
        ReturnValue implementation() {
            ReturnValue rv = ReturnValue.IN_PROGRESS;
            flightController.cancelLanding(new CommonCallbacks.CompletionCallback() {
                @Override
                public void onResult(DJIError djiError) {
                    djiErrorArg = djiError;
                    executeCallback();
                }
            });
            return rv;
        }
        @Override
        ReturnValue callbackImplementation() {
            ReturnValue rv = ReturnValue.IN_PROGRESS;
            if (djiErrorArg == null) {
                rv = ReturnValue.SUCCESS;
            } else {
                setFailureDescription(djiErrorArg.getDescription());
                rv = ReturnValue.FAILURE;
            }
            return rv;
        }
    };

    /**
     * Starts automatic takeoff. The SDK's error is stored before executeCallback() so that
     * callbackImplementation() can read it.
     */
    private Operation startAutoTakeoff = new Operation(StaticApp.getStr(R.string.dji_api_wrapper_start_auto_takeoff)) {
        DJIError djiErrorArg;
        @Override
        ReturnValue implementation() {
            ReturnValue rv = ReturnValue.IN_PROGRESS;
            flightController.startTakeoff(new CommonCallbacks.CompletionCallback() {
                @Override
                public void onResult(DJIError djiError) {
                    djiErrorArg = djiError;
                    executeCallback();
                }
            });
            return rv;
        }
        @Override
        ReturnValue callbackImplementation() {
            ReturnValue rv = ReturnValue.IN_PROGRESS;
            if (djiErrorArg == null) {
                rv = ReturnValue.SUCCESS;
            } else {
                setFailureDescription(djiErrorArg.getDescription());
                rv = ReturnValue.FAILURE;
            }
            return rv;
        }
    };

    /**
     * Cancels a takeoff. Like stopAutoLand, it has no prerequisite.
     */
    private Operation stopAutoTakeoff = new Operation(StaticApp.getStr(R.string.dji_api_wrapper_stop_auto_takeoff)) {
        DJIError djiErrorArg;
        @Override
        ReturnValue implementation() {
            ReturnValue rv = ReturnValue.IN_PROGRESS;
            flightController.cancelTakeoff(new CommonCallbacks.CompletionCallback() {
                @Override
                public void onResult(DJIError djiError) {
                    djiErrorArg = djiError;
                    executeCallback();
                }
            });
            return rv;
        }
        @Override
        ReturnValue callbackImplementation() {
            ReturnValue rv = ReturnValue.IN_PROGRESS;
            if (djiErrorArg == null) {
                rv = ReturnValue.SUCCESS;
            } else {
                setFailureDescription(djiErrorArg.getDescription());
                rv = ReturnValue.FAILURE;
            }
            return rv;
        }
    };

    /**
     * Builds, uploads and starts a waypoint mission in three stages. implementation() checks and
     * uploads; the first callback after the upload requests startMission(); the callback after
     * that result decides success or failure. The flags below record which stage has been reached.
     */
    private Operation startWaypointMission = new Operation(StaticApp.getStr(R.string.dji_api_wrapper_start_waypoint_mission)) {
        DJIError djiErrorArg;
        boolean startMissionRequested = false;
        boolean startMissionResultReceived = false;
        DJIError startMissionErrorArg;
        @Override
        ReturnValue implementation() {
            ReturnValue rv = ReturnValue.IN_PROGRESS;
            // All stage flags and stored errors are reset, so results from an earlier attempt
            // cannot be read by this one.
            djiErrorArg = null;
            startMissionRequested = false;
            startMissionResultReceived = false;
            startMissionErrorArg = null;
            WaypointMissionOperator wpMissionOperator = missionControl.getWaypointMissionOperator();
            WaypointMission.Builder builder = new WaypointMission.Builder();
            // Mission-wide settings: no action at the end, automatic heading, both speeds set to
            // cruiseSpeed, straight lines to the first point and between points, and the mission
            // keeps running if the remote controller signal is lost.
            builder.finishedAction(WaypointMissionFinishedAction.NO_ACTION);
            builder.headingMode(WaypointMissionHeadingMode.AUTO);
            builder.autoFlightSpeed(cruiseSpeed);
            builder.maxFlightSpeed(cruiseSpeed);
            builder.flightPathMode(WaypointMissionFlightPathMode.NORMAL);
            builder.gotoFirstWaypointMode(WaypointMissionGotoWaypointMode.POINT_TO_POINT);
            builder.setExitMissionOnRCSignalLostEnabled(false);

            // Each queued waypoint becomes an SDK waypoint at its latitude, longitude and
            // altitude. All of them get the same turn, speed and corner settings.
            for (int i = 0; i < waypointsToStart.size(); i++) {
                dji.common.mission.waypoint.Waypoint dji_waypoint =
                        new dji.common.mission.waypoint.Waypoint(
                                waypointsToStart.get(i).position.latitude,
                                waypointsToStart.get(i).position.longitude,
                                (float) waypointsToStart.get(i).altitude);
                dji_waypoint.turnMode = WaypointTurnMode.CLOCKWISE;
                dji_waypoint.speed = cruiseSpeed;
                dji_waypoint.heading = 0;
                dji_waypoint.cornerRadiusInMeters = 0.2f;
                dji_waypoint.gimbalPitch = 0;
                dji_waypoint.actionRepeatTimes = 1;
                dji_waypoint.actionTimeoutInSeconds = 100;
                dji_waypoint.shootPhotoTimeInterval = -1;
                dji_waypoint.shootPhotoDistanceInterval = -1;
                builder.addWaypoint(dji_waypoint);
            }

            // A parameter error ends the attempt before anything is loaded or uploaded. It
            // releases the queued waypoints and keeps the SDK's description.
            DJIError djiError = builder.build().checkParameters();
            if (djiError == null) {
                wpMissionOperator.loadMission(builder.build());
                // uploading is set true before uploadMission() is called, so a callback that
                // answers at once, even on another thread, leaves it false.
                uploadProgress = 0;
                uploading = true;
                wpMissionOperator.uploadMission(new CommonCallbacks.CompletionCallback() {
                    @Override
                    public void onResult(DJIError djiError) {
                        uploading = false;
                        uploadProgress = -1;
                        djiErrorArg = djiError;
                        executeCallback();
                    }
                });
                rv = ReturnValue.IN_PROGRESS;
            } else {
                waypointMissionFailedToStart();
                setFailureDescription(djiError.getDescription());
                rv = ReturnValue.FAILURE;
            }
            return rv;
        }

        @Override
        ReturnValue callbackImplementation() {
            ReturnValue rv = ReturnValue.IN_PROGRESS;
            // While the upload has not reported, the status shows uploadProgress scaled to a
            // percentage.
            if (uploading) {
                setInProgressStatusDescription(StaticApp.format(R.string.dji_api_wrapper_uploading_missons_num_percent, uploadProgress * 100));
                rv = ReturnValue.IN_PROGRESS;
            } else {
                if (djiErrorArg == null) {
                    // The upload succeeded. The first pass requests the start and returns; the
                    // start result comes back through this same method with
                    // startMissionResultReceived set.
                    if (!startMissionRequested) {
                        startMissionRequested = true;
                        WaypointMissionOperator wpMissionOperator = missionControl.getWaypointMissionOperator();
                        wpMissionOperator.startMission(new CommonCallbacks.CompletionCallback() {
                            @Override
                            public void onResult(DJIError djiError) {
                                startMissionErrorArg = djiError;
                                startMissionResultReceived = true;
                                executeCallback();
                            }
                        });
                        rv = ReturnValue.IN_PROGRESS;
                    } else if (startMissionResultReceived) {
                        if (startMissionErrorArg == null) {
                            rv = ReturnValue.SUCCESS;
                            waypointMissionSuccessfullyStarted();
                        } else {
                            waypointMissionFailedToStart();
                            setFailureDescription(startMissionErrorArg.getDescription());
                            rv = ReturnValue.FAILURE;
                        }
                    } else {
                        rv = ReturnValue.IN_PROGRESS;
                    }
                } else {
                    // An upload error fails the attempt the same way, before startMission() is
                    // ever requested.
                    waypointMissionFailedToStart();
                    setFailureDescription(djiErrorArg.getDescription());
                    rv = ReturnValue.FAILURE;
                }
            }
            return rv;
        }
    };

    /**
     * Stops the running mission. It reads missionControl directly and has no prerequisite.
     */
    private Operation stopWaypointMission = new Operation(StaticApp.getStr(R.string.dji_api_wrapper_stop_waypoint_mission)) {
        DJIError djiErrorArg;
        @Override
        ReturnValue implementation() {
            ReturnValue rv = ReturnValue.IN_PROGRESS;
            WaypointMissionOperator wpMissionOperator = missionControl.getWaypointMissionOperator();
            wpMissionOperator.stopMission(new CommonCallbacks.CompletionCallback() {
                @Override
                public void onResult(DJIError djiError) {
                    djiErrorArg = djiError;
                    executeCallback();
                }
            });
            rv = ReturnValue.IN_PROGRESS;
            return rv;
        }
        @Override
        ReturnValue callbackImplementation() {
            ReturnValue rv = ReturnValue.IN_PROGRESS;
            if (djiErrorArg == null) {
                rv = ReturnValue.SUCCESS;
                waypointMissionStoppedExecuting();
            } else {
                // The local mission state is cleared on failure too, so waypoints stop being
                // tracked even when the SDK reports an error on stop.
                waypointMissionStoppedExecuting();
                setFailureDescription(djiErrorArg.getDescription());
                rv = ReturnValue.FAILURE;
            }
            return rv;
        }
    };

    /**
     * lostLinkProcedure holds one of the LOST_LINK_PROCEDURE codes, or UNKNOWN until the first
     * successful read.
     */
    boolean lostLinkProcedureValid = false;
    public int lostLinkProcedure = LOST_LINK_PROCEDURE_UNKNOWN;
    private Operation getLostLinkProcedure = new Operation(StaticApp.getStr(R.string.dji_api_wrapper_get_lost_link_procedure)) {
        @Override
        ReturnValue implementation() {
            ReturnValue rv = ReturnValue.IN_PROGRESS;
            flightController.getConnectionFailSafeBehavior(new CommonCallbacks.CompletionCallbackWith<ConnectionFailSafeBehavior>() {
                @Override
                public void onSuccess(ConnectionFailSafeBehavior behavior) {
                    // Starts from UNKNOWN, so a behavior not listed here, or null, is reported as
                    // UNKNOWN rather than as the previous value.
                    lostLinkProcedure = LOST_LINK_PROCEDURE_UNKNOWN;
                    if (behavior == ConnectionFailSafeBehavior.HOVER) {
                        lostLinkProcedure = LOST_LINK_PROCEDURE_HOVER;
                    } else if (behavior == ConnectionFailSafeBehavior.LANDING) {
                        lostLinkProcedure = LOST_LINK_PROCEDURE_LAND;
                    } else if (behavior == ConnectionFailSafeBehavior.GO_HOME) {
                        lostLinkProcedure = LOST_LINK_PROCEDURE_GO_HOME;
                    }
                    lostLinkProcedureValid = true;
                    executeCallback();
                }

                @Override
                public void onFailure(DJIError djiError) {
                    setFailureDescription(djiError.getDescription());
                    executeCallback();
                }
            });
            rv = ReturnValue.IN_PROGRESS;
            return rv;
        }
    };
    /**
     * Code stored by setLostLinkProcedure(); UNKNOWN until a caller sets one.
     */
    int lostLinkProcedureToSet = LOST_LINK_PROCEDURE_UNKNOWN;
    private Operation setLostLinkProcedure = new Operation(StaticApp.getStr(R.string.dji_api_wrapper_set_lost_link_procedure)) {
        private DJIError djiErrorArg = null;
        @Override
        ReturnValue implementation() {
            ReturnValue rv = ReturnValue.IN_PROGRESS;
            ConnectionFailSafeBehavior behavior = null;
            if (lostLinkProcedureToSet == LOST_LINK_PROCEDURE_HOVER) {
                behavior = ConnectionFailSafeBehavior.HOVER;
            } else if (lostLinkProcedureToSet == LOST_LINK_PROCEDURE_LAND) {
                behavior = ConnectionFailSafeBehavior.LANDING;
            } else if (lostLinkProcedureToSet == LOST_LINK_PROCEDURE_GO_HOME) {
                behavior = ConnectionFailSafeBehavior.GO_HOME;
            }
            // Only the three known codes produce a behavior. For any other code the SDK is not
            // called, the operation fails without a description, and the valid flag is left as it
            // was.
            if (behavior != null) {
                flightController.setConnectionFailSafeBehavior(behavior, new CommonCallbacks.CompletionCallback() {
                    @Override
                    public void onResult(DJIError djiError) {
                        djiErrorArg = djiError;
                        executeCallback();
                    }
                });
                lostLinkProcedureValid = false;
                rv = ReturnValue.IN_PROGRESS;
            } else {
                rv = ReturnValue.FAILURE;
            }
            return rv;
        }

        @Override
        ReturnValue callbackImplementation() {
            ReturnValue rv = ReturnValue.IN_PROGRESS;
            lostLinkProcedureValid = false;
            if (djiErrorArg == null) {
                rv = ReturnValue.SUCCESS;
            } else {
                setFailureDescription(djiErrorArg.getDescription());
                rv = ReturnValue.FAILURE;
            }
            return rv;
        }
    };

    /**
     * Go-home height in meters as the SDK reports it, -1 until read. The setter below sends
     * minGoHomeAltitudeToSet and clears the valid flag so the height is read back.
     */
    public int minGoHomeAltitude = -1;
    boolean minGoHomeAltitudeValid = false;
    private Operation getMinGoHomeAltitude = new Operation(StaticApp.getStr(R.string.dji_api_wrapper_get_min_go_home_altitude)) {
        @Override
        ReturnValue implementation() {
            ReturnValue rv = ReturnValue.IN_PROGRESS;
            flightController.getGoHomeHeightInMeters(new CommonCallbacks.CompletionCallbackWith<Integer>() {
                @Override
                public void onSuccess(Integer integer) {
                    minGoHomeAltitude = integer;
                    minGoHomeAltitudeValid = true;
                    executeCallback();
                }

                @Override
                public void onFailure(DJIError djiError) {
                    setFailureDescription(djiError.getDescription());
                    executeCallback();
                }
            });
            rv = ReturnValue.IN_PROGRESS;
            return rv;
        }
    };

    /**
     * Height stored by setMinGoHomeAltitude(). The initial value is sent only if the operation
     * runs before any caller has set one.
     */
    int minGoHomeAltitudeToSet = 500;
    private Operation setMinGoHomeAltitude = new Operation(StaticApp.getStr(R.string.dji_api_wrapper_set_min_go_home_altitude)) {
        private DJIError djiErrorArg = null;
        @Override
        ReturnValue implementation() {
            ReturnValue rv = ReturnValue.IN_PROGRESS;
            flightController.setGoHomeHeightInMeters(minGoHomeAltitudeToSet, new CommonCallbacks.CompletionCallback() {
                @Override
                public void onResult(DJIError djiError) {
                    djiErrorArg = djiError;
                    executeCallback();
                }
            });
            minGoHomeAltitudeValid = false;
            rv = ReturnValue.IN_PROGRESS;
            return rv;
        }

        @Override
        ReturnValue callbackImplementation() {
            ReturnValue rv = ReturnValue.IN_PROGRESS;
            minGoHomeAltitudeValid = false;
            if (djiErrorArg == null) {
                rv = ReturnValue.SUCCESS;
            } else {
                setFailureDescription(djiErrorArg.getDescription());
                rv = ReturnValue.FAILURE;
            }
            return rv;
        }
    };

    /**
     * Maximum flight height from the SDK, -1 until read and read again after each set.
     */
    public int maxFlightAltitude = -1;
    boolean maxFlightAltitudeValid = false;
    private Operation getMaxFlightAltitude = new Operation(StaticApp.getStr(R.string.dji_api_wrapper_get_max_flight_altitude)) {
        @Override
        ReturnValue implementation() {
            ReturnValue rv = ReturnValue.IN_PROGRESS;
            flightController.getMaxFlightHeight(new CommonCallbacks.CompletionCallbackWith<Integer>() {
                @Override
                public void onSuccess(Integer integer) {
                    maxFlightAltitude = integer.intValue();
                    maxFlightAltitudeValid = true;
                    executeCallback();
                }

                @Override
                public void onFailure(DJIError djiError) {
                    setFailureDescription(djiError.getDescription());
                    executeCallback();
                }
            });
            rv = ReturnValue.IN_PROGRESS;
            return rv;
        }
    };

    /**
     * Stored by setMaxFlightAltitude() and sent unchanged; this code does no range check.
     */
    int maxFlightAltitudeToSet = 500;
    private Operation setMaxFlightAltitude = new Operation(StaticApp.getStr(R.string.dji_api_wrapper_set_max_flight_altitude)) {
        private DJIError djiErrorArg = null;
        @Override
        ReturnValue implementation() {
            ReturnValue rv = ReturnValue.IN_PROGRESS;
            flightController.setMaxFlightHeight(maxFlightAltitudeToSet, new CommonCallbacks.CompletionCallback() {
                @Override
                public void onResult(DJIError djiError) {
                    djiErrorArg = djiError;
                    executeCallback();
                }
            });
            maxFlightAltitudeValid = false;
            rv = ReturnValue.IN_PROGRESS;
            return rv;
        }

        @Override
        ReturnValue callbackImplementation() {
            ReturnValue rv = ReturnValue.IN_PROGRESS;
            maxFlightAltitudeValid = false;
            if (djiErrorArg == null) {
                rv = ReturnValue.SUCCESS;
            } else {
                setFailureDescription(djiErrorArg.getDescription());
                rv = ReturnValue.FAILURE;
            }
            return rv;
        }
    };

    /**
     * Maximum flight radius from the SDK, -1 until read and read again after each set.
     */
    public int maxFlightRadius = -1;
    boolean maxFlightRadiusValid = false;
    private Operation getMaxFlightRadius = new Operation(StaticApp.getStr(R.string.dji_api_wrapper_get_max_flight_radius)) {
        @Override
        ReturnValue implementation() {
            ReturnValue rv = ReturnValue.IN_PROGRESS;
            flightController.getMaxFlightRadius(new CommonCallbacks.CompletionCallbackWith<Integer>() {
                @Override
                public void onSuccess(Integer integer) {
                    maxFlightRadius = integer.intValue();
                    maxFlightRadiusValid = true;
                    executeCallback();
                }

                @Override
                public void onFailure(DJIError djiError) {
                    setFailureDescription(djiError.getDescription());
                    executeCallback();
                }
            });
            rv = ReturnValue.IN_PROGRESS;
            return rv;
        }
    };

    int maxFlightRadiusToSet = 500;
    private Operation setMaxFlightRadius = new Operation(StaticApp.getStr(R.string.dji_api_wrapper_set_max_flight_radius)) {
        private DJIError djiErrorArg = null;
        @Override
        ReturnValue implementation() {
            ReturnValue rv = ReturnValue.IN_PROGRESS;
            flightController.setMaxFlightRadius(maxFlightRadiusToSet, new CommonCallbacks.CompletionCallback() {
                @Override
                public void onResult(DJIError djiError) {
                    djiErrorArg = djiError;
                    executeCallback();
                }
            });
            maxFlightRadiusValid = false;
            rv = ReturnValue.IN_PROGRESS;
            return rv;
        }

        @Override
        ReturnValue callbackImplementation() {
            ReturnValue rv = ReturnValue.IN_PROGRESS;
            maxFlightRadiusValid = false;
            if (djiErrorArg == null) {
                rv = ReturnValue.SUCCESS;
            } else {
                setFailureDescription(djiErrorArg.getDescription());
                rv = ReturnValue.FAILURE;
            }
            return rv;
        }
    };

    /**
     * Whether the radius limit is on. It is true until the first read and is read again after each
     * set.
     */
    public boolean maxFlightRadiusEnabled = true;
    boolean maxFlightRadiusEnabledValid = false;
    private Operation getMaxFlightRadiusEnabled = new Operation(StaticApp.getStr(R.string.dji_api_wrapper_get_max_flight_radius_enabled)) {
        @Override
        ReturnValue implementation() {
            ReturnValue rv = ReturnValue.IN_PROGRESS;
            flightController.getMaxFlightRadiusLimitationEnabled(new CommonCallbacks.CompletionCallbackWith<Boolean>() {
                @Override
                public void onSuccess(Boolean enabled) {
                    maxFlightRadiusEnabled = enabled.booleanValue();
                    maxFlightRadiusEnabledValid = true;
                    executeCallback();
                }

                @Override
                public void onFailure(DJIError djiError) {
                    setFailureDescription(djiError.getDescription());
                    executeCallback();
                }
            });
            rv = ReturnValue.IN_PROGRESS;
            return rv;
        }
    };

    boolean maxFlightRadiusEnabledToSet = false;
    private Operation setMaxFlightRadiusEnabled = new Operation(StaticApp.getStr(R.string.dji_api_wrapper_set_max_flight_radius_enabled)) {
        private DJIError djiErrorArg = null;
        @Override
        ReturnValue implementation() {
            ReturnValue rv = ReturnValue.IN_PROGRESS;
            flightController.setMaxFlightRadiusLimitationEnabled(maxFlightRadiusEnabledToSet, new CommonCallbacks.CompletionCallback() {
                @Override
                public void onResult(DJIError djiError) {
                    djiErrorArg = djiError;
                    executeCallback();
                }
            });
            maxFlightRadiusEnabledValid = false;
            rv = ReturnValue.IN_PROGRESS;
            return rv;
        }

        @Override
        ReturnValue callbackImplementation() {
            ReturnValue rv = ReturnValue.IN_PROGRESS;
            maxFlightRadiusEnabledValid = false;
            if (djiErrorArg == null) {
                rv = ReturnValue.SUCCESS;
            } else {
                setFailureDescription(djiErrorArg.getDescription());
                rv = ReturnValue.FAILURE;
            }
            return rv;
        }
    };

    /**
     * Product name from djiProduct.getName(); null until read.
     */
    public String productName = null;
    boolean productNameValid = false;
    private Operation getProductName = new Operation(StaticApp.getStr(R.string.dji_api_wrapper_get_product_name)) {
        @Override
        ReturnValue implementation() {
            ReturnValue rv = ReturnValue.IN_PROGRESS;
            // Uses djiProduct directly, as set by connectOp.
            djiProduct.getName(new CommonCallbacks.CompletionCallbackWith<String>() {
                @Override
                public void onSuccess(String s) {
                    productName = s;
                    productNameValid = true;
                    executeCallback();
                }

                @Override
                public void onFailure(DJIError djiError) {
                    setFailureDescription(djiError.getDescription());
                    executeCallback();
                }
            });
            rv = ReturnValue.IN_PROGRESS;
            return rv;
        }
    };

    /**
     * Stored by setProductName() and passed to the SDK as it is.
     */
    String productNameToSet = null;
    private Operation setProductName = new Operation(StaticApp.getStr(R.string.dji_api_wrapper_set_product_name)) {
        private DJIError djiErrorArg = null;
        @Override
        ReturnValue implementation() {
            ReturnValue rv = ReturnValue.IN_PROGRESS;
            djiProduct.setName(productNameToSet, new CommonCallbacks.CompletionCallback() {
                @Override
                public void onResult(DJIError djiError) {
                    djiErrorArg = djiError;
                    executeCallback();
                }
            });
            rv = ReturnValue.IN_PROGRESS;
            productNameValid = false;
            return rv;
        }

        @Override
        ReturnValue callbackImplementation() {
            ReturnValue rv = ReturnValue.IN_PROGRESS;
            productNameValid = false;
            if (djiErrorArg == null) {
                rv = ReturnValue.SUCCESS;
            } else {
                setFailureDescription(djiErrorArg.getDescription());
                rv = ReturnValue.FAILURE;
            }
            return rv;
        }
    };

    /**
     * Flight controller firmware version, read until the first success and then kept.
     */
    boolean flightControllerFirmwareVersionValid = false;
    public String flightControllerFirmwareVersion = null;
    private Operation getFlightControllerFirmwareVersion = new Operation(StaticApp.getStr(R.string.dji_api_wrapper_get_flight_controller_firmware_version)) {
        @Override
        ReturnValue implementation() {
            ReturnValue rv = ReturnValue.IN_PROGRESS;
            flightController.getFirmwareVersion(new CommonCallbacks.CompletionCallbackWith<String>() {
                @Override
                public void onSuccess(String s) {
                    flightControllerFirmwareVersion = s;
                    flightControllerFirmwareVersionValid = true;
                    executeCallback();
                }

                @Override
                public void onFailure(DJIError djiError) {
                    setFailureDescription(djiError.getDescription());
                    executeCallback();
                }
            });
            rv = ReturnValue.IN_PROGRESS;
            return rv;
        }
    };

    /**
     * Flight controller serial number, read until the first success and then kept.
     */
    public String flightControllerSerialNumber = null;
    boolean flightControllerSerialNumberValid = false;
    private Operation getFlightControllerSerialNumber = new Operation(StaticApp.getStr(R.string.dji_api_wrapper_get_flight_controller_serial_number)) {
        @Override
        ReturnValue implementation() {
            ReturnValue rv = ReturnValue.IN_PROGRESS;
            flightController.getSerialNumber(new CommonCallbacks.CompletionCallbackWith<String>() {
                @Override
                public void onSuccess(String s) {
                    flightControllerSerialNumber = s;
                    flightControllerSerialNumberValid = true;
                    executeCallback();
                }

                @Override
                public void onFailure(DJIError djiError) {
                    setFailureDescription(djiError.getDescription());
                    executeCallback();
                }
            });
            rv = ReturnValue.IN_PROGRESS;
            return rv;
        }
    };

    /**
     * Remote controller name, read again after setRemoteControllerName() gets a result.
     */
    public String remoteControllerName = null;
    boolean remoteControllerNameValid = false;
    private Operation getRemoteControllerName = new Operation(StaticApp.getStr(R.string.dji_api_wrapper_get_remote_controller_name)) {
        @Override
        ReturnValue implementation() {
            ReturnValue rv = ReturnValue.IN_PROGRESS;
            // remoteController is set by connectOp only when the aircraft reports one, and these
            // remote controller operations call it directly.
            remoteController.getName(new CommonCallbacks.CompletionCallbackWith<String>() {
                @Override
                public void onSuccess(String s) {
                    remoteControllerName = s;
                    remoteControllerNameValid = true;
                    executeCallback();
                }

                @Override
                public void onFailure(DJIError djiError) {
                    setFailureDescription(djiError.getDescription());
                    executeCallback();
                }
            });
            rv = ReturnValue.IN_PROGRESS;
            return rv;
        }
    };

    /**
     * Stored by setRemoteControllerName() and passed to the SDK as it is.
     */
    String remoteControllerNameToSet = null;
    private Operation setRemoteControllerName = new Operation(StaticApp.getStr(R.string.dji_api_wrapper_set_remote_controller_name)) {
        private DJIError djiErrorArg = null;
        @Override
        ReturnValue implementation() {
            ReturnValue rv = ReturnValue.IN_PROGRESS;
            remoteController.setName(remoteControllerNameToSet, new CommonCallbacks.CompletionCallback() {
                @Override
                public void onResult(DJIError djiError) {
                    djiErrorArg = djiError;
                    executeCallback();
                }
            });
            rv = ReturnValue.IN_PROGRESS;
            remoteControllerNameValid = false;
            return rv;
        }

        @Override
        ReturnValue callbackImplementation() {
            ReturnValue rv = ReturnValue.IN_PROGRESS;
            remoteControllerNameValid = false;
            if (djiErrorArg == null) {
                rv = ReturnValue.SUCCESS;
            } else {
                setFailureDescription(djiErrorArg.getDescription());
                rv = ReturnValue.FAILURE;
            }
            return rv;
        }
    };

    /**
     * Remote controller firmware version, read until the first success and then kept.
     */
    boolean remoteControllerFirmwareVersionValid = false;
    public String remoteControllerFirmwareVersion = null;
    private Operation getRemoteControllerFirmwareVersion = new Operation(StaticApp.getStr(R.string.dji_api_wrapper_get_remote_controller_firmware_version)) {
        @Override
        ReturnValue implementation() {
            ReturnValue rv = ReturnValue.IN_PROGRESS;
            remoteController.getFirmwareVersion(new CommonCallbacks.CompletionCallbackWith<String>() {
                @Override
                public void onSuccess(String s) {
                    remoteControllerFirmwareVersion = s;
                    remoteControllerFirmwareVersionValid = true;
                    executeCallback();
                }

                @Override
                public void onFailure(DJIError djiError) {
                    setFailureDescription(djiError.getDescription());
                    executeCallback();
                }
            });
            rv = ReturnValue.IN_PROGRESS;
            return rv;
        }
    };

    /**
     * Remote controller serial number, read until the first success and then kept.
     */
    public String remoteControllerSerialNumber = null;
    boolean remoteControllerSerialNumberValid = false;
    private Operation getRemoteControllerSerialNumber = new Operation(StaticApp.getStr(R.string.dji_api_wrapper_get_remote_controller_serial_number)) {
        @Override
        ReturnValue implementation() {
            ReturnValue rv = ReturnValue.IN_PROGRESS;
            remoteController.getSerialNumber(new CommonCallbacks.CompletionCallbackWith<String>() {
                @Override
                public void onSuccess(String s) {
                    remoteControllerSerialNumber = s;
                    remoteControllerSerialNumberValid = true;
                    executeCallback();
                }

                @Override
                public void onFailure(DJIError djiError) {
                    setFailureDescription(djiError.getDescription());
                    executeCallback();
                }
            });
            rv = ReturnValue.IN_PROGRESS;
            return rv;
        }
    };

    /**
     * Air link firmware version and serial number are read from airLink, which connectOp fetches
     * only when the flight controller is present.
     */
    boolean airlinkFirmwareVersionValid = false;
    public String airlinkFirmwareVersion = null;
    private Operation getAirlinkFirmwareVersion = new Operation(StaticApp.getStr(R.string.dji_api_wrapper_get_airlink_firmware_version)) {
        @Override
        ReturnValue implementation() {
            ReturnValue rv = ReturnValue.IN_PROGRESS;
            airLink.getFirmwareVersion(new CommonCallbacks.CompletionCallbackWith<String>() {
                @Override
                public void onSuccess(String s) {
                    airlinkFirmwareVersion = s;
                    airlinkFirmwareVersionValid = true;
                    executeCallback();
                }

                @Override
                public void onFailure(DJIError djiError) {
                    setFailureDescription(djiError.getDescription());
                    executeCallback();
                }
            });
            rv = ReturnValue.IN_PROGRESS;
            return rv;
        }
    };

    public String airlinkSerialNumber = null;
    boolean airlinkSerialNumberValid = false;
    private Operation getAirlinkSerialNumber = new Operation(StaticApp.getStr(R.string.dji_api_wrapper_get_airlink_serial_number)) {
        @Override
        ReturnValue implementation() {
            ReturnValue rv = ReturnValue.IN_PROGRESS;
            airLink.getSerialNumber(new CommonCallbacks.CompletionCallbackWith<String>() {
                @Override
                public void onSuccess(String s) {
                    airlinkSerialNumber = s;
                    airlinkSerialNumberValid = true;
                    executeCallback();
                }

                @Override
                public void onFailure(DJIError djiError) {
                    setFailureDescription(djiError.getDescription());
                    executeCallback();
                }
            });
            rv = ReturnValue.IN_PROGRESS;
            return rv;
        }
    };

    /**
     * Starts compass calibration. The operation's result is the SDK's answer to the start request;
     * the calibration's progress is read through getCompassCalibrationState().
     */
    private Operation startCompassCalibration = new Operation(StaticApp.getStr(R.string.dji_api_wrapper_start_compass_calibration)) {
        private DJIError djiErrorArg = null;
        @Override
        ReturnValue implementation() {
            ReturnValue rv = ReturnValue.IN_PROGRESS;
            compass.startCalibration(new CommonCallbacks.CompletionCallback() {
                @Override
                public void onResult(DJIError djiError) {
                    djiErrorArg = djiError;
                    executeCallback();
                }
            });
            rv = ReturnValue.IN_PROGRESS;
            return rv;
        }

        @Override
        ReturnValue callbackImplementation() {
            ReturnValue rv = ReturnValue.IN_PROGRESS;
            if (djiErrorArg == null) {
                rv = ReturnValue.SUCCESS;
            } else {
                setFailureDescription(djiErrorArg.getDescription());
                rv = ReturnValue.FAILURE;
            }
            return rv;
        }
    };

    /**
     * Stops compass calibration; compass must have been set by connectOp.
     */
    private Operation stopCompassCalibration = new Operation(StaticApp.getStr(R.string.dji_api_wrapper_stop_compass_calibration)) {
        private DJIError djiErrorArg = null;
        @Override
        ReturnValue implementation() {
            ReturnValue rv = ReturnValue.IN_PROGRESS;
            compass.stopCalibration(new CommonCallbacks.CompletionCallback() {
                @Override
                public void onResult(DJIError djiError) {
                    djiErrorArg = djiError;
                    executeCallback();
                }
            });
            rv = ReturnValue.IN_PROGRESS;
            return rv;
        }

        @Override
        ReturnValue callbackImplementation() {
            ReturnValue rv = ReturnValue.IN_PROGRESS;
            if (djiErrorArg == null) {
                rv = ReturnValue.SUCCESS;
            } else {
                setFailureDescription(djiErrorArg.getDescription());
                rv = ReturnValue.FAILURE;
            }
            return rv;
        }
    };

    /**
     * Starts IMU calibration on the flight controller. The result reflects the SDK's answer to the
     * request; calibration progress arrives through imuStateCallback.
     */
    private Operation startImuCalibration = new Operation(StaticApp.getStr(R.string.dji_api_wrapper_start_imu_calibration)) {
        private DJIError djiErrorArg = null;
        @Override
        ReturnValue implementation() {
            ReturnValue rv = ReturnValue.IN_PROGRESS;
            flightController.startIMUCalibration(new CommonCallbacks.CompletionCallback() {
                @Override
                public void onResult(DJIError djiError) {
                    djiErrorArg = djiError;
                    executeCallback();
                }
            });
            rv = ReturnValue.IN_PROGRESS;
            return rv;
        }

        @Override
        ReturnValue callbackImplementation() {
            ReturnValue rv = ReturnValue.IN_PROGRESS;
            if (djiErrorArg == null) {
                rv = ReturnValue.SUCCESS;
            } else {
                setFailureDescription(djiErrorArg.getDescription());
                rv = ReturnValue.FAILURE;
            }
            return rv;
        }
    };

}
