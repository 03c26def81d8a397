/*
 * Records drone flight telemetry as CSV rows in flight_log_*.csv files in the app's external files
 * directory. The constructor reopens the most recently modified log for appending if it was
 * written less than two minutes ago, and it rebuilds the shared header, which has Ignis columns
 * only when Ignis is enabled. setLoggingState(true) then keeps, rolls over or starts a file, and
 * setLoggingState(false) closes it. Each noteState call adds one row, throttled by lastLogTime.
 * The writer chain, lastLogTime and fileIsNew are shared by the open, close and write paths.
 */
package com.garleno.djisharedlibrary.logging;

import android.media.MediaScannerConnection;

import com.garleno.djisharedlibrary.DjiStaticApp;
import com.garleno.djisharedlibrary.dji.DjiApiWrapper;
import com.garleno.djisharedlibrary.ignis.Ignis;
import com.garleno.sharedlibrary.StaticApp;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class FlightLog {
    /**
     * The file rows go to; null means no log is open, so the next setLoggingState(true) starts a
     * new one.
     */
    private File currentLogFile = null;
    /**
     * Epoch milliseconds of the last row, or of when the file was opened. It drives both the 90 ms
     * row throttle and the two-minute rollover gap.
     */
    private long lastLogTime = 0;
    /**
     * Writer chain from the file stream up to the PrintWriter; all four are set together in
     * openFileForLogging and cleared together in closeLoggingFile.
     */
    private FileOutputStream fos = null;
    private OutputStreamWriter  outputStreamWriter = null;
    private BufferedWriter bufferedWriter = null;
    /**
     * Non-null only while the file opened successfully; noteState writes nothing when it is null.
     */
    private PrintWriter out = null;
    /**
     * True only after a header was just written, so the next row carries the extra drone and app
     * identity columns.
     */
    private boolean fileIsNew = false;

    /**
     * Uses the device's default time zone, so the local column and its header label follow the
     * phone's setting.
     */
    public static final SimpleDateFormat local = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    public static final SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    static {
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Minimum milliseconds between ordinary rows: with lastLogTime 950, a call at 1000 is skipped
     * (50 < 90) and one at 1040 logs (90 is not < 90).
     */
    private static final long loggingPeriod = 90;
    private static final long timeBreakBetweenLogs = 120000; // 2 minutes
    private static final String prefix = "flight_log_";
    private static final String extension = ".csv";

    /**
     * Static, so each new FlightLog rebuilds it and it reflects ignisEnabled as read at
     * construction time.
     */
    private static String header;

    public FlightLog() {
        File dir = StaticApp.getInstance().getExternalFilesDir(null);
        long latestModifiedTime = 0;
        File mostRecentLogFile = null;
        if (dir != null) {
            File[] listOfFiles = dir.listFiles();
            if (listOfFiles != null) {
                // Keeps only the newest flight_log_*.csv by modification time; other files in the
                // directory are ignored.
                for (int i=0; i<listOfFiles.length; i++) {
                    if (listOfFiles[i].getName().startsWith(prefix) && listOfFiles[i].getName().endsWith(extension)) {
                        long lastModifiedTime = listOfFiles[i].lastModified();
                        if (lastModifiedTime > latestModifiedTime) {
                            latestModifiedTime = lastModifiedTime;
                            mostRecentLogFile = listOfFiles[i];
                        }
                    }
                }
            }
        }
        // Reuse the newest log only if its last write was under 120000 ms ago. A file touched 60 s
        // ago is reopened; one touched 3 minutes ago is left alone, so the first
        // setLoggingState(true) creates a new file.
        if ((mostRecentLogFile != null) && (System.currentTimeMillis()-latestModifiedTime < timeBreakBetweenLogs)) {
            openFileForLogging(mostRecentLogFile);
            // Overrides the open time set by openFileForLogging, so the two-minute gap still
            // counts from the file's last write. No header is written and fileIsNew stays false
            // for a reopened file.
            lastLogTime = latestModifiedTime;
            if (out != null) { // If non-null then will be able to log to that file
                out.write("\n"); // Write a line to break up non-consecutive logs
                out.flush();
            }
        }

        header = "Unix Time (ms)," +
                "UTC," +
                "Local Time (" + local.getTimeZone().getDisplayName(local.getTimeZone().inDaylightTime(new Date()), TimeZone.LONG) + ")," +
                "Latitude," +
                "Longitude," +
                "Home Latitude," +
                "Home Longitude," +
                "Altitude (meters above takeoff point)," +
                "Pitch (degrees up)," +
                "Roll (degrees right)," +
                "Yaw (degrees clockwise from north)," +
                "Velocity North (m/s)," +
                "Velocity East (m/s)," +
                "Velocity Down (m/s)," +
                "Going Home," +
                "Following Waypoints," +
                "Battery 1 Energy Remaining (%)," +
                "Battery 1 Temperature (C)," +
                "Battery 1 Voltage (mV)," +
                "Battery 1 Current (mA)," +
                "Battery 1 Full Charge Energy (mAh)," +
                "Battery 2 Energy Remaining (%)," +
                "Battery 2 Temperature (C)," +
                "Battery 2 Voltage (mV)," +
                "Battery 2 Current (mA)," +
                "Battery 2 Full Charge Energy (mAh)," +
                "Battery 3 Energy Remaining (%)," +
                "Battery 3 Temperature (C)," +
                "Battery 3 Voltage (mV)," +
                "Battery 3 Current (mA)," +
                "Battery 3 Full Charge Energy (mAh)," +
                "Battery 4 Energy Remaining (%)," +
                "Battery 4 Temperature (C)," +
                "Battery 4 Voltage (mV)," +
                "Battery 4 Current (mA)," +
                "Battery 4 Full Charge Energy (mAh)," +
                "Battery 5 Energy Remaining (%)," +
                "Battery 5 Temperature (C)," +
                "Battery 5 Voltage (mV)," +
                "Battery 5 Current (mA)," +
                "Battery 5 Full Charge Energy (mAh)," +
                "Battery 6 Energy Remaining (%)," +
                "Battery 6 Temperature (C)," +
                "Battery 6 Voltage (mV)," +
                "Battery 6 Current (mA)," +
                "Battery 6 Full Charge Energy (mAh)," +
                "Number of GPS Satellites," +
                "GPS Signal Strength (0-5)," +
                "Uplink Signal Strength (%)," +
                "Downlink Signal Strength (%),";
        // The four Ignis columns sit between the signal-strength columns and the identity columns,
        // matching the order noteState appends them in.
        if (StaticApp.getInstance().ignisEnabled) {
            header += "Ignis Status," +
                    "Ignis Temperature (C)," +
                    "Ignis Battery Voltage (V)," +
                    "Ignis Drop Count,";
        }
        header += "Drone Name," +
                "Drone Model Enum Name," +
                "Drone Model Display Name," +
                "Flight Controller Serial Number," +
                "Flight Controller Firmware Version," +
                "Remote Controller Name," +
                "Remote Controller Serial Number," +
                "Remote Controller Firmware Version," +
                "App Name," +
                "App Package Name," +
                "App Version\n";
    }

    /**
     * Creates a file named from the current local time to the second, writes the header, and marks
     * the file as new. Two files started within the same second share a name, and the second one
     * appends to the first because the stream opens in append mode.
     */
    private void startNewLogFile() {
        lastLogTime = System.currentTimeMillis();
        // Get the current date/time
        Date date = new Date(lastLogTime);
        // Format the date in the specific format
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
        String formattedDate = sdf.format(date);
        // Create the new file
        File newFile = new File(StaticApp.getInstance().getExternalFilesDir(null), prefix + formattedDate + extension);
        openFileForLogging(newFile);
        // If opening failed, no header is written and fileIsNew stays false.
        if (out != null) {
            out.write(header);
            out.flush();
            fileIsNew = true;
        }
    }

    /**
     * Closes the writers from the outermost inward and ignores close errors, so it can be called
     * at any time, even with nothing open.
     */
    private void closeLoggingFile() {
        if (out != null) {
            out.close();
            out = null;
        }
        if (bufferedWriter != null) {
            try {
                bufferedWriter.close();
            } catch (IOException e) {
            }
            bufferedWriter = null;
        }
        if (outputStreamWriter != null) {
            try {
                outputStreamWriter.close();
            } catch (IOException e) {
            }
            outputStreamWriter = null;
        }
        if (fos != null) {
            try {
                fos.close();
            } catch (IOException e) {
            }
            fos = null;
        }
        if (currentLogFile != null) {
            // Asks the Android media scanner to index the finished file so it shows up outside the
            // app.
            MediaScannerConnection.scanFile(StaticApp.getContext(), new String[]{currentLogFile.getAbsolutePath()}, null, null);
            currentLogFile = null;
            // lastLogTime is reset only when a file was open.
            lastLogTime = 0;
        }
        fileIsNew = false;
    }

    /**
     * Any open file is closed first, so at most one log is open at a time.
     */
    private void openFileForLogging(File file) {
        closeLoggingFile();
        currentLogFile = file;
        lastLogTime = System.currentTimeMillis();
        try {
            // Append mode lets a reopened log keep its earlier rows.
            fos = new FileOutputStream(file, true);
            outputStreamWriter = new OutputStreamWriter(fos, StandardCharsets.UTF_8);
            bufferedWriter = new BufferedWriter(outputStreamWriter);
            out = new PrintWriter(bufferedWriter);
        } catch (IOException e) {
            // On failure everything is reset, including currentLogFile, so out stays null and
            // noteState does nothing until the next attempt.
            closeLoggingFile();
        }
    }

    /**
     * Callers call this repeatedly with the current wish to log. True keeps the open file while
     * rows keep arriving, and false closes it at once.
     */
    public void setLoggingState(boolean log) {
        if (!log) {
            closeLoggingFile();
        } else {
            // Close the log file if not logged to for a total of timeBreakBetweenLogs milliseconds
            if (currentLogFile != null && System.currentTimeMillis()-lastLogTime > timeBreakBetweenLogs) {
                closeLoggingFile();
            }
            // Start a new log file if needed
            if (currentLogFile == null) {
                startNewLogFile();
            }
        }
    }

    public void noteState() {
        noteState(false);
    }

    /**
     * A drop note skips the throttle so it is never lost, and it adds the Ignis drop count to the
     * row.
     */
    public void noteState(boolean noteDrop) {
        if (out == null) {return; }
        long currentTime = System.currentTimeMillis();
        // Skip ordinary rows that arrive within loggingPeriod of the last one.
        if (!noteDrop && currentTime-lastLogTime < loggingPeriod) {return;}
        lastLogTime = currentTime;
        DjiApiWrapper djiApi = DjiStaticApp.getInstance().djiApi;
        Ignis ignis = DjiStaticApp.getInstance().ignis;
        StringBuilder sb = new StringBuilder();
        sb.append(currentTime);
        sb.append(',');
        sb.append(utc.format(new Date(currentTime)));
        sb.append(',');
        sb.append(local.format(new Date(currentTime)));
        sb.append(',');
        // Cells are left empty, but keep their comma, when a location is not relevant or a value
        // is NaN, so later columns stay aligned.
        if (djiApi.hasRelevantUasLocation()) {
            sb.append(djiApi.latitude);
        }
        sb.append(',');
        if (djiApi.hasRelevantUasLocation()) {
            sb.append(djiApi.longitude);
        }
        sb.append(',');
        if (djiApi.hasRelevantHomeLocation()) {
            sb.append(djiApi.homeLatitude);
        }
        sb.append(',');
        if (djiApi.hasRelevantHomeLocation()) {
            sb.append(djiApi.homeLongitude);
        }
        sb.append(',');
        if (!Double.isNaN(djiApi.altitude)) {
            sb.append(djiApi.altitude);
        }
        sb.append(',');
        if (!Double.isNaN(djiApi.pitch)) {
            sb.append(djiApi.pitch);
        }
        sb.append(',');
        if (!Double.isNaN(djiApi.roll)) {
            sb.append(djiApi.roll);
        }
        sb.append(',');
        if (!Double.isNaN(djiApi.yaw)) {
            sb.append(djiApi.yaw);
        }
        sb.append(',');
        // velocityX, velocityY and velocityZ fill the Velocity North, East and Down columns, in
        // that order.
        if (!Double.isNaN(djiApi.velocityX)) {
            sb.append(djiApi.velocityX);
        }
        sb.append(',');
        if (!Double.isNaN(djiApi.velocityY)) {
            sb.append(djiApi.velocityY);
        }
        sb.append(',');
        if (!Double.isNaN(djiApi.velocityZ)) {
            sb.append(djiApi.velocityZ);
        }
        sb.append(',');
        // Flags are written as 1 or 0 rather than true or false.
        if (djiApi.goingHome) {
            sb.append('1');
        } else {
            sb.append('0');
        }
        sb.append(',');
        if (djiApi.isWaypointMissionExecuting()) {
            sb.append('1');
        } else {
            sb.append('0');
        }
        sb.append(',');
        // Always six battery slots of five fields each, thirty cells in all. With two batteries,
        // slots three to six each become five empty cells.
        for (int i=0; i<6; i++) {
            if (i < djiApi.aircraftBatteries.size()) {
                sb.append(djiApi.aircraftBatteries.get(i).energyPercentRemaining);
                sb.append(',');
                sb.append(djiApi.aircraftBatteries.get(i).batteryTemperature);
                sb.append(',');
                sb.append(djiApi.aircraftBatteries.get(i).voltage);
                sb.append(',');
                sb.append(djiApi.aircraftBatteries.get(i).currentDraw);
                sb.append(',');
                sb.append(djiApi.aircraftBatteries.get(i).fullChargeEnergy);
                sb.append(',');
            } else {
                // Five commas close five empty cells, the same count the filled branch ends with.
                sb.append(",,,,,");
            }
        }
        sb.append(djiApi.numGpsSatellites);
        sb.append(',');
        sb.append(djiApi.gpsSignalStrength);
        sb.append(',');
        sb.append(djiApi.uplinkAntennaPercent);
        sb.append(',');
        sb.append(djiApi.downlinkAntennaPercent);
        // Only the first row after a header carries the identity columns; later rows end after the
        // signal or Ignis fields.
        if (fileIsNew) {
            if (StaticApp.getInstance().ignisEnabled) {
                sb.append(',');
                sb.append(ignis.getStatus());
                sb.append(',');
                sb.append(ignis.getTemperatureCelsius());
                sb.append(',');
                sb.append(ignis.getBatteryVoltage());
                sb.append(',');
                // On the first row the drop-count cell is always present but stays empty unless
                // this is a drop note.
                if (noteDrop) {
                    sb.append(ignis.getDropCount());
                }
                sb.append(',');
            } else {
                // Without Ignis this single comma ends the downlink cell before the identity
                // columns.
                sb.append(',');
            }
            sb.append(djiApi.productName);
            sb.append(',');
            sb.append(djiApi.getModelEnumName());
            sb.append(',');
            sb.append(djiApi.getModelDisplayName());
            sb.append(',');
            sb.append(djiApi.flightControllerSerialNumber);
            sb.append(',');
            sb.append(djiApi.flightControllerFirmwareVersion);
            sb.append(',');
            sb.append(djiApi.remoteControllerName);
            sb.append(',');
            sb.append(djiApi.remoteControllerSerialNumber);
            sb.append(',');
            sb.append(djiApi.remoteControllerFirmwareVersion);
            sb.append(',');
            sb.append(StaticApp.getInstance().appName);
            sb.append(',');
            sb.append(StaticApp.getInstance().packageName);
            sb.append(',');
            sb.append(StaticApp.getInstance().version);
            sb.append('\n');
            fileIsNew = false;
        } else {
            if (StaticApp.getInstance().ignisEnabled) {
                sb.append(',');
                sb.append(ignis.getStatus());
                sb.append(',');
                sb.append(ignis.getTemperatureCelsius());
                sb.append(',');
                sb.append(ignis.getBatteryVoltage());
                // On later rows the drop-count cell, with its leading comma, appears only for drop
                // notes, so ordinary rows have one cell fewer.
                if (noteDrop) {
                    sb.append(',');
                    sb.append(ignis.getDropCount());
                }
                sb.append('\n');
            } else {
                sb.append('\n');
            }
        }

        // The row is built in full and then flushed at once, so even a crash right after this call
        // leaves only whole rows in the file.
        out.print(sb.toString());
        out.flush();
    }
}
