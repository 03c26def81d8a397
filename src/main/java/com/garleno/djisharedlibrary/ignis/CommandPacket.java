package com.garleno.djisharedlibrary.ignis;

/**
 * Builds the 23-byte command packet sent to Ignis. Setters hold parameters and button methods
 * record each press; createTransmission() encodes the current state each time it is called.
 */
class CommandPacket {
    private int sequenceNumber = 0;
    private int packetType = 1;
    private boolean armIgnis = false;
    private boolean continuousDropping = false;
    private boolean verbose = false;
    private int droppingPeriod = -1;
    private int injectionAmountA = -1, injectionAmountB = -1;
    /**
     * -1 means "not set" and is encoded as 0xff in the packet.
     */
    private int dropGroupSize = -1;

    private long
            lastClearErrorsCommandTime = 0,
            lastEmergencyReleaseCommandTime = 0,
            lastEmptyACommandTime = 0, lastEmptyBCommandTime = 0,
            lastFillACommandTime = 0, lastFillBCommandTime = 0,
            lastPurgeACommandTime = 0, lastPurgeBCommandTime = 0,
            lastAgitateCommandTime = 0, lastDropGroupCommandTime = 0, lastStopDroppingGroupCommandTime = 0;
    /**
     * Press counters are sent as-is. A byte counter goes from 127 to -128 (sent as 0x80) if
     * presses keep coming.
     */
    private byte
            numClearErrorsCommands = 0,
            numEmergencyReleaseCommands = 0,
            numEmptyACommands = 0, numEmptyBCommands = 0,
            numFillACommands = 0, numFillBCommands = 0,
            numPurgeACommands = 0, numPurgeBCommands = 0,
            numAgitateHopperCommands = 0, numDropGroupCommands = 0, numStopDroppingGroupCommands = 0;

    /**
     * A counter goes back to 0 once more than this many ms have passed since its last press.
     */
    private long commandResetTime = 5000; //ms

    /** Return `true` if Ignis is flagged to arm. */
    public boolean isArmed() { return armIgnis; }
    /** Flag Ignis to arm. */
    public void arm() { this.armIgnis = true; }
    /** Flag Ignis to disarm. */
    public void disarm() { this.armIgnis = false; }
    /** Set the number of tenths of seconds that Ignis should wait between
     * dropping agent. */
    public void setDroppingPeriod(int tenthsOfSeconds) { this.droppingPeriod = tenthsOfSeconds; }
    /** Return the last number passed to `setDroppingPeriod()`. */
    public int getDroppingPeriod() { return droppingPeriod; }
    /** Set the number of hundredths of milliliters of refill A that should be
     * injected. */
    public void setInjectionAmountA(int hundredthsOfMilliliters) { this.injectionAmountA = hundredthsOfMilliliters; }
    /** Set the number of hundredths of milliliters of refill B that should be
     * injected. */
    public void setInjectionAmountB(int hundredthsOfMilliliters) { this.injectionAmountB = hundredthsOfMilliliters; }
    /** Return the last number passed to `setInjectionAmountA()`. */
    public int getCommandedInjectionAmountA() { return injectionAmountA; }
    /** Return the last number passed to `setInjectionAmountB()`. */
    public int getCommandedInjectionAmountB() { return injectionAmountB; }
    /** Set the number of spheres of agent that should be dropped in a group when
     * `dropGroup()` is called. */
    public void setDropGroupSize(int numSpheres) { this.dropGroupSize = numSpheres; }

    /** Call to send the "clear errors command." Call once per button press. */
    public void clearErrors() { lastClearErrorsCommandTime = System.currentTimeMillis(); numClearErrorsCommands++; }
    /** Call to send the "emergency release command." Call once per button
     * press. */
    public void emergencyRelease() { lastEmergencyReleaseCommandTime = System.currentTimeMillis(); numEmergencyReleaseCommands++; }
    /** Call to send the "empty A command." Call once per button press. */
    public void emptyA() { lastEmptyACommandTime = System.currentTimeMillis(); numEmptyACommands++; }
    /** Call to send the "empty B command." Call once per button press. */
    public void emptyB() { lastEmptyBCommandTime = System.currentTimeMillis(); numEmptyBCommands++; }
    /** Call to send the "fill A command." Call once per button press. */
    public void fillA() { lastFillACommandTime = System.currentTimeMillis(); numFillACommands++; }
    /** Call to send the "fill B command." Call once per button press. */
    public void fillB() { lastFillBCommandTime = System.currentTimeMillis(); numFillBCommands++; }
    /** Call to send the "purge A command." Call once per button press. */
    public void purgeA() { lastPurgeACommandTime = System.currentTimeMillis(); numPurgeACommands++; }
    /** Call to send the "purge B command." Call once per button press. */
    public void purgeB() { lastPurgeBCommandTime = System.currentTimeMillis(); numPurgeBCommands++; }
    /** Call to send the "agitate hopper command." Call once per button
     * press. */
    public void agitate() { lastAgitateCommandTime = System.currentTimeMillis(); numAgitateHopperCommands++; }
    /** Call to send the "drop group command." Only takes effect while armed.
     * Call once per button press. */
    public void dropGroup() {
        // Presses while disarmed are discarded, not held until arming.
        if (armIgnis) {
            lastDropGroupCommandTime = System.currentTimeMillis();
            numDropGroupCommands++;
        }
    }
    /** Call to send the "stop dropping command." Call once per button
     * press. */
    public void stopDroppingGroup() {
        lastStopDroppingGroupCommandTime = System.currentTimeMillis();
        numStopDroppingGroupCommands++;
    }

    byte[] createTransmission() {
        // Each counter keeps its value across packets while presses come within 5000 ms of each
        // other, then drops to 0. Example: 3 presses, then 6 s of quiet, gives 3 in every packet
        // until the reset, then 0.
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastClearErrorsCommandTime > commandResetTime) {
            numClearErrorsCommands = 0;
        }
        if (currentTime - lastEmergencyReleaseCommandTime > commandResetTime) {
            numEmergencyReleaseCommands = 0;
        }
        if (currentTime - lastEmptyACommandTime > commandResetTime) {
            numEmptyACommands = 0;
        }
        if (currentTime - lastEmptyBCommandTime > commandResetTime) {
            numEmptyBCommands = 0;
        }
        if (currentTime - lastFillACommandTime > commandResetTime) {
            numFillACommands = 0;
        }
        if (currentTime - lastFillBCommandTime > commandResetTime) {
            numFillBCommands = 0;
        }
        if (currentTime - lastPurgeACommandTime > commandResetTime) {
            numPurgeACommands = 0;
        }
        if (currentTime - lastPurgeBCommandTime > commandResetTime) {
            numPurgeBCommands = 0;
        }
        if (currentTime - lastAgitateCommandTime > commandResetTime) {
            numAgitateHopperCommands = 0;
        }
        if (currentTime - lastDropGroupCommandTime > commandResetTime) {
            numDropGroupCommands = 0;
        }
        if (currentTime - lastStopDroppingGroupCommandTime > commandResetTime) {
            numStopDroppingGroupCommands = 0;
        }

        // Layout: 0 start byte, 1 length, 2 sequence, 3 version, 4 type, 5 flags, 6-9 parameters,
        // 10-20 press counters, 21-22 checksum.
        byte packet[] = new byte[6+17];
        packet[0] = (byte)0xda;
        packet[1] = (byte)packet.length;
        // Only the low 8 bits are sent, so the number on the wire wraps from 255 to 0.
        packet[2] = (byte)sequenceNumber;
        sequenceNumber++;

        packet[3] = 0x01; //major version number
        packet[4] = 0x01; //packet type

        packet[5] = 0; //bits: arm ignis, continuous dropping, verbose
        if (armIgnis) {
            packet[5] |= 0x01;
        }
        if (continuousDropping) {
            packet[5] |= 0x02;
        }
        if (verbose) {
            packet[5] |= 0x04;
        }

        // 0xff is reserved for "not set", so the largest period sent is 254. Example: 300 is sent
        // as 254 (25.4 s).
        if (droppingPeriod > 254) {
            packet[6] = (byte) 0xfe; //clamp
        }
        else if (droppingPeriod < 0) {
            packet[6] = (byte) 0xff; //not set
        }
        else {
            packet[6] = (byte) droppingPeriod; //dropping period (tenths of a second)
        }

        // Injection amounts are capped at 250. Example: 400 is sent as 250 (2.5 mL).
        if (injectionAmountA > 250) {
            packet[7] = (byte) 0xfa; //clamp
        }
        else if (injectionAmountA < 0) {
            packet[7] = (byte) 0xff; //not set
        }
        else {
            packet[7] = (byte) injectionAmountA; //injection amount A (hundredths of mL)
        }

        if (injectionAmountB > 250) {
            packet[8] = (byte) 0xfa; //clamp
        }
        else if (injectionAmountB < 0) {
            packet[8] = (byte) 0xff; //not set
        }
        else {
            packet[8] = (byte) injectionAmountB; //injection amount B (hundredths of mL)
        }

        // Same encoding as the dropping period: 0xff is "not set" and larger sizes are sent as
        // 254.
        if (dropGroupSize > 254) {
            packet[9] = (byte) 0xfe; //clamp
        }
        else if (dropGroupSize < 0) {
            packet[9] = (byte) 0xff; //not set
        }
        else {
            packet[9] = (byte) dropGroupSize; //drop group size (num spheres dropped per exposure)
        }

        packet[10] = numClearErrorsCommands;
        packet[11] = numEmergencyReleaseCommands;
        packet[12] = numEmptyACommands;
        packet[13] = numEmptyBCommands;
        packet[14] = numFillACommands;
        packet[15] = numFillBCommands;
        packet[16] = numPurgeACommands;
        packet[17] = numPurgeBCommands;
        packet[18] = numAgitateHopperCommands;
        packet[19] = numDropGroupCommands;
        packet[20] = numStopDroppingGroupCommands;

        // The checksum covers bytes 0-20 and is stored high byte first in the last two bytes.
        int checksum = GarleNoProtocol.Fletcher16(packet, 0, packet.length-2);
        packet[packet.length-2] = (byte)(checksum >> 8);
        packet[packet.length-1] = (byte)checksum;

        return packet;
    }
}
