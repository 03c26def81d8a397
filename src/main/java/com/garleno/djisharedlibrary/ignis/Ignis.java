/*
 * Keeps the app's view of the dropper on the aircraft. Status packets are pulled from the DJI
 * wrapper's message queue into one parsed status, and the connection, dropping, temperature,
 * stop-reason and notification queries all read from it. Each checkForPackets call chooses arm or
 * disarm from the user's choice and the geofence, then sends the current command packet at most
 * once every 200 ms. Drops detected from the status counters are logged with time, position and
 * injection. Their positions are drawn on a pushed Map as single markers that are later folded
 * into one marker group. A separate path sends text commands over Bluetooth and splits the
 * incoming byte stream into status messages.
 */
package com.garleno.djisharedlibrary.ignis;

import android.graphics.Bitmap;
import android.util.Log;

import com.garleno.djisharedlibrary.DjiStaticApp;
import com.garleno.djisharedlibrary.R;
import com.garleno.djisharedlibrary.bluetooth.BluetoothConnectionManager;
import com.garleno.djisharedlibrary.dji.DjiApiWrapper;
import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.maps.LatLng;
import com.garleno.sharedlibrary.maps.Map;
import com.garleno.sharedlibrary.maps.PersistentMarker;
import com.garleno.sharedlibrary.maps.PersistentMarkerGroup;

import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.ListIterator;

public class Ignis {
    /**
     * Used here only to read the packet type of incoming packets before StatusPacket parses them.
     */
    private GarleNoProtocol dap = new GarleNoProtocol();
    /**
     * Time of the last status packet that parsed successfully; the initial 0 keeps isConnected
     * false until the first one arrives.
     */
    public long lastTimeReceivedStatus = 0;
    /**
     * Latest parsed status; every status getter below reads from it.
     */
    private StatusPacket receivedStatus = new StatusPacket();
    /**
     * Outgoing command state; user actions change it and checkForPackets periodically serializes
     * and sends it.
     */
    private CommandPacket commandPacket = new CommandPacket();
    /**
     * Counter the GUI can poll to detect new alerts: a lost connection, a stop while dropping with
     * a cause, and entering yellow temperature each add one.
     */
    private int numNotifications = 0;

    // Tracks drops and injections
    public long timeDroppingStarted = System.currentTimeMillis();
    /**
     * Starts far above any real count, so the first status packet takes the lower-total branch and
     * syncs both counters without logging any drops.
     */
    private int numRecordedDrops = 100000000;
    private int numRecordedInjections = 100000000;

    private Bitmap ignitionSphereImage;
    /**
     * Shared list of every located drop; the marker group is built over it and refreshed from it
     * when single markers are folded in.
     */
    private LinkedList<LatLng> dropLocations;
    private PersistentMarkerGroup dropLocationMarkers;
    /**
     * Markers drawn one per drop since the last grouping, kept so they can be removed once the
     * group covers them.
     */
    private LinkedList<PersistentMarker> ungroupedDropLocations = new LinkedList<PersistentMarker>();

    /**
     * One logged drop; an inner class so setPosition can reach the outer map and marker state.
     */
    class DropInfo {
        long time = 0;
        LatLng position = null;
        boolean injected = true;

        /**
         * Always adds the position to dropLocations, but draws only when a map is pushed. Up to 31
         * single markers are drawn; the next drop regroups instead, so that drop appears only
         * through the group.
         */
        void setPosition(LatLng position) {
            this.position = position;
            dropLocations.add(position);
            if (currentMap != null) {
                if (ungroupedDropLocations.size() > 30) {
                    groupDropLocations();
                } else {
                    PersistentMarker isolatedMarker = new PersistentMarker(position.latitude, position.longitude).icon(ignitionSphereImage).anchorCenter().zIndex(1).notClickable().iconScale(0.5f);
                    currentMap.drawMarker(isolatedMarker);
                    ungroupedDropLocations.add(isolatedMarker);
                }
            }
        }
    }
    /**
     * Every logged drop in order, with or without a position.
     */
    private LinkedList<DropInfo> drops = new LinkedList<DropInfo>();
    /**
     * Drops logged while no aircraft location was available; setPosition was never called for
     * them.
     */
    private LinkedList<DropInfo> dropsWithoutLocations = new LinkedList<DropInfo>();

    // Show the disconnection notification once per disconnection
    private boolean notifiedDisconnection = true;
    private boolean userArmed; // the user's last Arm or Disarm; the constructor arms

    // Timing for sending command packets, etc
    long lastTimeCommandPacketSent = 0;

    // Map rendering (must be pushed by GUI activity)
    private Map currentMap = null;

    /**
     * Connected means a status packet parsed within the last 3000 ms; a packet at t=10000 keeps
     * this true through t=13000.
     */
    public boolean isConnected() {
        return (System.currentTimeMillis() - lastTimeReceivedStatus) <= 3000;
    }

    /**
     * Reads one byte as unsigned 0..255; byte -1 gives 255.
     */
    private int readUint8(byte[] data, int index) {
        return data[index] & 0xFF;
    }

    /**
     * Big-endian unsigned 16-bit read from data[index] and data[index+1]; bytes 0x01, 0x2C give
     * 300. The caller must keep index+1 in range.
     */
    private int readUint16(byte[] data, int index) {
        int ret = data[index] & 0xFF;
        return (ret << 8) + (data[index+1] & 0xFF);
    }

    /**
     * Refreshes the group from all recorded locations, then removes the single markers it now
     * covers so no drop is drawn twice.
     */
    private void groupDropLocations() {
        dropLocationMarkers.updateLocations(dropLocations);
        ListIterator<PersistentMarker> iterator = ungroupedDropLocations.listIterator();
        while (iterator.hasNext()) {
            PersistentMarker m = iterator.next();
            m.remove();
        }
        ungroupedDropLocations.clear();
    }

    /**
     * Only status packets are handled; other types are ignored. Drop logging and alerts come from
     * comparing the state before and after parsing.
     */
    private void parseAndProcessPacket(byte[] packet, DjiApiWrapper djiApiWrapper) {
        // Packet type 2 is the Ignis status packet
        if (dap.getPacketType(packet) == StatusPacket.PACKET_TYPE) {
            // Captured before parsing so a STOP_SAFE to RUN_BOTH_FAST transition can restart the
            // dropping timer.
            int previousMode = receivedStatus.targetModeMaster;

            // Parse the packet
            boolean wasDropping = isDropping();
            // Both flags are taken before parsing so alerts fire only on a change, not on every
            // packet in the same state.
            boolean wasHighTemperature = isYellowTemperature();
            // A failed parse logs nothing and leaves the timestamp alone, but the stop and
            // temperature checks below still run.
            if (receivedStatus.parsePacket(packet)) {
                lastTimeReceivedStatus = System.currentTimeMillis();
                if (previousMode == StatusPacket.TARGET_MODE_MASTER_STOP_SAFE && receivedStatus.targetModeMaster == StatusPacket.TARGET_MODE_MASTER_RUN_BOTH_FAST) {
                    timeDroppingStarted = System.currentTimeMillis();
                }

                // If it is possible that a drop has occurred, log relevant information
                int totalDrops = receivedStatus.dropCountA + receivedStatus.dropCountB;
                int totalInjections = receivedStatus.injectedCountA + receivedStatus.injectedCountB;
                // A lower total means the device counters went back (or this is the first packet);
                // the counters rebase without logging.
                if (totalDrops < numRecordedDrops) {
                    numRecordedDrops = totalDrops;
                    numRecordedInjections = totalInjections;
                } else if (totalDrops != numRecordedDrops) {
                    // A jump of more than 3 is not logged drop by drop: recorded 10 and reported
                    // 14 only rebases, while 11 to 13 logs one to three drops.
                    if (totalDrops > numRecordedDrops + 3) {
                        // Too many drops at once to log individually; just resynchronize the counts
                        numRecordedDrops = totalDrops;
                        numRecordedInjections = totalInjections;
                    } else {
                        // Log each specific drop that occurred
                        while (numRecordedDrops < totalDrops) {
                            DjiStaticApp.getInstance().flightLog.noteState(true);

                            DropInfo dropInfo = new DropInfo();

                            // Log time
                            dropInfo.time = lastTimeReceivedStatus;

                            // Log position if possible
                            if (djiApiWrapper != null && djiApiWrapper.hasRelevantUasLocation()) {
                                // The position is the aircraft location when the packet is
                                // processed, not when the drop happened.
                                dropInfo.setPosition(new LatLng(djiApiWrapper.latitude, djiApiWrapper.longitude));
                            } else {
                                dropsWithoutLocations.add(dropInfo);
                            }

                            // Log whether material was injected
                            if (numRecordedInjections < totalInjections) {
                                dropInfo.injected = true;
                                numRecordedInjections++;
                            } else {
                                dropInfo.injected = false;
                            }

                            // Record this drop
                            numRecordedDrops++;
                            drops.add(dropInfo);
                        }
                    }
                }
            }

            // Check for stop with message
            if (!isDropping()) {
                // Alerts only when dropping ends with a cause to show; a normal stop with the
                // control bar still armed adds nothing.
                if (wasDropping && (isAbnormalStop() || isHardErrorStop() || !receivedStatus.controlBarArmed)) {
                    numNotifications++;
                }
            }

            // Check for yellow high temperature
            if (isYellowTemperature() && !wasHighTemperature) {
                numNotifications++;
            }
        }
    }

    /**
     * Main periodic tick: drains every queued packet, tracks disconnection, folds markers once
     * dropping stops, picks arm or disarm and sends the command packet. The disconnection alert
     * and command sends happen only here, so it must be called regularly with a non-null wrapper.
     */
    public void checkForPackets(DjiApiWrapper djiApiWrapper) {
        // Parse packets
        while (!djiApiWrapper.messageQueue.isEmpty()) {
            byte[] packet = djiApiWrapper.messageQueue.remove();
            parseAndProcessPacket(packet, djiApiWrapper);
        }
        // Check for disconnection from Ignis on every call, so it is noticed when packets stop
        if (!isConnected()) {
            // notifiedDisconnection starts true and is cleared only while connected, so one alert
            // fires per lost connection and none before the first connection.
            if (!notifiedDisconnection) {
                numNotifications++;
                notifiedDisconnection = true;
            }
        } else {
            notifiedDisconnection = false;
        }

        // Single markers are merged into the group once the status reports STOP_SAFE, that is,
        // after a dropping run ends.
        if (!ungroupedDropLocations.isEmpty() && receivedStatus.targetModeMaster == StatusPacket.TARGET_MODE_MASTER_STOP_SAFE) {
            groupDropLocations();
        }

        // Generate and maybe send command packet
        if (djiApiWrapper.hasRelevantUasLocation() && djiApiWrapper.flying) {
            // Flying with a known location outside the geofence disarms whatever the user chose;
            // every other case follows the user's last Arm or Disarm.
            if (userArmed && DjiStaticApp.getInstance().geofence.encloses(new LatLng(djiApiWrapper.latitude, djiApiWrapper.longitude))) {
                commandPacket.arm();
            } else {
                commandPacket.disarm();
            }
        } else if (userArmed) {
            commandPacket.arm();
        } else {
            commandPacket.disarm();
        }
        long currentTime = System.currentTimeMillis();
        // Limits sends to one per 200 ms; the arm state above is still recomputed on every call.
        if (currentTime - lastTimeCommandPacketSent > 200) {
            byte[] transmission = commandPacket.createTransmission();
            djiApiWrapper.sendDataToOES(transmission);
            lastTimeCommandPacketSent = currentTime;
        }
    }

    /**
     * Bluetooth counterpart of checkForPackets; it only splits received bytes into status messages
     * and sends nothing.
     */
    public void checkForBluetoothPackets() {
        separateBluetoothMessage();
    }

    /**
     * Any target mode other than STOP_SAFE counts as dropping.
     */
    public boolean isDropping() {
        return receivedStatus.targetModeMaster != StatusPacket.TARGET_MODE_MASTER_STOP_SAFE;
    }

    public int getDropCount() {
        return receivedStatus.dropCountA + receivedStatus.dropCountB;
    }

    /**
     * Voltage arrives in tenths of a volt; 124 gives 12.4.
     */
    public double getBatteryVoltage() {
        return ((double) receivedStatus.batteryVoltage)/10;
    }

    /**
     * Draws the group only when a different map is pushed, so repeated calls with the same map do
     * not draw it again.
     */
    public void drawDropsOnMap(Map map) {
        if (map != currentMap) {
            currentMap = map;
            currentMap.drawMarkerGroup(dropLocationMarkers);
        }
    }

    /**
     * After this, new drops skip drawing until a map is pushed again.
     */
    public void removeDrawing() {
        currentMap = null;
        dropLocationMarkers.remove();
    }

    public String getStatusPacketAsString() {
        return receivedStatus.humanReadablePacket;
    }

    /**
     * Logs the current command transmission as space-separated hex without sending it.
     */
    public void testCommandPacket() {
        byte[] transmission = commandPacket.createTransmission();
        StringBuilder printer = new StringBuilder();
        for (int i = 0; i < transmission.length; ++i) {
            printer.append(String.format("%02X ", transmission[i]));
        }
        Log.d("Transmission", printer.toString());
    }

    /**
     * Reports the command packet's state, which checkForPackets forces to disarmed outside the
     * geofence, so it can differ from the user's last Arm or Disarm.
     */
    public boolean isArmed() {
        return commandPacket.isArmed();
    }

    public void arm() {
        userArmed = true;
        commandPacket.arm();
    }

    public void disarm() {
        userArmed = false;
        commandPacket.disarm();

        // Stop bluetooth things
        stopDropping_bt();
    }

    public void dropGroup() {
        commandPacket.dropGroup();
    }

    public void stopDropping() {
        commandPacket.stopDroppingGroup();
    }

    public void emergencyRelease() {
        commandPacket.emergencyRelease();
    }

    public void fillA() {
        commandPacket.fillA();
    }

    public void purgeA() {
        commandPacket.purgeA();
    }

    public void emptyA() {
        commandPacket.emptyA();
    }

    public void fillB() {
        commandPacket.fillB();
    }

    public void purgeB() {
        commandPacket.purgeB();
    }

    public void emptyB() {
        commandPacket.emptyB();
    }

    public void agitate() {
        commandPacket.agitate();
    }

    public int getInjectionAmountA() {
        return receivedStatus.injectionAmountA;
    }

    public int getInjectionAmountB() {
        return receivedStatus.injectionAmountB;
    }

    public int getPunctureHz() {
        return receivedStatus.heartbeatHzPunctureMotor;
    }

    public int getFluidAHz() {
        return receivedStatus.heartbeatHzFluidMotorA;
    }

    public int getFluidBHz() {
        return receivedStatus.heartbeatHzFluidMotorB;
    }

    /**
     * Adds the step to the larger of the two amounts and commands both to that value, clamped to
     * 0..250. When both commanded amounts are negative, the start is the larger reported amount
     * instead, and nothing changes while either reported amount is 254 or more. Reported A=100,
     * B=120 with step 10 gives A=B=130; a step of -200 gives 0.
     */
    public void increaseInjectionAmount(int hundredthsOfMilliliters) {
        int commandedInjectionAmountA = commandPacket.getCommandedInjectionAmountA();
        int commandedInjectionAmountB = commandPacket.getCommandedInjectionAmountB();
        if (commandedInjectionAmountA < 0 && commandedInjectionAmountB < 0) {
            if (receivedStatus.injectionAmountA < 254 && receivedStatus.injectionAmountB < 254) {
                int max = receivedStatus.injectionAmountA;
                if (receivedStatus.injectionAmountB > receivedStatus.injectionAmountA) {
                    max = receivedStatus.injectionAmountB;
                }
                max += hundredthsOfMilliliters;
                if (max < 0) {
                    max = 0;
                } else if (max > 250) {
                    max = 250;
                }
                commandPacket.setInjectionAmountA(max);
                commandPacket.setInjectionAmountB(max);
            }
        } else {
            int max = commandedInjectionAmountA;
            if (commandedInjectionAmountB > commandedInjectionAmountA) {
                max = commandedInjectionAmountB;
            }
            max += hundredthsOfMilliliters;
            if (max < 0) {
                max = 0;
            } else if (max > 250) {
                max = 250;
            }
            commandPacket.setInjectionAmountA(max);
            commandPacket.setInjectionAmountB(max);
        }
    }

    /**
     * Above 65 is red and above 55 is yellow, so red always also counts as yellow.
     */
    public boolean isRedTemperature() {
        return receivedStatus.temperature > 65;
    }

    public boolean isYellowTemperature() {
        return receivedStatus.temperature > 55;
    }

    /**
     * Two base codes split stopAbnormal into three ranges: below the abnormal base is normal, from
     * it up to the hard-error base is abnormal, and from there up is a hard error. Exactly one of
     * the three holds.
     */
    public boolean isNormalStop() {
        return receivedStatus.stopAbnormal < StatusPacket.DROPPER_STOP_ABNORMAL_BASE_ADDRESS;
    }

    public boolean isAbnormalStop() {
        return (receivedStatus.stopAbnormal >= StatusPacket.DROPPER_STOP_ABNORMAL_BASE_ADDRESS) && (receivedStatus.stopAbnormal < StatusPacket.DROPPER_STOP_HARD_ERROR_BASE_ADDRESS);
    }

    public boolean isHardErrorStop() {
        return receivedStatus.stopAbnormal >= StatusPacket.DROPPER_STOP_HARD_ERROR_BASE_ADDRESS;
    }

    public boolean isConditionYellow() {
        return isAbnormalStop() || isYellowTemperature();
    }

    public boolean isConditionRed() {
        return isHardErrorStop() || isRedTemperature();
    }

    /**
     * Byte.MIN_VALUE marks an unknown temperature; it sits below both thresholds, so no color
     * alert fires while it holds.
     */
    public boolean knowsTemperature() {
        return receivedStatus.temperature != Byte.MIN_VALUE;
    }

    public int getTemperatureCelsius() {
        return receivedStatus.temperature;
    }

    /**
     * Picks a localized message in priority order: disconnected, dropping, then the stop reason.
     * For abnormal stops, a disarmed control bar or app arm flag is reported before the specific
     * code.
     */
    private String getStatusTempIndependent() {
        if (isConnected()) {
            if (isDropping()) {
                return StaticApp.getStr(R.string.ignis_dropping);
            } else if (isAbnormalStop()) {
                if (!receivedStatus.controlBarArmed) {
                    return StaticApp.getStr(R.string.ignis_control_bar_disarmed);
                } else if (!receivedStatus.appArmed) {
                    return StaticApp.getStr(R.string.ignis_flying_outside_geofence);
                } else if (receivedStatus.stopAbnormal == StatusPacket.DROPPER_STOP_ABNORMAL_LOST_DRONE_PWM) {
                    return StaticApp.getStr(R.string.ignis_lost_drone_pwm);
                } else if (receivedStatus.stopAbnormal == StatusPacket.DROPPER_STOP_ABNORMAL_LOST_DRONE_DATA) {
                    return StaticApp.getStr(R.string.ignis_lost_drone_data);
                } else if (receivedStatus.stopAbnormal == StatusPacket.DROPPER_STOP_ABNORMAL_DRONE_MODE_WRONG) {
                    return StaticApp.getStr(R.string.ignis_wrong_drone_mode);
                } else if (receivedStatus.stopAbnormal == StatusPacket.DROPPER_STOP_ABNORMAL_DRONEVOLT_EMERG_RELEASE_NOT_HOMED) {
                    return StaticApp.getStr(R.string.ignis_emergency_release_not_homed);
                } else if (receivedStatus.stopAbnormal == StatusPacket.DROPPER_STOP_ABNORMAL_DRONEVOLT_DROP_SWITCH_NOT_HOMED) {
                    return StaticApp.getStr(R.string.ignis_drop_switch_not_homed);
                } else if (receivedStatus.stopAbnormal == StatusPacket.DROPPER_STOP_ABNORMAL_BATTERY_LOW) {
                    return StaticApp.getStr(R.string.ignis_battery_low);
                } else if (receivedStatus.stopAbnormal == StatusPacket.DROPPER_STOP_ABNORMAL_COMMS_TIMEOUT) {
                    return StaticApp.getStr(R.string.ignis_comms_timeout);
                } else if (receivedStatus.stopAbnormal == StatusPacket.DROPPER_STOP_ABNORMAL_HATCH_TIMEOUT) {
                    return StaticApp.getStr(R.string.ignis_hatch_timeout);
                } else if (receivedStatus.stopAbnormal == StatusPacket.DROPPER_STOP_ABNORMAL_APP_DISARMED_TIMEOUT) {
                    return StaticApp.getStr(R.string.ignis_app_disarmed_timeout);
                } else if (receivedStatus.stopAbnormal == StatusPacket.DROPPER_STOP_ABNORMAL_CONTROLLER_DISARMED_TIMEOUT) {
                    return StaticApp.getStr(R.string.ignis_control_bar_disarmed_timeout);
                } else {
                    return StaticApp.getStr(R.string.ignis_unknown_abnormal_stop);
                }
            } else if (isHardErrorStop()) {
                // On a move timeout, bit 0 of each motor's error flags names the failing motor,
                // checked in the order puncture, A, B.
                if (receivedStatus.stopAbnormal == StatusPacket.DROPPER_STOP_HARD_ERROR_MOVE_TIMEOUT) {
                    if ((receivedStatus.errorFlagsPunctureMotor&1) != 0) {
                        return StaticApp.getStr(R.string.ignis_puncture_motor_motion_error);
                    }
                    if ((receivedStatus.errorFlagsFluidMotorA&1) != 0) {
                        return StaticApp.getStr(R.string.ignis_injection_a_motion_error);
                    }
                    if ((receivedStatus.errorFlagsFluidMotorB&1) != 0) {
                        return StaticApp.getStr(R.string.ignis_injection_b_motion_error);
                    }
                    return StaticApp.getStr(R.string.ignis_move_timeout);
                } else if (receivedStatus.stopAbnormal == StatusPacket.DROPPER_STOP_HARD_ERROR_EMERGENCY_RELEASE) {
                    return StaticApp.getStr(R.string.ignis_emergency_release_triggered);
                } else {
                    return StaticApp.getStr(R.string.ignis_unknown_hard_stop);
                }
            } else {
                // On a normal stop, the disarm reasons are still shown so the user sees why
                // dropping can't start.
                if (!receivedStatus.controlBarArmed) {
                    return StaticApp.getStr(R.string.ignis_control_bar_disarmed);
                } else if (!receivedStatus.appArmed) {
                    return StaticApp.getStr(R.string.ignis_flying_outside_geofence);
                } else {
                    return StaticApp.getStr(R.string.ignis_idle);
                }
            }
        } else {
            return StaticApp.getStr(R.string.ignis_disconnected);
        }
    }

    /**
     * Adds the high-temperature wrapper at yellow or above, which includes red.
     */
    public String getStatus() {
        if (isYellowTemperature()) {
            return StaticApp.getStr(R.string.ignis_format_status_high_temperature, getStatusTempIndependent());
        } else {
            return getStatusTempIndependent();
        }
    }

    /**
     * No hard error, and both the control bar and the app are armed; the same flags getStatus
     * checks.
     */
    public boolean canStartDropping() {
        return !isHardErrorStop() && receivedStatus.controlBarArmed && receivedStatus.appArmed;
    }

    public int getNumNotifications() {
        return numNotifications;
    }

    /**
     * Fixed 2.4 plus the commanded dropping period when it is positive: a period of 1.6 gives 4.0,
     * and zero or less gives 2.4.
     */
    public double getTimeBetweenDrops() {
        if (commandPacket.getDroppingPeriod() > 0) {
            return 2.4 + commandPacket.getDroppingPeriod();
        }
        return 2.4;
    }

    /**
     * The marker group is built over the shared dropLocations list, so later regroups refresh it
     * from that list.
     */
    public Ignis(Bitmap ignitionSphereImage) {
        // Load the ignition sphere image
        this.ignitionSphereImage = ignitionSphereImage;

        // Set up markers for drops
        dropLocations = new LinkedList<LatLng>();
        dropLocationMarkers = new PersistentMarkerGroup(dropLocations).icon(ignitionSphereImage).anchorCenter().zIndex(1).notClickable().iconScale(0.5f);

        // Set up bluetooth
        try {
            // These start sequences mark the beginning of each Bluetooth status message.
            startBytesA = "Uptime".getBytes("UTF-8");
            startBytesB = "Drone Amplified Ignis".getBytes("UTF-8");
        } catch (UnsupportedEncodingException uee) {
            Log.e("Ignis", "Error instantiating bluetooth protocol: " + uee.getLocalizedMessage());
        }

        // Arm by default
        arm();
    }

    // Bluetooth things
    void purgeA_bt() {
        // Each Bluetooth command is a newline-terminated text line sent through the app's shared
        // connection manager.
        try {
            DjiStaticApp.getInstance().bluetoothConnectionManager.sendBytes("purgeA\n".getBytes("UTF-8"));
        } catch (java.io.UnsupportedEncodingException e) {
            Log.e("Ignis", e.getLocalizedMessage());
        }
    }

    void purgeB_bt() {
        try {
            DjiStaticApp.getInstance().bluetoothConnectionManager.sendBytes("purgeB\n".getBytes("UTF-8"));
        } catch (java.io.UnsupportedEncodingException e) {
            Log.e("Ignis", e.getLocalizedMessage());
        }
    }

    void emptyA_bt() {
        try {
            DjiStaticApp.getInstance().bluetoothConnectionManager.sendBytes("emptyA\n".getBytes("UTF-8"));
        } catch (java.io.UnsupportedEncodingException e) {
            Log.e("Ignis", e.getLocalizedMessage());
        }
    }

    void emptyB_bt() {
        try {
            DjiStaticApp.getInstance().bluetoothConnectionManager.sendBytes("emptyB\n".getBytes("UTF-8"));
        } catch (java.io.UnsupportedEncodingException e) {
            Log.e("Ignis", e.getLocalizedMessage());
        }
    }

    void fillA_bt() {
        try {
            DjiStaticApp.getInstance().bluetoothConnectionManager.sendBytes("fillA\n".getBytes("UTF-8"));
        } catch (java.io.UnsupportedEncodingException e) {
            Log.e("Ignis", e.getLocalizedMessage());
        }
    }

    void fillB_bt() {
        try {
            DjiStaticApp.getInstance().bluetoothConnectionManager.sendBytes("fillB\n".getBytes("UTF-8"));
        } catch (java.io.UnsupportedEncodingException e) {
            Log.e("Ignis", e.getLocalizedMessage());
        }
    }

    void dropGroup_bt() {
        try {
            DjiStaticApp.getInstance().bluetoothConnectionManager.sendBytes("drop 200\n".getBytes("UTF-8"));
        } catch (java.io.UnsupportedEncodingException e) {
            Log.e("Ignis", e.getLocalizedMessage());
        }
    }
    /**
     * Also called by disarm, so disarming sends this stop over Bluetooth too.
     */
    void stopDropping_bt() {
        try {
            DjiStaticApp.getInstance().bluetoothConnectionManager.sendBytes("stop\n".getBytes("UTF-8"));
        } catch (java.io.UnsupportedEncodingException e) {
            Log.e("Ignis", e.getLocalizedMessage());
        }
    }

    void agitate_bt() {
        try {
            DjiStaticApp.getInstance().bluetoothConnectionManager.sendBytes("servo 2 100\n".getBytes("UTF-8"));
        } catch (java.io.UnsupportedEncodingException e) {
            Log.e("Ignis", e.getLocalizedMessage());
        }
    }

    void increaseInjection_bt() {
        try {
            DjiStaticApp.getInstance().bluetoothConnectionManager.sendBytes("injectMore\n".getBytes("UTF-8"));
        } catch (java.io.UnsupportedEncodingException e) {
            Log.e("Ignis", e.getLocalizedMessage());
        }
    }

    void decreaseInjection_bt() {
        try {
            DjiStaticApp.getInstance().bluetoothConnectionManager.sendBytes("injectLess\n".getBytes("UTF-8"));
        } catch (java.io.UnsupportedEncodingException e) {
            Log.e("Ignis", e.getLocalizedMessage());
        }
    }

    /**
     * Text of the last complete Bluetooth status message, starting with its start sequence; empty
     * until the first message completes.
     */
    private String lastBluetoothStatus = "";

    String getLastBluetoothStatus() {
        return lastBluetoothStatus;
    }

    /**
     * Also resets the splitter, so any partly matched start sequence and the half-built message
     * are discarded.
     */
    void clearLastBluetoothStatus() {
        lastBluetoothStatus = "";
        statusBeingBuilt.setLength(0);
        numStartBytesAFound = 0;
        numStartBytesBFound = 0;
    }

    private byte[] startBytesA;
    private byte[] startBytesB;
    /**
     * Message in progress; each byte is appended as a char, so only single-byte text reads
     * correctly.
     */
    private final StringBuilder statusBeingBuilt = new StringBuilder();
    /**
     * Leading bytes of each start sequence matched so far; at most one of the two counters is
     * non-zero at a time.
     */
    private int numStartBytesAFound = 0;
    private int numStartBytesBFound = 0;

    private class BluetoothStatus {
        boolean dropperRunning = false;
    }
    private BluetoothStatus bluetoothStatus = new BluetoothStatus();

    boolean isDropping_bt() {
        return bluetoothStatus.dropperRunning;
    }

    private void parseBluetoothMessage() {
        // Only the phrase "Dropper Running" is looked for; its presence anywhere in the message
        // sets the flag.
        bluetoothStatus.dropperRunning = lastBluetoothStatus.contains("Dropper Running");
    }

    // Splits the incoming bluetooth stream into status messages, each starting with one of the start sequences
    private void separateBluetoothMessage() {
        BluetoothConnectionManager bcm = DjiStaticApp.getInstance().bluetoothConnectionManager;
        while (bcm.hasBytes()) {
            byte[] bytes = bcm.getBytes();
            for (int i = 0; i < bytes.length; ++i) {
                // TODO: this should probably be a state machine
                if (numStartBytesBFound == 0 && startBytesA[numStartBytesAFound] == bytes[i]) {
                    numStartBytesAFound++;
                    if (numStartBytesAFound == startBytesA.length) {
                        // A completed start sequence ends the previous message, which is published
                        // and parsed; the new message begins with the sequence itself. A message
                        // is published only when the next start arrives, and the first publish
                        // holds whatever came before it, possibly nothing.
                        lastBluetoothStatus = statusBeingBuilt.toString();

                        parseBluetoothMessage();

                        statusBeingBuilt.setLength(0);
                        for (int j = 0; j < startBytesA.length; ++j) {
                            statusBeingBuilt.append((char) startBytesA[j]);
                        }
                        numStartBytesAFound = 0;
                    }
                } else if (numStartBytesAFound == 0 && startBytesB[numStartBytesBFound] == bytes[i]) {
                    numStartBytesBFound++;
                    if (numStartBytesBFound == startBytesB.length) {
                        lastBluetoothStatus = statusBeingBuilt.toString();

                        parseBluetoothMessage();

                        statusBeingBuilt.setLength(0);
                        for (int j = 0; j < startBytesB.length; ++j) {
                            statusBeingBuilt.append((char) startBytesB[j]);
                        }
                        numStartBytesBFound = 0;
                    }
                } else {
                    for (int j = 0; j < numStartBytesAFound; ++j) {
                        statusBeingBuilt.append((char) startBytesA[j]);
                    }
                    for (int j = 0; j < numStartBytesBFound; ++j) {
                        statusBeingBuilt.append((char) startBytesB[j]);
                    }
                    numStartBytesAFound = 0;
                    numStartBytesBFound = 0;
                    statusBeingBuilt.append((char) bytes[i]);
                }
            }
        }
    }
}
