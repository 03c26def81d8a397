/*
 * Drives the Ignis payload end to end under Robolectric: the connection, setup and flight screens
 * are opened from the intents they start and clicked by their visible text. Packet parsing, status
 * priority, notifications, drop logging and the Bluetooth reader are checked by feeding bytes
 * directly. Status packets come from feed(), which fills a 55-byte frame with start byte, length,
 * a rising sequence number and checksum, queues it on a DjiApiWrapper and lets Ignis read it.
 * Background threads run in real time, so until() alternates main-looper time with short real
 * sleeps before asserting. The tests share one DjiStaticApp, whose Bluetooth device is cleared
 * after each test.
 */
package com.garleno.djisharedlibrary.ignis;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.graphics.PointF;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garleno.djisharedlibrary.DjiStaticApp;
import com.garleno.djisharedlibrary.FlyActivity;
import com.garleno.djisharedlibrary.R;
import com.garleno.djisharedlibrary.dji.DjiApiWrapper;
import com.garleno.flyingapp.MainActivity;
import com.garleno.sharedlibrary.InternalFlags;
import com.garleno.sharedlibrary.maps.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

import ignispayload.IgnisPayload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Ignis payload through the drone's data link and through Bluetooth. The payload
 * stand-in keeps its state for the whole JVM run, so counts and amounts are compared with what it
 * reported before.
 */
@RunWith(RobolectricTestRunner.class)
public class IgnisTest {
    /**
     * The process-wide app object; its payload, drone link, geofence and flight log carry over
     * between tests.
     */
    private final DjiStaticApp app = DjiStaticApp.getInstance();

    @After
    public void dropBluetooth() {
        // Otherwise the next test would start with this test's device and socket still attached.
        app.bluetoothConnectionManager.setBluetoothDevice(null);
    }

    // ---------- the Ignis screens and the drops on the flight screen

    @Test
    public void connectionScreenListsAttachedIgnisAndBondedDevices() throws Exception {
        // With the device bonded first, it is the only row before the drone link is up.
        bondIgnis();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main, app.getString(R.string.label_ignis));
        // open() also checks that the click started exactly this screen.
        final IgnisConnectionActivity screen = open(main, IgnisConnectionActivity.class);
        until(() -> rowTitles(screen).size() == 1);
        assertEquals(Collections.singletonList("Ignis 42"), rowTitles(screen));

        // Once the drone link carries the payload, a row for the attached Ignis appears ahead of
        // the bonded device.
        bringUpFirewallState();
        until(() -> rowTitles(screen).size() == 2);
        assertEquals(Arrays.asList(app.getString(R.string.attached_ignis), "Ignis 42"), rowTitles(screen));

        click(screen, app.getString(R.string.label_pair));
        // The pair button leads to the system Bluetooth settings.
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
    }

    @Test
    public void droneSetupShowsStatusAndSendsCommands() throws Exception {
        bringUpFirewallState();
        final IgnisConnectionActivity list = Robolectric.buildActivity(IgnisConnectionActivity.class).setup().get();
        until(() -> rowTitles(list).size() == 1);
        // Only one row shows here, the payload attached to the drone.
        row(list, 0).performClick();
        IgnisDjiSetupActivity screen = open(list, IgnisDjiSetupActivity.class);
        final TextView status = screen.findViewById(R.id.ignis_status_text);
        // The newline makes sure idle is the whole first line, not the start of a longer state
        // name.
        until(() -> status.getText().toString().startsWith(app.getString(R.string.ignis_idle) + "\n"));
        assertTrue(status.getText().toString().contains(app.getString(R.string.ignis_puncture_heartbeat_rate, 50)));

        // Amounts are kept in hundredths and each click moves them by 10, so 150 shows as 1.5 and
        // after one click as 1.6; both placeholders get the same value.
        final int amount = app.ignis.getInjectionAmountA();
        click(screen, app.getString(R.string.label_inject_more));
        until(() -> shows(status, app.getString(R.string.ignis_injection_amount, (amount + 10) / 100., (amount + 10) / 100.)));
        click(screen, app.getString(R.string.label_inject_less));
        until(() -> shows(status, app.getString(R.string.ignis_injection_amount, amount / 100., amount / 100.)));

        // The drop total carries over from earlier tests, so the check is this count plus one.
        final int drops = app.ignis.getDropCount();
        click(screen, app.getString(R.string.label_start));
        until(() -> shows(status, app.getString(R.string.ignis_dropping) + "\n"));
        until(() -> shows(status, app.getString(R.string.ignis_spheres_dropped, drops + 1)));
        click(screen, app.getString(R.string.label_stop));
        until(() -> shows(status, app.getString(R.string.ignis_idle) + "\n"));
    }

    @Test
    public void bluetoothSetupShowsMessagesAndSendsCommands() throws Exception {
        bringUpFirewallState();
        BluetoothDevice ignis = bondIgnis();
        final IgnisConnectionActivity list = Robolectric.buildActivity(IgnisConnectionActivity.class).setup().get();
        until(() -> rowTitles(list).size() == 2);
        // Row 0 is the attached payload, so the bonded device is row 1.
        row(list, 1).performClick();
        IgnisBluetoothSetupActivity screen = open(list, IgnisBluetoothSetupActivity.class);
        final TextView status = screen.findViewById(R.id.ignis_status_text);
        idle(100);
        // No socket is connected yet, so the Bluetooth status starts as disconnected.
        assertTrue(status.getText().toString().startsWith(app.getString(R.string.ignis_bt_disconnected)));

        BluetoothSocket socket = hostSocket();
        // Joins the payload to the app's socket: what the app writes reaches the payload, and the
        // payload's replies feed what the app reads.
        IgnisPayload.getInstance().attachSerial(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, ignis));
        // Connected followed by an Uptime line shows the app is reading the payload's messages.
        until(() -> shows(status, app.getString(R.string.ignis_bt_connected) + "\nUptime"));

        // Another device's link going down leaves the payload's link up
        BluetoothDevice headset = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66");
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, headset));
        idle(100);
        assertTrue(app.bluetoothConnectionManager.connected());
        // The same socket object shows the link was not torn down and reopened.
        assertEquals(socket, hostSocket());

        click(screen, app.getString(R.string.label_empty_a));
        // Matches the fluid A line by the letter after any amount, so the amount itself is not
        // pinned.
        until(() -> Pattern.compile("Fluid A [0-9.]+ mL U ").matcher(status.getText()).find());
        click(screen, app.getString(R.string.label_fill_a));
        until(() -> Pattern.compile("Fluid A [0-9.]+ mL R ").matcher(status.getText()).find());
        click(screen, app.getString(R.string.label_start));
        until(() -> shows(status, "Dropper Running"));
        click(screen, app.getString(R.string.label_stop));
        until(() -> shows(status, "Dropper Stopped"));

        // Only the payload's own device going down ends the link.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, ignis));
        until(() -> shows(status, app.getString(R.string.ignis_bt_disconnected) + "\nUptime"));
    }

    @Test
    public void dropsAreLoggedAndDrawnAndTheGeofenceArmsWhileFlying() throws Exception {
        bringUpFirewallState();
        // The aircraft position after bring-up, used as the fence centre.
        LatLng home = new LatLng(app.djiApi.latitude, app.djiApi.longitude);
        fence(home);
        final FlyActivity fly = Robolectric.buildActivity(FlyActivity.class).setup().get();
        // Takeoff is started only once the IMU preheat is over.
        until(() -> !app.djiApi.imuPreheating);
        app.djiApi.startAutoTakeoff();
        until(() -> app.djiApi.flying && fly.map.isMapReady());
        // With the aircraft flying inside the fence, the payload is armed.
        assertTrue(app.ignis.isArmed());
        // Features already drawn at this spot, from this or earlier tests, form the baseline.
        int[] before = drawnAtAircraft(fly);

        final int drops = app.ignis.getDropCount();
        fly.findViewById(R.id.ignis_start).performClick();
        // Two drops: each adds one feature on a layer of its own and one drop row to the log.
        until(() -> app.ignis.getDropCount() == drops + 2);
        assertArrayEquals(new int[] {before[0] + 2, before[1] + 2}, drawnAtAircraft(fly));
        assertEquals(2, dropRowsInFlightLog());

        // Flying outside the geofence disarms the payload, which stops; the drops are then grouped
        app.geofence.clear();
        // A fence 0.01 degrees further north, about 1.1 km, leaves the aircraft well outside its
        // ±0.001 degree corners.
        fence(new LatLng(home.latitude + 0.01, home.longitude));
        until(() -> !app.ignis.isDropping());
        assertFalse(app.ignis.isArmed());
        assertEquals(app.getString(R.string.ignis_flying_outside_geofence), app.ignis.getStatus());
        // Every drop since the baseline is still drawn, e.g. 3 drops give before[0]+3 features,
        // but on just one more layer.
        assertArrayEquals(new int[] {before[0] + app.ignis.getDropCount() - drops, before[1] + 1}, drawnAtAircraft(fly));
    }

    // ---------- packets, status, notifications, the drop log and the Bluetooth link

    @Test
    public void garleNoPacketsAreCheckedByStartByteLengthAndChecksum() {
        // Each byte XORed with 0xda, both sums mod 255, the second sum in the high byte
        assertEquals(0xdada, GarleNoProtocol.Fletcher16(new byte[] {0}, 0, 1));
        // 0x25^0xda is 0xff and 0xdb^0xda is 0x01; after the first byte both sums are 255 mod 255
        // = 0, after the second both are 1, giving 0x0101.
        assertEquals(0x0101, GarleNoProtocol.Fletcher16(new byte[] {0x25, (byte) 0xdb}, 0, 2));

        byte[] good = new CommandPacket().createTransmission();
        // A fresh protocol object for each check keeps the duplicate rule out of the way; a valid
        // command frame gives type 1.
        assertEquals(1, new GarleNoProtocol().getPacketType(good));
        byte[] badStart = good.clone();
        badStart[0] = 0x55;
        // A wrong start byte gives -2.
        assertEquals(-2, new GarleNoProtocol().getPacketType(badStart));
        // A frame cut to 22 bytes fails the length check with -5.
        assertEquals(-5, new GarleNoProtocol().getPacketType(Arrays.copyOf(good, 22)));
        byte[] badChecksum = good.clone();
        // Flipping one bit in the body leaves start and length intact, so only the checksum fails,
        // giving -6.
        badChecksum[9] ^= 1;
        assertEquals(-6, new GarleNoProtocol().getPacketType(badChecksum));
        // A five-byte zero buffer gives -1.
        assertEquals(-1, new GarleNoProtocol().getPacketType(new byte[5]));

        // The same packet twice in a row: the second is a duplicate
        GarleNoProtocol protocol = new GarleNoProtocol();
        assertEquals(1, protocol.getPacketType(good));
        // This object has just seen the same frame, so the repeat is reported as -3.
        assertEquals(-3, protocol.getPacketType(good));
    }

    @Test
    public void statusPacketFieldsAreReadAtTheirOffsets() {
        byte[] p = new byte[55];
        for (int i = 0; i < p.length; i++) {
            // Each byte holds its own index, so a field's value shows the offset it came from;
            // two-byte fields are high byte first, e.g. bytes 7 and 8 give 0x0708.
            p[i] = (byte) i;
        }
        // Bits 1 and 4 set, bit 2 clear: drone connected and control bar armed, app not armed.
        p[5] = 0b101;
        // Temperature is read as a signed byte, so 0xfb comes back as -5.
        p[52] = -5;
        StatusPacket s = new StatusPacket();
        s.parsePacket(p);
        assertTrue(s.droneConnected);
        assertFalse(s.appArmed);
        assertTrue(s.controlBarArmed);
        assertEquals(6, s.stopAbnormal);
        assertEquals(0x0708, s.dropCountA);
        assertEquals(0x090a, s.dropCountB);
        assertEquals(0x0d0e, s.injectedCountB);
        assertEquals(15, s.batteryVoltage);
        assertEquals(17, s.injectionAmountB);
        assertEquals(21, s.heartbeatHzPunctureMotor);
        assertEquals(23, s.heartbeatHzFluidMotorB);
        assertEquals(25, s.errorFlagsFluidMotorA);
        assertEquals(30, s.targetModeMaster);
        assertEquals(35, s.currentStateFluidA);
        assertEquals(0x2829, s.timeToPunctureA);
        assertEquals(0x3233, s.timeToInjectB);
        assertEquals(-5, s.temperature);
    }

    @Test
    public void statusFollowsItsPriority() {
        // A fresh payload and link, so no earlier packet decides the first status.
        Ignis ignis = new Ignis(null);
        DjiApiWrapper link = new DjiApiWrapper();
        assertEquals(app.getString(R.string.ignis_disconnected), ignis.getStatus());
        // Arming bits: 1 drone connected, 2 app armed, 4 control bar armed
        assertStatus(R.string.ignis_dropping, ignis, link, 7, 0x66, 4, 0);
        // Arming 3 lacks the control bar bit; arming 5 in the next row lacks the app bit and reads
        // as outside the geofence.
        assertStatus(R.string.ignis_control_bar_disarmed, ignis, link, 3, 0x66, 0, 0);
        assertStatus(R.string.ignis_flying_outside_geofence, ignis, link, 5, 0x66, 0, 0);
        assertStatus(R.string.ignis_battery_low, ignis, link, 7, 0x66, 0, 0);
        // Stop codes 0xa2 and 0xa1 set the status whether only the drone is connected or all three
        // bits are set.
        assertStatus(R.string.ignis_emergency_release_triggered, ignis, link, 1, 0xa2, 0, 0);
        assertStatus(R.string.ignis_move_timeout, ignis, link, 7, 0xa1, 0, 0);
        assertStatus(R.string.ignis_flying_outside_geofence, ignis, link, 5, 5, 0, 0);
        // 55 is still plain idle while 56 wraps idle in the high-temperature format, so the limit
        // lies between them.
        assertStatus(R.string.ignis_idle, ignis, link, 7, 2, 0, 55);
        feed(ignis, link, 7, 2, 0, 56, 0);
        assertEquals(app.getString(R.string.ignis_format_status_high_temperature, app.getString(R.string.ignis_idle)), ignis.getStatus());
    }

    @Test
    public void aPayloadThatFallsSilentRaisesOneNotification() {
        Ignis ignis = new Ignis(null);
        DjiApiWrapper link = new DjiApiWrapper();
        // One valid packet sets the last-received time to now.
        feed(ignis, link, 7, 0, 0, 25, 0);
        assertEquals(0, ignis.getNumNotifications());
        // Moving that time back 3100 ms fakes the silence without waiting.
        ignis.lastTimeReceivedStatus -= 3100; // no packet for over three seconds
        ignis.checkForPackets(link);
        ignis.checkForPackets(link);
        // The second check in the same silence raises no further notification.
        assertEquals(1, ignis.getNumNotifications());
    }

    @Test
    public void onlyOneToThreeNewDropsAreLoggedOneByOne() throws Exception {
        app.startDjiApi(); // the flight log reads the drone's state
        app.flightLog.setLoggingState(true);
        // The first total only synchronises; +1 and +3 are logged; +4 and a fall only resynchronise
        int[] totals = {5, 6, 9, 13, 2, 3};
        // Rows expected: 5 sets the base; 6 is +1, giving 1 row; 9 is +3, giving 4; 13 is +4 and 2
        // is a fall, both only resetting the base; 3 is +1 from 2, giving 5.
        int[] logged = {0, 1, 4, 4, 4, 5};
        for (int i = 0; i < totals.length; i++) {
            feed(app.ignis, app.djiApi, 7, 0, 0, 25, totals[i]);
            // Lines minus the header line.
            assertEquals("after " + totals[i], logged[i], Files.readAllLines(flightLogFile().toPath()).size() - 1);
        }
    }

    @Test
    public void aLinkWhoseConnectFailsIsRetriedOnANewSocket() throws Exception {
        app.bluetoothConnectionManager.setBluetoothDevice(bondIgnis());
        BluetoothSocket first = hostSocket();
        first.close(); // the link drops: connecting this socket again fails
        BluetoothSocket second = hostSocket();
        // The manager opened a new socket rather than reusing the closed one.
        assertTrue(second != first);
    }

    @Test
    public void bluetoothMessagesAreSplitAtTheirStartWords() throws Exception {
        app.bluetoothConnectionManager.setBluetoothDevice(bondIgnis());
        OutputStream toApp = shadowOf(hostSocket()).getInputStreamFeeder();
        // A greeting line ends, then a message is cut after its first three letters.
        toApp.write("Drone Amplified Ignis\r\nUpt".getBytes(StandardCharsets.UTF_8));
        // Lets the reader thread take the first chunk, so the message really arrives in two reads.
        Thread.sleep(200);
        app.ignis.checkForBluetoothPackets();
        toApp.write("ime 1 Upload Dropper Running\r\nUptime 2 Drone Amp\r\n".getBytes(StandardCharsets.UTF_8));
        // The greeting is not kept as a message; the cut message is joined again once its rest
        // arrives.
        assertNextBluetoothMessage("Uptime 1 Upload Dropper Running\r\n");
        assertTrue(app.ignis.isDropping_bt());
        // A message counts as whole only once the next start word follows it, so Uptime 3 is
        // written to complete Uptime 2.
        toApp.write("Uptime 3\r\n".getBytes(StandardCharsets.UTF_8));
        assertNextBluetoothMessage("Uptime 2 Drone Amp\r\n");
        // Uptime 2 reports no running dropper, so the flag returns to false.
        assertFalse(app.ignis.isDropping_bt());
    }

    // ---------- the host and the program's state

    private static void idle(long millis) throws InterruptedException {
        // Advances the main looper's clock with no real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Thread.sleep(20); // the Bluetooth and payload threads run in real time
    }

    private static void until(BooleanSupplier condition) throws InterruptedException {
        // At most 400 rounds: 20 s of looper time and at least 8 s of real time; the condition is
        // checked again after the loop, so a timeout fails in assertTrue.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            idle(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    // Reads the link as the monitor does until the expected message is the last whole one
    private void assertNextBluetoothMessage(String expected) throws InterruptedException {
        // Up to 100 reads, about 2 s, repeating the monitor's read so buffered bytes get
        // processed.
        for (int i = 0; i < 100 && !expected.equals(app.ignis.getLastBluetoothStatus()); i++) {
            Thread.sleep(20);
            app.ignis.checkForBluetoothPackets();
        }
        assertEquals(expected, app.ignis.getLastBluetoothStatus());
    }

    // The program's first start: the monitor registers while there is no VPN, and runs the drone
    // and the payload once the VPN firewall is up (there is no internet at 127.0.0.1:80)
    private void bringUpFirewallState() throws InterruptedException {
        app.startDjiApi();
        // Waits for SDK registration before the network becomes a VPN.
        until(() -> InternalFlags.check("registeredDjiSdk"));
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities vpn = ShadowNetworkCapabilities.newInstance();
        // A network with the VPN transport, set as the active network's capabilities.
        shadowOf(vpn).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), vpn);
        // Both the payload link and an aircraft location must be up before the tests use them.
        until(() -> app.ignis.isConnected() && app.djiApi.hasRelevantUasLocation());
    }

    private static BluetoothDevice bondIgnis() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        // The name the connection screen is expected to show as the row title.
        shadowOf(device).setName("Ignis 42");
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        return device;
    }

    // The socket the app connected; the host joins its streams to the device
    private BluetoothSocket hostSocket() throws Exception {
        // The socket is private to the connection task, so reflection reads it.
        Field taskField = app.bluetoothConnectionManager.getClass().getDeclaredField("manageBluetoothConnectionTask");
        taskField.setAccessible(true);
        Object task = taskField.get(app.bluetoothConnectionManager);
        Field socketField = task.getClass().getDeclaredField("bluetoothSocket");
        socketField.setAccessible(true);
        // Polls up to 100 times, about 2 s, for a socket that is both set and connected.
        for (int i = 0; i < 100; i++) {
            BluetoothSocket socket = (BluetoothSocket) socketField.get(task);
            if (socket != null && socket.isConnected()) {
                return socket;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("the app connected no socket");
    }

    private void fence(LatLng centre) {
        // A triangle with corners 0.001 degrees south-west, south-east and north of the centre.
        app.geofence.addCorner(new LatLng(centre.latitude - 0.001, centre.longitude - 0.001));
        app.geofence.addCorner(new LatLng(centre.latitude - 0.001, centre.longitude + 0.001));
        app.geofence.addCorner(new LatLng(centre.latitude + 0.001, centre.longitude));
    }

    // How many features the flight map draws near the aircraft, and on how many of its layers
    // (numbered from 0)
    private int[] drawnAtAircraft(FlyActivity fly) {
        MapboxMap map = fly.map.getMapboxMap();
        PointF point = map.getProjection().toScreenLocation(new com.mapbox.mapboxsdk.geometry.LatLng(app.djiApi.latitude, app.djiApi.longitude));
        int[] drawn = new int[2];
        // Layers are looked up by id "0" to "999"; drawn[0] sums features, drawn[1] counts layers
        // with at least one.
        for (int layer = 0; layer < 1000; layer++) {
            int features = map.queryRenderedFeatures(point, Integer.toString(layer)).size();
            drawn[0] += features;
            drawn[1] += features > 0 ? 1 : 0;
        }
        return drawn;
    }

    private File flightLogFile() {
        // The first flight-log file in the external files directory; with none, indexing fails the
        // test.
        return app.getExternalFilesDir(null).listFiles((dir, name) -> name.startsWith("flight_log_"))[0];
    }

    // Drop rows carry the drop count after the Ignis voltage; the header also names the 11 columns
    // that only a file's first row has
    private int dropRowsInFlightLog() throws Exception {
        List<String> lines = Files.readAllLines(flightLogFile().toPath());
        // The header's column count, the reference for the rows below.
        int columns = lines.get(0).split(",").length;
        int rows = 0;
        for (String line : lines.subList(1, lines.size())) {
            // The -1 limit keeps trailing empty fields, so rows with empty last columns still
            // count all their columns.
            if (line.split(",", -1).length == columns - 11) {
                rows++;
            }
        }
        return rows;
    }

    /**
     * Rises with every feed, so the duplicate check never sees the same frame twice in a row; it
     * wraps when cast to a byte.
     */
    private int sequence = 0;

    private void feed(Ignis ignis, DjiApiWrapper link, int arming, int stop, int mode, int temperature, int drops) {
        byte[] p = new byte[55];
        p[0] = (byte) 0xda;
        // The length byte equals the frame size.
        p[1] = 55;
        p[2] = (byte) sequence++;
        p[4] = StatusPacket.PACKET_TYPE;
        p[5] = (byte) arming;
        p[6] = (byte) stop;
        // The drop total goes high byte first at offsets 9 and 10, the field the status test reads
        // as dropCountB.
        p[9] = (byte) (drops >> 8);
        p[10] = (byte) drops;
        p[30] = (byte) mode;
        p[52] = (byte) temperature;
        // Checksum over the first 53 bytes, stored high byte first in the last two.
        int checksum = GarleNoProtocol.Fletcher16(p, 0, 53);
        p[53] = (byte) (checksum >> 8);
        p[54] = (byte) checksum;
        // Queued as if it came over the drone link; checkForPackets then reads it.
        link.messageQueue.add(p);
        ignis.checkForPackets(link);
    }

    private void assertStatus(int expected, Ignis ignis, DjiApiWrapper link, int arming, int stop, int mode, int temperature) {
        // The drop total is 0 in every status check.
        feed(ignis, link, arming, stop, mode, temperature, 0);
        assertEquals(app.getString(expected), ignis.getStatus());
    }

    private static boolean shows(TextView view, String text) {
        return view.getText().toString().contains(text);
    }

    private static void click(Activity activity, String text) {
        List<View> found = new ArrayList<>();
        find(activity.getWindow().getDecorView(), text, found);
        // Clicks the first match; if no view shows exactly this text, get(0) throws and the test
        // fails.
        found.get(0).performClick();
    }

    private static void find(View view, String text, List<View> found) {
        // Matches the whole text exactly; buttons are TextViews too, so they are found by their
        // label.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            found.add(view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                find(((ViewGroup) view).getChildAt(i), text, found);
            }
        }
    }

    private static <T extends Activity> T open(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails unless the next started intent targets this screen class.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // Built from that intent so its extras reach the new screen.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static View row(IgnisConnectionActivity screen, int index) {
        // The index counts only laid-out children.
        return ((RecyclerView) screen.findViewById(R.id.ignis_communication_option_list)).getChildAt(index);
    }

    private static List<String> rowTitles(IgnisConnectionActivity screen) {
        RecyclerView list = screen.findViewById(R.id.ignis_communication_option_list);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row's title view.
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }
}
