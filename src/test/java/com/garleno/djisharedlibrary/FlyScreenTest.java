/*
 * Exercises FlyActivity end to end under Robolectric. connectAndOpen resets the payload, grants
 * location, starts the DJI API, marks the network as VPN and waits for the internet test, then
 * builds the activity. Tests press views with tap, labelled buttons with tapText, and the map with
 * tapMap, which turns a latitude and longitude into a screen point and sends a down/up touch pair.
 * Virtual time moves through idle. waitForText and the drop test also sleep in real time, because
 * payload commands are paced by the wall clock. Results are read from the screen and from
 * app.djiApi, waypointsManager, geofence and ignis.
 */
package com.garleno.djisharedlibrary;

import android.Manifest;
import android.content.Context;
import android.graphics.PointF;
import android.graphics.SurfaceTexture;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garleno.flyingapp.FlightApplication;
import com.garleno.sharedlibrary.UserLocator;
import com.garleno.sharedlibrary.maps.LatLng;
import com.garleno.sharedlibrary.maps.Map;
import com.garleno.sharedlibrary.preferences.Preferences;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The flight screen over the simulated aircraft, the Ignis payload and the map stand-in, driven
 * through its layout's views and taps on the map view. The app reaches the connected state the
 * way the drone monitor takes it there: registration with the firewall off, then the VPN
 * firewall up and no internet.
 */
@RunWith(RobolectricTestRunner.class)
public class FlyScreenTest {
    /**
     * The application under test, cast from DjiStaticApp's instance. Tests read its djiApi,
     * waypointsManager, geofence and ignis.
     */
    FlightApplication app = (FlightApplication) DjiStaticApp.getInstance();
    /**
     * Rebuilt in connectAndOpen for each test, after the aircraft is connected.
     */
    FlyActivity fly;

    /**
     * Follows the same connection sequence as DroneSetupTest.connect, then builds FlyActivity so
     * that it starts already connected.
     */
    @Before
    public void connectAndOpen() throws Exception {
        // Called here as well as after each test, so the first test in a run also starts with a
        // fresh payload and metric units.
        resetPayload();
        UserLocator.stop();
        // Location permission is granted up front, so the user position that
        // mapShowsAircraftHomeAndUser simulates can reach the activity.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        app.startDjiApi();
        idle(500);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities vpn = ShadowNetworkCapabilities.newInstance();
        shadowOf(vpn).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), vpn);
        // Waits in real time for up to 1000 polls of 5 ms, about five seconds, because the
        // internet test does not run on the main looper. The assert below fails the test instead
        // of waiting forever.
        for (int i = 0; i < 1000 && !app.internetConnectionTester.hasTestedConnection(); i++) {
            Thread.sleep(5);
        }
        assertTrue(app.internetConnectionTester.hasTestedConnection());
        idle(500);
        // The activity is built only after the connection is established, so its first render
        // already reflects the connected aircraft.
        fly = Robolectric.buildActivity(FlyActivity.class).setup().get();
        idle(200);
    }

    @After
    public void resetPayload() throws Exception {
        // The payload device is one per process; a fresh one keeps tests apart.
        java.lang.reflect.Field instance = ignispayload.IgnisPayload.class.getDeclaredField("instance");
        // The instance field of IgnisPayload is private and static, so reflection with
        // setAccessible is needed to set it to null.
        instance.setAccessible(true);
        instance.set(null, null);
        // Units return to metric because statusBarShowsTheAircraft switches to imperial, and other
        // tests assert metric strings such as Dist 0 m.
        Preferences.setUnitsPreference(Preferences.METRIC);
    }

    /**
     * Before warm-up the status reads IMU preheating. Five seconds later it reads Motors off, and
     * the satellite count, signal bars, battery and distance match the simulated aircraft.
     */
    @Test
    public void statusBarShowsTheAircraft() {
        assertEquals("IMU preheating", text(R.id.uas_status));
        idle(5000);
        assertEquals("Motors off", text(R.id.uas_status));
        assertEquals(String.valueOf(app.djiApi.numGpsSatellites), text(R.id.num_gps_satellites));
        assertTrue(app.djiApi.numGpsSatellites >= 8);
        assertEquals(R.drawable.signal_bars_3, image(R.id.gps_signal_strength));
        assertEquals(R.drawable.signal_bars_5, image(R.id.controller_signal_strength));
        assertEquals(R.drawable.signal_bars_5, image(R.id.camera_signal_strength));
        assertEquals(R.drawable.battery_4, image(R.id.uas_battery));
        assertEquals("94%", text(R.id.uas_battery_percentage));
        assertEquals("Dist 0 m", text(R.id.distance));

        // Each status bar button is the parent of its icon. Opening one sub-menu closes the other,
        // and clicking the same button again closes its own.
        View batteryButton = (View) fly.findViewById(R.id.uas_battery).getParent();
        LinearLayout batteryMenu = (LinearLayout) fly.findViewById(R.id.uas_battery_sub_menu);
        batteryButton.performClick();
        assertEquals(View.VISIBLE, batteryMenu.getVisibility());
        assertEquals(2, batteryMenu.getChildCount());
        // The battery sub-menu holds two rows, each with a label and a value. The first row shows
        // 96% while the bar shows 94%.
        assertEquals("96%", ((TextView) ((ViewGroup) batteryMenu.getChildAt(0)).getChildAt(1)).getText().toString());
        ((View) fly.findViewById(R.id.gps_signal_strength).getParent()).performClick();
        assertEquals(View.GONE, batteryMenu.getVisibility());
        assertEquals(View.VISIBLE, fly.findViewById(R.id.gps_sub_menu).getVisibility());
        ((View) fly.findViewById(R.id.gps_signal_strength).getParent()).performClick();
        assertEquals(View.GONE, fly.findViewById(R.id.gps_sub_menu).getVisibility());

        // Switching to imperial mid-test changes the later strings, so altitude reads in feet and
        // vertical speed in mph.
        Preferences.setUnitsPreference(Preferences.IMPERIAL);
        takeOff();
        assertEquals("Flying", text(R.id.uas_status));
        assertEquals("Alt 4 ft", text(R.id.altitude));
        assertEquals("V.S. 0.0 mph", text(R.id.vertical_speed));
    }

    @Test
    public void mapShowsAircraftHomeAndUser() {
        // A GPS fix for the user is pushed through the shadow LocationManager. The home and
        // aircraft markers come from djiApi.
        Location user = new Location(LocationManager.GPS_PROVIDER);
        user.setLatitude(45.42);
        user.setLongitude(-75.69);
        user.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(user);
        idle(200);
        assertEquals(app.djiApi.homeLatitude, fly.homeLocation.getLatLng().latitude, 1e-9);
        assertEquals(app.djiApi.latitude, fly.uas.getLatLng().latitude, 1e-9);

        // The GPS sub-menu holds the centring buttons. The camera is moved elsewhere first so that
        // each centring button visibly changes it.
        tapText("GPS");
        fly.map.moveCamera(0, 0, 3, 0, 0);
        tap(R.id.center_map_on_user_button);
        assertEquals(45.42, fly.map.getCameraPosition().latitude, 1e-9);
        tap(R.id.center_map_on_home_button);
        assertEquals(app.djiApi.homeLongitude, fly.map.getCameraPosition().longitude, 1e-9);
        // Centring on home also sets the zoom to 18.
        assertEquals(18, fly.map.getCameraPosition().zoom, 1e-9);

        // After warm-up and takeoff, a single waypoint 0.0003° north is flown for 1500 ms. The
        // aircraft marker follows within 2e-5°, and the map can then centre on the aircraft.
        idle(5000);
        takeOff();
        tapText("Waypoints");
        tapMap(app.djiApi.latitude + 0.0003, app.djiApi.longitude);
        tap(R.id.spd_alt_waypoints);
        tap(R.id.start_waypoints);
        idle(1500);
        assertTrue(app.djiApi.latitude > app.djiApi.homeLatitude + 0.00005);
        assertEquals(app.djiApi.latitude, fly.uas.getLatLng().latitude, 2e-5);
        tapText("GPS");
        tap(R.id.center_map_on_uas_button);
        assertEquals(app.djiApi.latitude, fly.map.getCameraPosition().latitude, 2e-5);
    }

    /**
     * Flies a one-waypoint mission, then runs virtual time in 5 s steps, up to 600 of them, until
     * the status reads Going home. It then waits up to 100 s for the motors to stop and checks
     * that the aircraft landed at distance 0 from home.
     */
    @Test
    public void lowBatteryAwayFromHomeShowsGoingHome() {
        idle(5000);
        takeOff();
        tapText("Waypoints");
        tapMap(app.djiApi.latitude + 0.0003, app.djiApi.longitude);
        tap(R.id.spd_alt_waypoints);
        tap(R.id.start_waypoints);
        for (int i = 0; i < 600 && !"Going home".equals(text(R.id.uas_status)); i++) {
            idle(5000);
        }
        assertEquals("Going home", text(R.id.uas_status));
        for (int i = 0; i < 100 && app.djiApi.motorsOn; i++) {
            idle(1000);
        }
        assertEquals("Motors off", text(R.id.uas_status));
        assertEquals("Dist 0 m", text(R.id.distance));
    }

    @Test
    public void takeoffLandingAndStopApplyOnlyWhenTheyMay() {
        // The first takeoff tap comes before the 5000 ms warm-up and has no effect. Once the
        // aircraft is warm, takeoff is white and landing grey, and the two colours swap once it is
        // flying.
        tapText("RC");
        tap(R.id.auto_takeoff);
        idle(1000);
        assertEquals(false, app.djiApi.motorsOn);
        idle(4000);
        assertEquals(fly.white, color(R.id.auto_takeoff));
        assertEquals(fly.grey, color(R.id.auto_landing));
        tap(R.id.auto_takeoff);
        idle(3000);
        assertEquals(true, app.djiApi.flying);
        assertEquals(fly.grey, color(R.id.auto_takeoff));
        assertEquals(fly.white, color(R.id.auto_landing));
        tap(R.id.auto_landing);
        idle(300);
        // Stopping during an auto-landing holds the aircraft: its altitude stays above 0.5 and
        // changes by no more than 0.01 over another second.
        tap(R.id.stop_auto_takeoff_landing);
        idle(1000);
        double held = app.djiApi.altitude;
        assertTrue(held > 0.5);
        idle(1000);
        assertEquals(held, app.djiApi.altitude, 0.01);
        // A second landing runs to completion, and the motors switch off.
        tap(R.id.auto_landing);
        idle(3000);
        assertEquals(false, app.djiApi.motorsOn);
        assertEquals("Motors off", text(R.id.uas_status));
    }

    @Test
    public void videoFeedShowsMinimisesAndHides() {
        idle(2000);
        // The surface listener is called by hand to give the feed a surface. The feed then shows
        // at 0.3 scale, and each tap on the view toggles between full size (1) and 0.3.
        fly.cameraView.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 360);
        View feed = fly.findViewById(R.id.camera_scale_frame);
        assertEquals(View.VISIBLE, feed.getVisibility());
        assertEquals(0.3f, feed.getScaleX(), 1e-6);
        tap(R.id.camera_view);
        assertEquals(1f, feed.getScaleX(), 1e-6);
        tap(R.id.camera_view);
        assertEquals(0.3f, feed.getScaleX(), 1e-6);
        tapText("Video");
        assertEquals(fly.white, color(R.id.show_secondary_video_feed_button));
        // Hiding the feed closes the Video sub-menu as well. The secondary-feed button brings the
        // feed back.
        tap(R.id.hide_video_feed_button);
        assertEquals(View.GONE, feed.getVisibility());
        assertEquals(View.GONE, fly.findViewById(R.id.camera_sub_menu).getVisibility());
        tapText("Video");
        tap(R.id.show_secondary_video_feed_button);
        assertEquals(View.VISIBLE, feed.getVisibility());
    }

    @Test
    public void chaseModeFollowsTheAircraft() {
        idle(5000);
        takeOff();
        // Tapping the aircraft's own position on the map turns chase mode on, which shows a
        // spinning indicator. While the mission flies, the camera keeps the aircraft's longitude
        // and uses its yaw as the bearing.
        tapMap(app.djiApi.latitude, app.djiApi.longitude);
        ImageView indicator = (ImageView) fly.findViewById(R.id.chase_mode_indicator);
        assertEquals(View.VISIBLE, indicator.getVisibility());
        assertTrue(indicator.getAnimation() == fly.rotationAnimation && fly.rotationAnimation.hasStarted());
        tapText("Waypoints");
        tapMap(app.djiApi.latitude, app.djiApi.longitude + 0.0004);
        tap(R.id.spd_alt_waypoints);
        tap(R.id.start_waypoints);
        idle(1500);
        Map.CameraPosition camera = fly.map.getCameraPosition();
        assertEquals(app.djiApi.longitude, camera.longitude, 1e-9);
        assertEquals(app.djiApi.yaw, camera.bearing, 1e-9);
        // Requires the bearing to be more than 1 away from 0, so a camera left at bearing 0 cannot
        // pass the yaw check above by chance.
        assertNotEquals(0, camera.bearing, 1);
        // Tapping chase_mode_uas ends chase mode, hides the indicator and clears its animation.
        tap(R.id.chase_mode_uas);
        assertEquals(View.GONE, indicator.getVisibility());
        assertEquals(null, indicator.getAnimation());
    }

    /**
     * Builds a two-waypoint plan with map taps, checks the undo and redo labels and positions,
     * clears the plan and undoes the clear, then flies it.
     */
    @Test
    public void waypointsArePlannedAndFlown() {
        double lat = app.djiApi.latitude, lng = app.djiApi.longitude;
        tapText("Waypoints");
        tapMap(lat + 0.0002, lng);
        tapMap(lat + 0.0002, lng + 0.0002);
        assertEquals("Undo add waypoint", text(R.id.undo_waypoints));
        // Tapping an existing waypoint and then another spot moves that waypoint: waypoint 1 goes
        // from lat + 0.0002 to lat + 0.0001, and undo puts it back.
        tapMap(lat + 0.0002, lng + 0.0002);
        tapMap(lat + 0.0001, lng + 0.0002);
        assertEquals("Undo move waypoint", text(R.id.undo_waypoints));
        assertEquals(lat + 0.0001, app.waypointsManager.getWaypointsToStartExecution().get(1).position.latitude, 1e-6);
        tap(R.id.undo_waypoints);
        assertEquals("Redo move waypoint", text(R.id.redo_waypoints));
        assertEquals(lat + 0.0002, app.waypointsManager.getWaypointsToStartExecution().get(1).position.latitude, 1e-6);
        tap(R.id.redo_waypoints);
        tap(R.id.clear_waypoints);
        assertEquals(0, app.waypointsManager.getWaypointsToStartExecution().size());
        tap(R.id.undo_waypoints);
        assertEquals(2, app.waypointsManager.getWaypointsToStartExecution().size());

        tap(R.id.spd_alt_waypoints);
        // The speed and altitude menu estimates spheres. It shows 0 before any tap, and one to
        // nine after the map tap made in this menu.
        assertEquals("Estimated spheres: 0", text(R.id.estimated_spheres_text));
        tapMap(lat + 0.00015, lng + 0.0001);
        assertTrue(text(R.id.estimated_spheres_text).matches("Estimated spheres: [1-9]"));
        ((SeekBar) fly.findViewById(R.id.cruise_speed_seekbar)).setProgress(200);
        idle(100);
        // Progress 200 shows 10.0 m/s with a drop spacing of 24 m. The estimated time must be a
        // two-digit number of seconds.
        assertEquals("Cruise speed: 10.0 m/s", text(R.id.cruise_speed_text));
        assertEquals("Drop spacing: 24 m", text(R.id.drop_spacing_text));
        assertTrue(text(R.id.waypoints_estimated_time_text).matches("Time required: [1-9][0-9] s"));
        SeekBar altitudeBar = (SeekBar) fly.findViewById(R.id.altitude_seekbar);
        altitudeBar.setProgress(150);
        // Altitude progress 150 shows 65 m. The bar is set back to 0 before the mission is flown.
        assertEquals("Altitude: 65 m", text(R.id.altitude_text));
        altitudeBar.setProgress(0);

        idle(5000);
        // After warm-up the mission starts. Each waypoint reached leaves
        // getWaypointsToStartExecution, so the count goes from two to one after about 4 s and to
        // none after about 6.5 s.
        tap(R.id.start_waypoints);
        idle(500);
        assertEquals(View.VISIBLE, fly.findViewById(R.id.waypoint_status_menu).getVisibility());
        assertTrue(text(R.id.waypoint_status_display).startsWith("Start waypoint mission"));
        assertEquals("Flying waypoints", text(R.id.uas_status));
        idle(3500);
        assertEquals(1, app.waypointsManager.getWaypointsToStartExecution().size());
        idle(2500);
        assertEquals(0, app.waypointsManager.getWaypointsToStartExecution().size());
        // Stopping after the last waypoint leaves the aircraft flying rather than landing.
        tap(R.id.stop_waypoints);
        assertEquals("Flying", text(R.id.uas_status));
    }

    @Test
    public void geofenceCornersAreTappedIn() {
        double lat = app.djiApi.latitude, lng = app.djiApi.longitude;
        tap(R.id.ignis_button);
        tapText("Geofence");
        // Three taps in Geofence mode make a triangle around the aircraft. encloses includes the
        // aircraft's position but not a point 0.0003° north of it.
        tapMap(lat + 0.0002, lng - 0.0002);
        tapMap(lat + 0.0002, lng + 0.0002);
        tapMap(lat - 0.0002, lng);
        assertEquals("Undo add corner", text(R.id.undo_geofencing));
        assertTrue(app.geofence.encloses(new LatLng(lat, lng)));
        assertEquals(false, app.geofence.encloses(new LatLng(lat + 0.0003, lng)));
        // A corner has two rendered features while the geofence is being edited, one after the
        // Ignis menu closes, and none after the clear.
        assertEquals(2, featuresAt(lat + 0.0002, lng - 0.0002));
        tap(R.id.undo_geofencing);
        assertEquals("Redo add corner", text(R.id.redo_geofencing));
        assertTrue(app.geofence.encloses(new LatLng(lat + 0.0003, lng)));
        tap(R.id.redo_geofencing);
        // ignis_button toggles the Ignis menu: one press leaves geofence editing, and the next
        // returns to the menu.
        tap(R.id.ignis_button);
        assertEquals(1, featuresAt(lat + 0.0002, lng - 0.0002));
        tap(R.id.ignis_button);
        tapText("Geofence");
        tap(R.id.clear_geofence);
        assertEquals("Undo clear area", text(R.id.undo_geofencing));
        assertEquals(0, featuresAt(lat + 0.0002, lng - 0.0002));
    }

    @Test
    public void dropControlsDriveThePayload() throws Exception {
        // Drives the Ignis payload through start, stop, disarm, arm, drop and emergency release,
        // reading its status, drop count, temperature, voltage and icons from the Ignis menu.
        idle(1000);
        tap(R.id.ignis_button);
        assertEquals("Idle", text(R.id.ignis_status));
        assertEquals("25 °C", text(R.id.ignis_temperature));
        assertEquals("0", text(R.id.ignis_drop_count));
        assertEquals("12.60 V", text(R.id.ignis_battery_voltage));
        assertEquals(R.drawable.battery_4, image(R.id.ignis_battery_icon));
        assertEquals(R.drawable.ignition_sphere_icon, image(R.id.ignis_icon));
        tap(R.id.ignis_start);
        // waitForText is used wherever a command must reach the payload, because packet pacing
        // follows the wall clock rather than the looper.
        waitForText(R.id.ignis_status, "Dropping");
        idle(3000);
        assertTrue(text(R.id.ignis_drop_count).matches("[1-9]"));
        tap(R.id.ignis_stop);
        waitForText(R.id.ignis_status, "Idle");
        String dropCount = text(R.id.ignis_drop_count);
        idle(3000);
        // After stop, three more seconds leave the drop count unchanged.
        assertEquals(dropCount, text(R.id.ignis_drop_count));

        // Disarm holds while the monitor sends its packets: Drop drops nothing until Arm.
        tapText("Disarm");
        tapText("Drop");
        for (int i = 0; i < 5; i++) {
            // Each 210 ms sleep lets more than one 200 ms packet slot pass in real time, so over
            // five rounds the Drop command would have been sent if it were going to be.
            Thread.sleep(210);
            idle(500);
        }
        assertEquals(false, app.ignis.isArmed());
        assertEquals(dropCount, text(R.id.ignis_drop_count));
        tapText("Arm");
        tapText("Drop");
        waitForText(R.id.ignis_status, "Dropping");

        tap(R.id.ignis_emergency_release);
        View confirmation = fly.findViewById(R.id.ignis_emergency_release_sub_sub_menu);
        assertEquals(View.VISIBLE, confirmation.getVisibility());
        tap(R.id.ignis_emergency_release_yes);
        waitForText(R.id.ignis_status, "Emergency release triggered");
        assertEquals(R.drawable.ignition_sphere_icon_red, image(R.id.ignis_icon));
        assertEquals(fly.grey, color(R.id.ignis_start));
        // Real time passes before the check that the confirmation is hidden, the same way packets
        // are waited for.
        Thread.sleep(510);
        idle(100);
        assertEquals(View.GONE, confirmation.getVisibility());

        // The pack drains with time: four minutes later the icon shows a lower level.
        idle(4 * 60000);
        // Four minutes drain the pack from 12.60 V to 12.20 V, which changes the icon from
        // battery_4 to battery_3.
        assertEquals("12.20 V", text(R.id.ignis_battery_voltage));
        assertEquals(R.drawable.battery_3, image(R.id.ignis_battery_icon));
    }

    // What the map draws at the position: the features of every layer the app added there.
    int featuresAt(double latitude, double longitude) {
        // Queries the features rendered at the position's screen point in the layers named "0"
        // through "199". Layers with other ids are not counted.
        MapboxMap mapboxMap = fly.map.getMapboxMap();
        String[] layerIds = new String[200];
        for (int i = 0; i < layerIds.length; i++) {
            layerIds[i] = Integer.toString(i);
        }
        return mapboxMap.queryRenderedFeatures(mapboxMap.getProjection().toScreenLocation(new com.mapbox.mapboxsdk.geometry.LatLng(latitude, longitude)), layerIds).size();
    }

    // Command packets go out at most every 200 ms of the wall clock, which the looper's time outruns.
    void waitForText(int id, String expected) throws InterruptedException {
        // Up to 100 rounds of a 10 ms sleep plus 100 ms of looper time, about one second of wall
        // clock and ten of virtual time, before the assert fails.
        for (int i = 0; i < 100 && !expected.equals(text(id)); i++) {
            Thread.sleep(10);
            idle(100);
        }
        assertEquals(expected, text(id));
    }

    /**
     * Opens the RC sub-menu and taps auto takeoff, then waits 3000 ms. Callers idle through the
     * 5000 ms warm-up first, because takeoff before then has no effect.
     */
    void takeOff() {
        tapText("RC");
        tap(R.id.auto_takeoff);
        idle(3000);
    }

    /**
     * idleFor runs every task that falls due within the span, including tasks posted along the
     * way, in one call.
     */
    void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    void tap(int id) {
        // Clicks a view by id, then gives the click 100 ms of looper time.
        fly.findViewById(id).performClick();
        idle(100);
    }

    void tapText(String label) {
        // Searches the whole window depth-first, so if a label appears in two places the first one
        // found is clicked.
        findText(fly.getWindow().getDecorView(), label).performClick();
        idle(100);
    }

    static View findText(View view, String label) {
        // contentEquals compares the label with the view's CharSequence text whatever its concrete
        // type. The method returns null if no view matches.
        if (view instanceof TextView && label.contentEquals(((TextView) view).getText())) {
            // The status bar's buttons are the rows that hold their labels.
            return view.isClickable() ? view : (View) view.getParent();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    // A finger's tap on the map view where it shows the position.
    void tapMap(double latitude, double longitude) {
        MapboxMap mapboxMap = fly.map.getMapboxMap();
        // The touch goes to the first child of the map container, which receives the map gestures.
        View mapView = ((ViewGroup) fly.findViewById(R.id.map)).getChildAt(0);
        // The projection turns the position into the screen point where the map draws it, so the
        // tap lands there.
        PointF point = mapboxMap.getProjection().toScreenLocation(new com.mapbox.mapboxsdk.geometry.LatLng(latitude, longitude));
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, count as a single tap.
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, point.x, point.y, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, point.x, point.y, 0));
        idle(100);
    }

    String text(int id) {
        return ((TextView) fly.findViewById(id)).getText().toString();
    }

    int color(int id) {
        return ((TextView) fly.findViewById(id)).getCurrentTextColor();
    }

    int image(int id) {
        return shadowOf(((ImageView) fly.findViewById(id)).getDrawable()).getCreatedFromResId();
    }
}
