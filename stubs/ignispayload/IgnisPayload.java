/*
 * Stand-in for the Ignis drop payload (a device), written from the app's callers: the GarleNo
 * command and status packets of ignis/CommandPacket, StatusPacket and GarleNoProtocol over the
 * drone's onboard-SDK data link, and the text commands and status messages of Ignis over
 * Bluetooth SPP. One device model serves both links.
 */
package ignispayload;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Models one device whose state moves forward only when it acts: each entry point calls catchUp,
 * which feeds the time elapsed on the host's uptime clock into advance, where drops, fluid levels,
 * heat and timers progress. Command packets from the drone set arming, drop period, injection
 * amounts and group size, and each press counter that rises runs one action, while text lines from
 * the serial link reach the same actions. Status leaves about every 200 ms as a 55-byte
 * checksummed packet to the onboard listener, and every 500 ms as text on the serial writer
 * thread. The device state is read and changed under the instance's lock, since the serial threads
 * run beside the main looper.
 */
public class IgnisPayload {
    public interface OnboardListener {
        void onData(byte[] data);
    }

    private static final int A = 0, B = 1;
    private static final int DEFAULT_GROUP_SIZE = 200;
    private static final int CAPACITY = 5000; // hundredths of mL per fluid tank
    private static final int TICK = 200; // ms between status packets

    private static IgnisPayload instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnboardListener listener;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            OnboardListener l = listener;
            if (l == null) {
                return;
            }
            l.onData(statusPacket());
            handler.postDelayed(this, TICK);
        }
    };

    // Device state; its uptime follows the host's clock, caught up whenever the device acts
    private long clock = SystemClock.uptimeMillis();
    private long uptime = 0;
    private long lastOnboardPacket = -1;
    private boolean appArmed = false;
    private int stopCode = 0;
    private boolean dropping = false;
    private int dropsLeft = 0;
    private int dropInterval = 2400;
    private int dropPeriod = 0; // tenths of a second, from the command packet
    private int groupSize = DEFAULT_GROUP_SIZE;
    private long dropTimer = 0;
    private int side = B;
    private long heat = 0; // ms of puncture motor work, cools while idle
    private final int[] dropCount = new int[2];
    private final int[] injectedCount = new int[2];
    private final int[] injectionAmount = {150, 150};
    private final int[] level = {CAPACITY, CAPACITY};
    private final int[] fluidMode = {'P', 'P'};
    private final long[] purgeLeft = new long[2];
    private final int[] servos = new int[4];
    private long agitateLeft = 0;
    private final byte[] lastPresses = new byte[11];
    private int sequence = 0;

    public static synchronized IgnisPayload getInstance() {
        if (instance == null) {
            instance = new IgnisPayload();
        }
        return instance;
    }

    public void setOnboardListener(OnboardListener l) {
        handler.removeCallbacks(tick);
        listener = l;
        if (l != null) {
            handler.postDelayed(tick, TICK);
        }
    }

    // Command packet: 0 start, 1 length, 2 sequence, 3 version, 4 type, 5 flags, 6 period,
    // 7-8 injection amounts, 9 group size, 10-20 press counters, 21-22 checksum
    public synchronized void receiveOnboardData(byte[] data) {
        catchUp();
        if (data.length != 23 || (data[0] & 0xff) != 0xda || (data[1] & 0xff) != data.length || data[4] != 1
                || fletcher16(data, data.length - 2) != (((data[21] & 0xff) << 8) | (data[22] & 0xff))) {
            return;
        }
        lastOnboardPacket = uptime;
        appArmed = (data[5] & 1) != 0;
        if (!appArmed && dropping) {
            stop(5); // DROPPER_STOP_NORMAL_APP_DISARMED
        }
        dropPeriod = (data[6] & 0xff) == 0xff ? 0 : data[6] & 0xff;
        for (int s = A; s <= B; ++s) {
            if ((data[7 + s] & 0xff) != 0xff) {
                injectionAmount[s] = data[7 + s] & 0xff;
            }
        }
        groupSize = (data[9] & 0xff) == 0xff ? DEFAULT_GROUP_SIZE : data[9] & 0xff;
        for (int i = 0; i < lastPresses.length; ++i) {
            boolean rose = (data[10 + i] & 0xff) > (lastPresses[i] & 0xff);
            lastPresses[i] = data[10 + i];
            if (!rose) {
                continue;
            }
            switch (i) {
                case 0: clearErrors(); break;
                case 1: emergencyRelease(); break;
                case 2: fluid(A, 'U'); break;
                case 3: fluid(B, 'U'); break;
                case 4: fluid(A, 'R'); break;
                case 5: fluid(B, 'R'); break;
                case 6: purge(A); break;
                case 7: purge(B); break;
                case 8: servos[2] = 100; agitateLeft = 1000; break;
                case 9: if (appArmed) startDropping(groupSize, dropPeriod); break;
                case 10: if (dropping) stop(7); break; // DROPPER_STOP_NORMAL_APP_STOPPED
            }
        }
    }

    public void attachSerial(InputStream fromApp, final OutputStream toApp) {
        final BufferedReader reader = new BufferedReader(new InputStreamReader(fromApp, StandardCharsets.UTF_8));
        final boolean[] open = {true};
        Thread readerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        command(line.trim());
                    }
                } catch (IOException e) {
                    // link closed
                }
                open[0] = false;
            }
        }, "IgnisPayload serial in");
        Thread writerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    toApp.write("Drone Amplified Ignis\r\n".getBytes(StandardCharsets.UTF_8));
                    toApp.flush();
                    while (open[0]) {
                        Thread.sleep(500);
                        String status;
                        synchronized (IgnisPayload.this) {
                            catchUp();
                            status = statusText();
                        }
                        toApp.write(status.getBytes(StandardCharsets.UTF_8));
                        toApp.flush();
                    }
                } catch (IOException | InterruptedException e) {
                    // link closed
                }
            }
        }, "IgnisPayload serial out");
        readerThread.setDaemon(true);
        writerThread.setDaemon(true);
        readerThread.start();
        writerThread.start();
    }

    private synchronized void command(String line) {
        catchUp();
        String[] words = line.split("\\s+");
        try {
            switch (words[0]) {
                case "drop": startDropping(words.length > 1 ? Integer.parseInt(words[1]) : DEFAULT_GROUP_SIZE, dropPeriod); break;
                case "stop": if (dropping) stop(1); break; // DROPPER_STOP_NORMAL_CONSOLE
                case "fillA": fluid(A, 'R'); break;
                case "fillB": fluid(B, 'R'); break;
                case "emptyA": fluid(A, 'U'); break;
                case "emptyB": fluid(B, 'U'); break;
                case "purgeA": purge(A); break;
                case "purgeB": purge(B); break;
                case "servo": servos[Integer.parseInt(words[1])] = Integer.parseInt(words[2]); break;
                case "injectMore": changeInjection(10); break;
                case "injectLess": changeInjection(-10); break;
            }
        } catch (RuntimeException e) {
            // malformed numbers or servo index: the line is ignored
        }
    }

    private void startDropping(int spheres, int period) {
        if (dropping || stopCode >= 160 || spheres <= 0) {
            return;
        }
        dropping = true;
        dropsLeft = spheres;
        dropInterval = 2400 + 100 * period;
        dropTimer = 0;
        stopCode = 0;
        fluidMode[A] = 'Q';
        fluidMode[B] = 'Q';
    }

    private void stop(int code) {
        dropping = false;
        stopCode = code;
        fluidMode[A] = 'P';
        fluidMode[B] = 'P';
    }

    private void clearErrors() {
        if (stopCode >= 160) {
            stopCode = 0;
        }
    }

    private void emergencyRelease() {
        stop(162); // DROPPER_STOP_HARD_ERROR_EMERGENCY_RELEASE
    }

    private void fluid(int s, int mode) {
        if (!dropping) {
            fluidMode[s] = mode;
        }
    }

    private void purge(int s) {
        if (!dropping) {
            fluidMode[s] = 'Q';
            purgeLeft[s] = 1000;
        }
    }

    private void changeInjection(int step) {
        for (int s = A; s <= B; ++s) {
            injectionAmount[s] = Math.max(0, Math.min(250, injectionAmount[s] + step));
        }
    }

    // A host clock that went back (a new run of the host) only moves the mark
    private void catchUp() {
        long now = SystemClock.uptimeMillis();
        if (now > clock) {
            advance(now - clock);
        }
        clock = now;
    }

    private void advance(long dt) {
        uptime += dt;
        heat = dropping ? Math.min(heat + dt, 500000) : Math.max(heat - dt / 2, 0);
        if (agitateLeft > 0 && (agitateLeft -= dt) <= 0) {
            servos[2] = 0;
        }
        if (dropping) {
            dropTimer += dt;
            while (dropping && dropTimer >= dropInterval) {
                dropTimer -= dropInterval;
                dropCount[side]++;
                if (level[side] >= injectionAmount[side]) {
                    level[side] -= injectionAmount[side];
                    injectedCount[side]++;
                }
                side = 1 - side;
                if (--dropsLeft == 0) {
                    stop(2); // DROPPER_STOP_NORMAL_REACHED_TARGET
                }
            }
            return;
        }
        for (int s = A; s <= B; ++s) {
            if (fluidMode[s] == 'R' && (level[s] = (int) Math.min(CAPACITY, level[s] + dt / 2)) == CAPACITY) {
                fluidMode[s] = 'P';
            } else if (fluidMode[s] == 'U' && (level[s] = (int) Math.max(0, level[s] - dt)) == 0) {
                fluidMode[s] = 'P';
            } else if (fluidMode[s] == 'Q') {
                level[s] = (int) Math.max(0, level[s] - dt / 10);
                if ((purgeLeft[s] -= dt) <= 0) {
                    fluidMode[s] = 'P';
                }
            }
        }
    }

    private int punctureState() {
        return dropping ? (side == B ? 64 : 68) + (int) (dropTimer * 4 / dropInterval) : 0;
    }

    private int fluidState(int s) {
        switch (fluidMode[s]) {
            case 'R': return 5;
            case 'U': return 7;
            case 'Q':
                if (!dropping) {
                    return 3;
                } else if (level[s] < injectionAmount[s]) {
                    return 6;
                }
                // Injecting in the second step of this side's puncture cycle
                return side == s && punctureState() % 4 == 1 ? 3 : 1;
            default: return 0;
        }
    }

    private int batteryVoltage() {
        // tenths of a volt, a 3S pack (full at 12.6 V, empty at 11.3 V) draining with time and work
        return (int) Math.max(113, 126 - uptime / 60000 - (dropCount[A] + dropCount[B]) / 25);
    }

    private int temperature() {
        return (int) (25 + heat / 10000);
    }

    private synchronized byte[] statusPacket() {
        catchUp();
        byte[] p = new byte[55];
        p[0] = (byte) 0xda;
        p[1] = (byte) p.length;
        p[2] = (byte) sequence++;
        p[3] = 1;
        p[4] = 2;
        boolean droneConnected = lastOnboardPacket >= 0 && uptime - lastOnboardPacket <= 1000;
        p[5] = (byte) ((droneConnected ? 1 : 0) | (appArmed ? 2 : 0) | 4); // control bar is armed
        p[6] = (byte) stopCode;
        put16(p, 7, dropCount[A]);
        put16(p, 9, dropCount[B]);
        put16(p, 11, injectedCount[A]);
        put16(p, 13, injectedCount[B]);
        p[15] = (byte) batteryVoltage();
        p[16] = (byte) injectionAmount[A];
        p[17] = (byte) injectionAmount[B];
        // 18-20 buttons and 24-26 error flags stay 0
        p[21] = 50;
        p[22] = 20;
        p[23] = 20;
        p[27] = (byte) ((level[A] < injectionAmount[A] ? 1 : 0) | (level[B] < injectionAmount[B] ? 2 : 0));
        p[30] = (byte) (dropping ? 4 : 0);
        p[31] = (byte) (dropping ? 4 : 0);
        p[32] = (byte) fluidMode[A];
        p[33] = (byte) fluidMode[B];
        p[34] = (byte) punctureState();
        p[35] = (byte) fluidState(A);
        p[36] = (byte) fluidState(B);
        // 37-39 move timeouts stay 0; then puncture, wait-for-inject and inject times in ms
        put16(p, 40, 300);
        put16(p, 42, 300);
        put16(p, 44, 100);
        put16(p, 46, 100);
        put16(p, 48, injectionAmount[A] * 4);
        put16(p, 50, injectionAmount[B] * 4);
        p[52] = (byte) temperature();
        int checksum = fletcher16(p, p.length - 2);
        p[53] = (byte) (checksum >> 8);
        p[54] = (byte) checksum;
        return p;
    }

    private String statusText() {
        return String.format(Locale.US, "Uptime %.1f s\r\n%s\r\nStop code %d\r\nDrops A %d B %d\r\nInjected A %d B %d\r\n"
                        + "Injection amount A %.2f mL B %.2f mL\r\nFluid A %.2f mL %c B %.2f mL %c\r\n"
                        + "Servos %d %d %d %d\r\nBattery %.1f V\r\nTemperature %d C\r\n",
                uptime / 1000.0, dropping ? "Dropper Running, " + dropsLeft + " left" : "Dropper Stopped", stopCode,
                dropCount[A], dropCount[B], injectedCount[A], injectedCount[B],
                injectionAmount[A] / 100.0, injectionAmount[B] / 100.0,
                level[A] / 100.0, (char) fluidMode[A], level[B] / 100.0, (char) fluidMode[B],
                servos[0], servos[1], servos[2], servos[3], batteryVoltage() / 10.0, temperature());
    }

    private static void put16(byte[] p, int index, int value) {
        p[index] = (byte) (value >> 8);
        p[index + 1] = (byte) value;
    }

    // GarleNo checksum: Fletcher-16 over the bytes XORed with 0xda, stored high byte first
    private static int fletcher16(byte[] data, int count) {
        int sum1 = 0;
        int sum2 = 0;
        for (int i = 0; i < count; ++i) {
            sum1 = (sum1 + ((data[i] ^ 0xda) & 0xff)) % 255;
            sum2 = (sum2 + sum1) % 255;
        }
        return (sum2 << 8) | sum1;
    }
}
