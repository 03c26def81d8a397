/*
 * Decodes one binary status message from the Ignis into package-visible fields that other classes
 * read. parsePacket walks a fixed layout starting at byte 5, reading one-byte values, big-endian
 * two-byte counters and timings, and a final signed temperature byte, and advances a running index
 * after each field. The constants name values that the flag, mode, state and stop fields can
 * carry. Before the first parse the fields hold their defaults, such as 255 for the injection
 * amounts and -128 for temperature.
 */
package com.garleno.djisharedlibrary.ignis;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

class StatusPacket {
    static final int PACKET_TYPE = 2;

    /**
     * Single-bit values, so both can be set in one flags byte.
     */
    static final int STATUS_FLAG_LOAD_DISABLED_A = 1;
    static final int STATUS_FLAG_LOAD_DISABLED_B = 2;

    /**
     * Stop codes are grouped by base value: normal 0 to 7, abnormal 96 to 106, hard error 160 to
     * 162, so a code's group can be found by comparing it against the three bases.
     */
    static final int DROPPER_STOP_NORMAL_BASE_ADDRESS = 0;
    static final int DROPPER_STOP_NORMAL_CONSOLE = 1;
    static final int DROPPER_STOP_NORMAL_REACHED_TARGET = 2;
    static final int DROPPER_STOP_NORMAL_DJI_COMMANDED = 3;
    static final int DROPPER_STOP_NORMAL_DRONEVOLT_COMMANDED = 4;
    static final int DROPPER_STOP_NORMAL_APP_DISARMED = 5;
    static final int DROPPER_STOP_NORMAL_CONTROLLER_DISARMED = 6;
    static final int DROPPER_STOP_NORMAL_APP_STOPPED = 7;

    static final int DROPPER_STOP_ABNORMAL_BASE_ADDRESS = 96;
    static final int DROPPER_STOP_ABNORMAL_LOST_DRONE_PWM = 97;
    static final int DROPPER_STOP_ABNORMAL_LOST_DRONE_DATA = 98;
    static final int DROPPER_STOP_ABNORMAL_DRONE_MODE_WRONG = 99;
    static final int DROPPER_STOP_ABNORMAL_DRONEVOLT_EMERG_RELEASE_NOT_HOMED = 100;
    static final int DROPPER_STOP_ABNORMAL_DRONEVOLT_DROP_SWITCH_NOT_HOMED = 101;
    static final int DROPPER_STOP_ABNORMAL_BATTERY_LOW = 102;
    static final int DROPPER_STOP_ABNORMAL_COMMS_TIMEOUT = 103;
    static final int DROPPER_STOP_ABNORMAL_HATCH_TIMEOUT = 104;
    static final int DROPPER_STOP_ABNORMAL_APP_DISARMED_TIMEOUT = 105;
    static final int DROPPER_STOP_ABNORMAL_CONTROLLER_DISARMED_TIMEOUT = 106;

    static final int DROPPER_STOP_HARD_ERROR_BASE_ADDRESS = 160;
    static final int DROPPER_STOP_HARD_ERROR_MOVE_TIMEOUT = 161;
    static final int DROPPER_STOP_HARD_ERROR_EMERGENCY_RELEASE = 162;

    /**
     * Powers of two that combine in one byte, e.g. 6 means over current plus comms timeout.
     */
    static final int ERROR_FLAG_NONE = 0;
    static final int ERROR_FLAG_TIMEOUT = 1;
    static final int ERROR_FLAG_OVER_CURRENT = 2;
    static final int ERROR_FLAG_COMMS_TIMEOUT = 4;
    static final int ERROR_FLAG_HATCH_DROP_TIMEOUT = 8;

    static final int TARGET_MODE_MASTER_STOP_SAFE = 0;
    static final int TARGET_MODE_MASTER_RUN_BOTH_FAST = 4;

    static final int TARGET_MODE_PUNCTURE_STOP_SAFE = 0;
    static final int TARGET_MODE_PUNCTURE_RUN_BOTH_FAST = 4;

    static final int TARGET_MODE_FLUID_IDLE = 80; // 'P'
    static final int TARGET_MODE_FLUID_INJECT = 81; // 'Q'
    static final int TARGET_MODE_FLUID_FILL = 82; // 'R'
    static final int TARGET_MODE_FLUID_EMPTY = 85; // 'U'

    static final int CURRENT_STATE_FLUID_IDLE = 0;
    static final int CURRENT_STATE_FLUID_STANDBY = 1;
    static final int CURRENT_STATE_FLUID_INJECTING = 3;
    static final int CURRENT_STATE_FLUID_INJECTING_REVERSING = 4;
    static final int CURRENT_STATE_FLUID_FILLING = 5;
    static final int CURRENT_STATE_FLUID_FILL_NEEDED = 6;
    static final int CURRENT_STATE_FLUID_EMPTYING = 7;

    static final int CURRENT_STATE_PUNCTURE_BOTH_FAST_DELAY_DROP_B_LOAD_A = 64;
    static final int CURRENT_STATE_PUNCTURE_BOTH_FAST_INJECT_B_DROP_B_LOAD_A = 65;
    static final int CURRENT_STATE_PUNCTURE_BOTH_FAST_INJECT_B_PAUSE = 66;
    static final int CURRENT_STATE_PUNCTURE_BOTH_FAST_MOVE_PUNCTURE_A_DROP_B = 67;
    static final int CURRENT_STATE_PUNCTURE_BOTH_FAST_DELAY_DROP_A_LOAD_B = 68;
    static final int CURRENT_STATE_PUNCTURE_BOTH_FAST_INJECT_A_DROP_A_LOAD_B = 69;
    static final int CURRENT_STATE_PUNCTURE_BOTH_FAST_INJECT_A_PAUSE = 70;
    static final int CURRENT_STATE_PUNCTURE_BOTH_FAST_MOVE_PUNCTURE_B_DROP_A = 71;

    /**
     * 255 is the largest value a uint8 read can return, and it is the injection amounts' default
     * before the first parse.
     */
    static final int INJECTION_AMOUNT_NOT_YET_READ = 255;

    boolean droneConnected = false;
    /**
     * The two armed flags start true while droneConnected starts false; the first parse overwrites
     * all three.
     */
    boolean appArmed = true;
    boolean controlBarArmed = true;
    int stopAbnormal = 0;

    int dropCountA = 0;
    int dropCountB = 0;
    int injectedCountA = 0;
    int injectedCountB = 0;
    int batteryVoltage = 0;
    int injectionAmountA = INJECTION_AMOUNT_NOT_YET_READ;
    int injectionAmountB = INJECTION_AMOUNT_NOT_YET_READ;
    int buttonsPunctureMotor = 0;
    int buttonsFluidMotorA = 0;
    int buttonsFluidMotorB = 0;
    int heartbeatHzPunctureMotor = 0;
    int heartbeatHzFluidMotorA = 0;
    int heartbeatHzFluidMotorB = 0;
    int errorFlagsPunctureMotor = 0;
    int errorFlagsFluidMotorA = 0;
    int errorFlagsFluidMotorB = 0;
    int statusFlagsPunctureMotor = 0;
    int statusFlagsFluidMotorA = 0;
    int statusFlagsFluidMotorB = 0;
    int targetModeMaster = 0;
    int targetModePunctureMotor = 0;
    int targetModeFluidMotorA = 0;
    int targetModeFluidMotorB = 0;
    int currentStatePunctureMotor = 0;
    int currentStateFluidA = 0;
    int currentStateFluidB = 0;
    int numMoveTimeoutsPuncture = 0;
    int numMoveTimeoutsFluidA = 0;
    int numMoveTimeoutsFluidB = 0;
    int timeToPunctureA = 0;
    int timeToPunctureB = 0;
    int timeToWaitForInjectA;
    int timeToWaitForInjectB;
    int timeToInjectA = 0;
    int timeToInjectB = 0;
    /**
     * Starts at -128, the lowest value the signed byte read in parsePacket can give.
     */
    int temperature = Byte.MIN_VALUE;
    String humanReadablePacket = "";
    StringBuilder humanReadablePacketBuilder = new StringBuilder();

    /**
     * Indexed by a 4-bit value from 0 to 15 to give its uppercase hex digit.
     */
    private char[] hexToAscii = new char[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

    private int readUint8(byte[] data, int index) {
        // Masking with 0xff stops sign extension, e.g. byte 0xF0 reads as 240, not -16.
        return data[index] & 0xff; // uint8
    }

    /**
     * Reads the high byte first (big-endian), e.g. 0x01 then 0x2C gives 256 + 44 = 300.
     */
    private int readUint16(byte[] data, int index) {
        int ret = data[index] & 0xff; // uint8
        ret = (ret << 8) + (data[index+1] & 0xff); // uint8
        return ret;
    }

    boolean parsePacket(byte[] data) {
        // getShort(index) is an absolute read that leaves the buffer position untouched, which is
        // why index is advanced by hand after each field.
        ByteBuffer byteBuffer = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN);
        // Bytes 0 to 4 are skipped; the fields begin at offset 5.
        int index = 5;
        int armingState = readUint8(data, index);
        ++index;
        // Bit 0 is drone connected, bit 1 app armed, bit 2 control bar armed; e.g. 5 (binary 101)
        // means connected, app not armed, control bar armed.
        droneConnected = ((armingState & 1) != 0);
        appArmed = ((armingState & 2) != 0);
        controlBarArmed = ((armingState & 4) != 0);
        stopAbnormal = readUint8(data, index);
        ++index;
        // getShort returns a signed value, and & 0xffff brings it back to 0 to 65535, e.g. bytes
        // 0xFF 0xFE give -2, then 65534.
        dropCountA = byteBuffer.getShort(index) & 0xffff; // uint16
        index += 2; // uint16
        dropCountB = byteBuffer.getShort(index) & 0xffff; // uint16
        index += 2; // uint16
        injectedCountA = byteBuffer.getShort(index) & 0xffff; // uint16
        index += 2; // uint16
        injectedCountB = byteBuffer.getShort(index) & 0xffff; // uint16
        index += 2; // uint16

        batteryVoltage = readUint8(data, index); // uint8
        ++index; // uint8

        injectionAmountA = readUint8(data, index); // uint8
        ++index; // uint8
        injectionAmountB = readUint8(data, index); // uint8
        ++index; // uint8

        buttonsPunctureMotor = readUint8(data, index);
        ++index;
        buttonsFluidMotorA = readUint8(data, index);
        ++index;
        buttonsFluidMotorB = readUint8(data, index);
        ++index;

        heartbeatHzPunctureMotor = readUint8(data, index);
        ++index;
        heartbeatHzFluidMotorA = readUint8(data, index);
        ++index;
        heartbeatHzFluidMotorB = readUint8(data, index);
        ++index;

        errorFlagsPunctureMotor = readUint8(data, index);
        ++index;
        errorFlagsFluidMotorA = readUint8(data, index);
        ++index;
        errorFlagsFluidMotorB = readUint8(data, index);
        ++index;

        statusFlagsPunctureMotor = readUint8(data, index);
        ++index;
        statusFlagsFluidMotorA = readUint8(data, index);
        ++index;
        statusFlagsFluidMotorB = readUint8(data, index);
        ++index;

        targetModeMaster = readUint8(data, index);
        ++index;
        targetModePunctureMotor = readUint8(data, index);
        ++index;
        targetModeFluidMotorA = readUint8(data, index);
        ++index;
        targetModeFluidMotorB = readUint8(data, index);
        ++index;

        currentStatePunctureMotor = readUint8(data, index);
        ++index;
        currentStateFluidA = readUint8(data, index);
        ++index;
        currentStateFluidB = readUint8(data, index);
        ++index;

        numMoveTimeoutsPuncture = readUint8(data, index);
        ++index;
        numMoveTimeoutsFluidA = readUint8(data, index);
        ++index;
        numMoveTimeoutsFluidB = readUint8(data, index);
        ++index;

        // These six uint16 values start at offset 40 and end at offset 51.
        timeToPunctureA = byteBuffer.getShort(index) & 0xffff; // uint16
        index += 2; // uint16
        timeToPunctureB = byteBuffer.getShort(index) & 0xffff; // uint16
        index += 2; // uint16
        timeToWaitForInjectA = byteBuffer.getShort(index) & 0xffff; // uint16
        index += 2; // uint16
        timeToWaitForInjectB = byteBuffer.getShort(index) & 0xffff; // uint16
        index += 2; // uint16
        timeToInjectA = byteBuffer.getShort(index) & 0xffff; // uint16
        index += 2; // uint16
        timeToInjectB = byteBuffer.getShort(index) & 0xffff; // uint16
        index += 2; // uint16

        // Read without a mask, so the byte stays signed, e.g. 0xF6 gives -10.
        temperature = data[index];
        ++index;

        // Always returns true. The layout ends at offset 52, so data must hold at least 53 bytes;
        // a shorter array throws partway through, and the fields read before that point are
        // already overwritten.
        return true;
    }
}
