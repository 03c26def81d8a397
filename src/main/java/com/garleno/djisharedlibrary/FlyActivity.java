/*
 * Runs the flight screen: a map with aircraft and home markers, a video feed in a scalable frame,
 * and status bars with drop-down submenus for GPS, controller, camera, battery, waypoints,
 * geofencing and the ignis device. onCreate binds the views and seek bars once. render overrides
 * the base-class hook and, on each call, reads app.djiApi, app.ignis, app.waypointsManager,
 * app.geofence and UserLocator, then repaints text, icons and colours from their current values.
 * Each strip that covers the map keeps its own padding field, and updateMapPadding adds them into
 * map padding and moves the minimized feed, so any change to those fields must be followed by that
 * call. The public onClick handlers pass user actions on to the shared app objects.
 */
package com.garleno.djisharedlibrary;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.TextureView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garleno.sharedlibrary.BatteryDisplay;
import com.garleno.sharedlibrary.LatLngToMeters;
import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.UserLocator;
import com.garleno.sharedlibrary.maps.LatLng;
import com.garleno.sharedlibrary.maps.Map;
import com.garleno.sharedlibrary.maps.MapActivity;
import com.garleno.sharedlibrary.maps.PersistentMarker;

import java.util.LinkedList;
import java.util.ListIterator;

/**
 * Besides being the map screen, it listens for the camera TextureView's surface, because a video
 * feed can only be attached once that surface and its size are known.
 */
public class FlyActivity extends MapActivity implements TextureView.SurfaceTextureListener{
    /**
     * Pixel height of one drone status row, read from a dimension resource; reused as the padding
     * for the upper bar, for any open submenu and for the one-row sub-submenus.
     */
    int droneStatusBarHeight = 0;
    /**
     * Stays 0 until the lower bar has been laid out and measured by the runnable posted in
     * onCreate.
     */
    int lowerDroneStatusBarHeight = 0;
    /**
     * Shared application object; every drone, ignis, waypoint, geofence and formatting call in
     * this activity goes through it.
     */
    DjiStaticApp app = DjiStaticApp.getInstance();

    /**
     * One display row per aircraft battery in app.djiApi.aircraftBatteries; render grows or
     * shrinks this list to match that list's size on each call.
     */
    LinkedList<BatteryDisplay> batteryDisplays = new LinkedList<>();
    /**
     * Its centre is moved to the aircraft before each distance is measured in render, so the (0,
     * 0) start value is replaced before it is ever used.
     */
    LatLngToMeters distanceCalculator = new LatLngToMeters(0.0, 0.0);

    /**
     * The altitude seek bar spans 10 to 120 over 300 steps, so each step is 110 / 300, about 0.37
     * in the same units; the 300 is also the divisor in the cruise-speed mapping.
     */
    private static final double MIN_WAYPOINT_ALTITUDE = 10.0;
    private static final double MAX_WAYPOINT_ALTITUDE = 120.0;
    private static final double WAYPOINT_ALTITUDE_RESOLUTION = 300.0;
    /**
     * Recomputes the waypoint summary from the current cruise speed and the ignis drop interval;
     * it runs when the speed slider moves and on every render call, but not when the altitude
     * slider moves.
     */
    void updateWaypointMissionStats() {
        // Spacing is speed times the interval between drops; for example 7.5 × 2 gives 15 between
        // drops.
        double metersBetweenDrops = waypointCruiseSpeed * app.ignis.getTimeBetweenDrops();
        int numSpheresRequired = app.waypointsManager.getNumDrops(waypointCruiseSpeed, app.ignis.getTimeBetweenDrops());

        waypointEstimatedTimeText.setText(StaticApp.getStr(R.string.waypoints_format_time_required,
                app.unitFormatter.formatTime(app.waypointsManager.timeToComplete(waypointCruiseSpeed))));
        sphereSpacingText.setText(StaticApp.getStr(R.string.waypoints_format_drop_spacing, app.unitFormatter.formatDistance(metersBetweenDrops)));
        // The waypoints manager reports Integer.MAX_VALUE for a count it can't bound, and that
        // case is shown with the infinity string instead of a number.
        if(numSpheresRequired == Integer.MAX_VALUE) {
            estimatedSpheresRequiredText.setText(StaticApp.getStr(R.string.waypoints_format_estimated_spheres_required,
                    StaticApp.getStr(R.string.infinity_char)));
        }
        else {
            estimatedSpheresRequiredText.setText(StaticApp.getStr(R.string.waypoints_format_estimated_spheres_required, String.format("%d", numSpheresRequired)));
        }
    }

    /**
     * Fallback ARGB values for the enabled and disabled text colours; onCreate replaces both with
     * the colour resources.
     */
    int grey = 0xFF555555;
    int white = 0xFFFFFFFF;

    /**
     * While true the map follows the aircraft's position and yaw, and the chaseCameraUas overlay
     * takes the place of the uas marker.
     */
    private boolean chaseMode = false;
    /**
     * Only showSubMenus sets these two flags; they decide whether a map click edits waypoints,
     * adds a geofence corner or closes the menus.
     */
    boolean waypointsEnabled = false;
    boolean geofencingEnabled = false;
    /**
     * Each of these fields holds the pixels one strip currently covers on one side of the map; 0
     * means the strip is hidden or has not been measured yet.
     */
    private int statusBarBackgroundPaddingRequired = 0;
    private int upperDroneStatusBarPaddingRequired = 0;
    private int submenuPaddingRequired = 0;
    private int subsubmenuPaddingRequired = 0;
    private int waypointStatusDisplayPaddingRequired = 0;
    private int lowerDroneStatusBarPaddingRequired = 0;
    private int navigationBarBackgroundPaddingRequired = 0;
    private int rightNavigationBarBackgroundPaddingRequired = 0;
    /**
     * The last state applied to each button, kept so the setters change text colour only when the
     * state actually flips.
     */
    boolean autoTakeoffEnabled = false;
    boolean autoLandEnabled = false;
    /**
     * Starts true, but onSurfaceTextureAvailable ends by calling minimizeCamera, so the feed is
     * shown small once the surface exists.
     */
    boolean cameraMaximized = true;
    /**
     * The surface texture and its size stay unset, with -1 marking the size as unknown, until
     * onSurfaceTextureAvailable runs; the changeVideoFeed methods do nothing while the size is -1.
     */
    SurfaceTexture cameraViewSurfaceTexture = null;
    /**
     * Scale applied to the camera frame when minimized, so the feed is shown at 30% of its full
     * width and height.
     */
    float scalar = 0.3f;
    int cameraViewWidth = -1;
    int cameraViewHeight = -1;
    /**
     * Set by the two seek bars; the altitude is written to the waypoints and the speed is passed
     * to startWaypoints.
     */
    private double waypointAltitude;
    private double waypointCruiseSpeed = 0.0;
    /**
     * Time the user answered the emergency-release prompt; 0 means no answer is waiting for the
     * menu to close.
     */
    private long timeUserAnsweredIgnisEmergencyReleaseConfirmation = 0;


    /**
     * Both markers are created lazily in render on the first usable fix; uas is removed from the
     * map during chase mode and drawn again when chase mode stops.
     */
    PersistentMarker uas;
    PersistentMarker homeLocation;
    /**
     * Spins the chase-mode indicator; it is started in startChaseMode and cleared in
     * stopChaseMode.
     */
    RotateAnimation rotationAnimation;

    LinearLayout batterySubMenu;
    LinearLayout cameraSubMenu;
    LinearLayout controllerSubMenu;
    LinearLayout gpsSubMenu;
    LinearLayout ignisSubMenu;
    LinearLayout ignisEmergencyReleaseConfirmationMenu;
    LinearLayout ignisGeofencingMenu;
    LinearLayout waypointSubMenu;
    LinearLayout waypointSubSubMenu;
    LinearLayout waypointStatusMenu;


    FrameLayout statusBarBackground;
    FrameLayout navigationBarBackground;
    FrameLayout rightNavigationBarBackground;
    FrameLayout mapScaleFrame;
    FrameLayout cameraScaleFrame;

    TextView altitude;
    ImageView chaseCameraUas;
    ImageView chaseModeIndicator;
    TextView distance;
    ImageView gpsSignalStrength;
    ImageView controllerSignalStrength;
    ImageView videoSignalStrength;
    TextView horizontalSpeed;
    TextView verticalSpeed;
    ImageView ignisIcon;
    ImageView ignisBattery;
    ImageView uasBattery;
    TextView uasBatteryPercentage;
    TextView uasStatus;
    TextView numGpsSatellites;
    TextView ignisDropCount;
    TextView ignisBatteryVoltage;
    TextView ignisTemperature;
    TextView ignisStatus;
    TextView centerMapOnUserButton;
    TextView centerMapOnUasButton;
    TextView centerMapOnHomeButton;
    TextView showPrimaryVideoFeedButton;
    TextView showSecondaryVideoFeedButton;
    TextView autoTakeoffButton;
    TextView autoLandingButton;
    TextView ignisStartButton;
    TextView undoGeofenceButton;
    TextView redoGeofenceButton;
    TextView undoWaypointsButton;
    TextView redoWaypointsButton;
    TextView clearWaypointsButton;
    TextView sphereSpacingText;
    TextView estimatedSpheresRequiredText;
    TextView speedAltWaypointsButton;
    TextView cruiseSpeedText;
    TextView altitudeText;
    TextView startWaypointsButton;
    TextView waypointEstimatedTimeText;
    SeekBar cruiseSpeedSeekBar;
    SeekBar altitudeSeekBar;
    TextView waypointStatusDisplay;
    LinearLayout lowerDroneStatusBar;
    RelativeLayout ignisButton;

    TextureView cameraView;

    /**
     * Notification count seen on the previous render call; an increase opens the ignis submenu.
     */
    private int numIgnisNotifications;


    /**
     * Underlines the text of the view's own Paint, which is how buttons are styled across this
     * screen.
     */
    private void underlineTextView(TextView tv) {
        tv.getPaint().setUnderlineText(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        chaseModeIndicator = (ImageView)findViewById(R.id.chase_mode_indicator);
        chaseModeIndicator.setImageBitmap(app.chaseModeIndicatorImage);

        // A full turn about the view's own centre (0.5, 0.5 relative), at constant speed, every
        // 5000 ms, repeating without end.
        rotationAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotationAnimation.setInterpolator(new LinearInterpolator());
        rotationAnimation.setDuration(5000);
        rotationAnimation.setRepeatCount(Animation.INFINITE);

        chaseCameraUas = (ImageView)findViewById(R.id.chase_mode_uas);

        statusBarBackground = (FrameLayout)findViewById(R.id.status_bar_background);
        uasStatus = (TextView)findViewById(R.id.uas_status);
        gpsSignalStrength = (ImageView)findViewById(R.id.gps_signal_strength);
        controllerSignalStrength = (ImageView)findViewById(R.id.controller_signal_strength);
        videoSignalStrength = (ImageView)findViewById(R.id.camera_signal_strength);
        uasBattery = (ImageView)findViewById(R.id.uas_battery);
        numGpsSatellites = (TextView)findViewById(R.id.num_gps_satellites);
        uasBatteryPercentage = (TextView)findViewById(R.id.uas_battery_percentage);

        waypointSubMenu = (LinearLayout)findViewById(R.id.waypoint_sub_menu);
        undoWaypointsButton = (TextView)findViewById(R.id.undo_waypoints);
        underlineTextView(undoWaypointsButton);
        redoWaypointsButton = (TextView)findViewById(R.id.redo_waypoints);
        underlineTextView(redoWaypointsButton);
        clearWaypointsButton = (TextView)findViewById(R.id.clear_waypoints);
        underlineTextView(clearWaypointsButton);
        // These buttons are only styled here; their clicks reach the onClick handlers, so no field
        // is kept.
        underlineTextView((TextView)findViewById(R.id.spd_alt_waypoints));
        underlineTextView((TextView)findViewById(R.id.stop_waypoints));

        waypointSubSubMenu = (LinearLayout)findViewById(R.id.waypoint_speed_alt_sub_sub_menu);
        waypointEstimatedTimeText = (TextView)findViewById(R.id.waypoints_estimated_time_text);
        sphereSpacingText = (TextView)findViewById(R.id.drop_spacing_text);
        estimatedSpheresRequiredText = (TextView)findViewById(R.id.estimated_spheres_text);

        cruiseSpeedText = (TextView)findViewById(R.id.cruise_speed_text);
        cruiseSpeedSeekBar = (SeekBar)findViewById(R.id.cruise_speed_seekbar);
        // Each move of the slider updates the speed, its label and the waypoint summary together.
        cruiseSpeedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Updated before the label and summary, because both read the field.
                waypointCruiseSpeed = waypointCruiseSpeedFromProgress(progress);
                cruiseSpeedText.setText(StaticApp.getStr(R.string.waypoints_format_cruise_speed,
                        app.unitFormatter.formatSpeed(waypointCruiseSpeed)));
                // Spacing and sphere count depend on speed, so they are refreshed here as well as
                // in render.
                updateWaypointMissionStats();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Set after the listener is attached so a change of value fills in the speed label and
        // summary; 150 maps to 7.5.
        cruiseSpeedSeekBar.setProgress(150);


        altitudeText = (TextView)findViewById(R.id.altitude_text);
        altitudeSeekBar = (SeekBar)findViewById(R.id.altitude_seekbar);
        altitudeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The new altitude is pushed straight to every waypoint that is not executing, so
                // a mission already running keeps its altitude.
                waypointAltitude = waypointAltitudeFromProgress(progress);
                app.waypointsManager.setAltitudeOfAllNonexecutingWaypoints(waypointAltitude);

                altitudeText.setText(StaticApp.getStr(R.string.waypoints_format_altitude, app.unitFormatter.formatDistance(waypointAltitude)));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // Computed directly rather than through the listener; progress 0 gives the minimum
        // altitude of 10.
        waypointAltitude = waypointAltitudeFromProgress(0);
        altitudeText.setText(StaticApp.getStr(R.string.waypoints_format_altitude, app.unitFormatter.formatDistance(waypointAltitude)));

        speedAltWaypointsButton = (TextView)findViewById(R.id.spd_alt_waypoints);

        startWaypointsButton = (TextView)findViewById(R.id.start_waypoints);
        underlineTextView(startWaypointsButton);

        gpsSubMenu = (LinearLayout)findViewById(R.id.gps_sub_menu);
        centerMapOnUasButton = (TextView)findViewById(R.id.center_map_on_uas_button);
        underlineTextView(centerMapOnUasButton);
        centerMapOnHomeButton = (TextView)findViewById(R.id.center_map_on_home_button);
        underlineTextView(centerMapOnHomeButton);
        centerMapOnUserButton = (TextView)findViewById(R.id.center_map_on_user_button);
        underlineTextView(centerMapOnUserButton);

        controllerSubMenu = (LinearLayout)findViewById(R.id.controller_sub_menu);
        autoTakeoffButton = (TextView)findViewById(R.id.auto_takeoff);
        underlineTextView(autoTakeoffButton);
        autoLandingButton = (TextView)findViewById(R.id.auto_landing);
        underlineTextView(autoLandingButton);

        // The state is false and stays false here, so neither call changes a colour; render then
        // sets the real states on each call.
        setAutoTakeoffEnabled(false);
        setAutoLandingEnabled(false);

        underlineTextView((TextView)findViewById(R.id.stop_auto_takeoff_landing));

        cameraSubMenu = (LinearLayout)findViewById(R.id.camera_sub_menu);
        showPrimaryVideoFeedButton = (TextView)findViewById(R.id.show_primary_video_feed_button);
        underlineTextView(showPrimaryVideoFeedButton);
        showSecondaryVideoFeedButton = (TextView)findViewById(R.id.show_secondary_video_feed_button);
        underlineTextView(showSecondaryVideoFeedButton);
        underlineTextView((TextView)findViewById(R.id.hide_video_feed_button));

        batterySubMenu = (LinearLayout)findViewById(R.id.uas_battery_sub_menu);

        ignisSubMenu = (LinearLayout)findViewById(R.id.ignis_sub_menu);

        navigationBarBackground = (FrameLayout)findViewById(R.id.navigation_bar_background);
        rightNavigationBarBackground = (FrameLayout)findViewById(R.id.right_navigation_bar_background);


        mapScaleFrame = (FrameLayout)findViewById(R.id.map_scale_frame);
        cameraScaleFrame = (FrameLayout)findViewById(R.id.camera_scale_frame);

        cameraView = (TextureView)findViewById(R.id.camera_view);
        // Lets this activity receive the surface callbacks that start, size and tear down the
        // video feed.
        cameraView.setSurfaceTextureListener(this);

        // The upper drone status bar is always counted in the top padding, so its padding is set
        // from the start.
        droneStatusBarHeight = (int) getResources().getDimension(R.dimen.drone_status_bar_height);
        upperDroneStatusBarPaddingRequired = droneStatusBarHeight;

        ignisButton = (RelativeLayout)findViewById(R.id.ignis_button);
        // With ignis off, its button and the drop-related waypoint texts are removed from the
        // layout; render also skips all ignis updates in that case.
        if(!StaticApp.getInstance().ignisEnabled) {
            ignisButton.setVisibility(View.GONE);
            sphereSpacingText.setVisibility(View.GONE);
            estimatedSpheresRequiredText.setVisibility(View.GONE);
        }
        else {
            ignisButton.setVisibility(View.VISIBLE);
            sphereSpacingText.setVisibility(View.VISIBLE);
            estimatedSpheresRequiredText.setVisibility(View.VISIBLE);
        }
        ignisIcon = (ImageView)findViewById(R.id.ignis_icon);
        ignisStartButton = (TextView)findViewById(R.id.ignis_start);
        underlineTextView(ignisStartButton);
        underlineTextView((TextView)findViewById(R.id.ignis_stop));
        underlineTextView((TextView)findViewById(R.id.ignis_emergency_release));
        ignisBattery = (ImageView)findViewById(R.id.ignis_battery_icon);
        ignisDropCount = (TextView)findViewById(R.id.ignis_drop_count);
        ignisBatteryVoltage = (TextView)findViewById(R.id.ignis_battery_voltage);
        ignisStatus = (TextView)findViewById(R.id.ignis_status);
        ignisTemperature = (TextView)findViewById(R.id.ignis_temperature);
        // Starts from the current count so notifications that already exist don't pop the ignis
        // menu open on the first render.
        numIgnisNotifications = app.ignis.getNumNotifications();

        ignisEmergencyReleaseConfirmationMenu = (LinearLayout)findViewById(R.id.ignis_emergency_release_sub_sub_menu);
        underlineTextView((TextView)findViewById(R.id.ignis_emergency_release_yes));
        underlineTextView((TextView)findViewById(R.id.ignis_emergency_release_cancel));

        ignisGeofencingMenu = (LinearLayout)findViewById(R.id.ignis_geofencing_sub_sub_menu);
        undoGeofenceButton = (TextView)findViewById(R.id.undo_geofencing);
        underlineTextView(undoGeofenceButton);
        redoGeofenceButton = (TextView)findViewById(R.id.redo_geofencing);
        underlineTextView(redoGeofenceButton);
        underlineTextView((TextView)findViewById(R.id.clear_geofence));

        waypointStatusMenu = (LinearLayout)findViewById(R.id.waypoint_status_menu);
        waypointStatusDisplay = (TextView)findViewById(R.id.waypoint_status_display);

        lowerDroneStatusBar = (LinearLayout)findViewById(R.id.lower_drone_status_bar);
        // Posted so that it runs after the bar has been laid out; before layout getHeight would
        // report 0 and the map would be padded too little at the bottom.
        lowerDroneStatusBar.post(new Runnable() {
            @Override
            public void run() {
                lowerDroneStatusBarHeight = lowerDroneStatusBar.getHeight();
                lowerDroneStatusBarPaddingRequired = lowerDroneStatusBarHeight;
                updateMapPadding();
            }
        });
        horizontalSpeed = (TextView)findViewById(R.id.horizontal_speed);
        verticalSpeed = (TextView)findViewById(R.id.vertical_speed);
        distance = (TextView)findViewById(R.id.distance);
        altitude = (TextView)findViewById(R.id.altitude);

        // Replaces the fallback colours; every grey/white switch after this point uses the
        // resource values.
        grey = ContextCompat.getColor(this, R.color.grey);
        white = ContextCompat.getColor(this, R.color.white);
    }

    /**
     * Redraws the geofence, ignis drops and waypoints on this screen's map each time it comes to
     * the front; onPause removes the same three drawings.
     */
    @Override
    protected void onResume() {
        super.onResume();

        app.geofence.drawOnMap(map);
        app.ignis.drawDropsOnMap(map);
        app.waypointsManager.setMap(map);
    }

    @Override
    protected void onPause() {
        super.onPause();

        app.geofence.removeDrawing();
        app.ignis.removeDrawing();
        app.waypointsManager.removeDrawing();
    }

    /**
     * Top padding adds the system status bar, the upper drone bar, any open submenu and any
     * sub-submenu; the right side is the side navigation bar; the bottom adds the bottom
     * navigation bar, the lower drone bar and the waypoint status strip. For example 24 + 48 + 48
     * + 0 on top gives 120. The minimized feed is moved afterwards because its translation reads
     * the same fields.
     */
    private void updateMapPadding() {
        map.setPadding(0, statusBarBackgroundPaddingRequired + upperDroneStatusBarPaddingRequired + submenuPaddingRequired + subsubmenuPaddingRequired,
                            rightNavigationBarBackgroundPaddingRequired, navigationBarBackgroundPaddingRequired + lowerDroneStatusBarPaddingRequired + waypointStatusDisplayPaddingRequired);
        adjustMinimizedCameraFeedPosition();
    }

    /**
     * The navigation bar is padded on the right or at the bottom depending on rightNavigationBar,
     * and only that side's field is set; the other keeps its previous value.
     */
    @Override
    protected void onStatusBarRevealed() {
        statusBarBackground.setPadding(0, statusBarHeight, 0, 0);
        statusBarBackgroundPaddingRequired = statusBarHeight;

        if(rightNavigationBar) {
            rightNavigationBarBackgroundPaddingRequired = navigationBarHeight;
            rightNavigationBarBackground.setPadding(0, 0, navigationBarHeight, 0);
        }
        else {
            navigationBarBackgroundPaddingRequired = navigationBarHeight;
            navigationBarBackground.setPadding(0, navigationBarHeight, 0, 0);
        }
        updateMapPadding();
    }

    @Override
    protected void onStatusBarHidden() {
        statusBarBackground.setPadding(0, 0, 0, 0);
        navigationBarBackground.setPadding(0, 0, 0, 0);
        rightNavigationBarBackground.setPadding(0, 0, 0, 0);

        statusBarBackgroundPaddingRequired = 0;
        navigationBarBackgroundPaddingRequired = 0;
        rightNavigationBarBackgroundPaddingRequired = 0;

        updateMapPadding();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_fly;
    }

    @Override
    protected int getContainerId() {
        return R.id.map;
    }

    /**
     * Checked in order: waypoint editing takes the click first, then geofence editing, and
     * otherwise a tap on the map closes the menus.
     */
    @Override
    protected void onMapClick(LatLng latLng) {
        if(waypointsEnabled) {
            app.waypointsManager.onMapClick(latLng);
        }
        else if(geofencingEnabled) {
            app.geofence.addCorner(latLng);
        }
        else {
            hideAllMenus();
        }
    }

    /**
     * Only the aircraft marker is handled here: a tap closes the menus and toggles chase mode, and
     * true is returned for it alone.
     */
    @Override
    protected boolean onMarkerClick(PersistentMarker marker) {
        boolean returnValue = false;
        if (marker == uas) {
            hideAllMenus();
            if (chaseMode) {
                stopChaseMode();
            } else {
                startChaseMode();
            }
            returnValue = true;
        }
        return returnValue;
    }

    /**
     * Menus stay open while waypoints are being edited; the return value is false in every case.
     */
    @Override
    protected boolean onInfoWindowClick(PersistentMarker marker) {
        if(!waypointsEnabled) {
            hideAllMenus();
        }
        return false;
    }


    /**
     * Repaints the whole screen from live state on each call; the blink flag below is what makes
     * low battery icons flash across calls.
     */
    @Override
    protected void render() {
        long currentTime = System.currentTimeMillis();
        // Toggles every half second, used to blink low battery icons
        boolean blinkOn = ((currentTime/500) % 2) == 1;

        // All drone display depends on app.djiApi; when it is null, only placeholder text is
        // shown, in the else branch at the end.
        if(app.djiApi != null) {
            // Until a vehicle state has arrived, only the connection text is updated; markers and
            // takeoff/landing states are left as they are.
            if(app.djiApi.receivedVehicleState) {
                // The first true condition wins, so for example a disconnected aircraft shows
                // disconnected even if it also reports a compass error. Each branch also sets
                // which of auto takeoff and auto landing may be pressed.
                if(!app.djiApi.isConnected()) {
                    uasStatus.setText(StaticApp.getStr(R.string.status_disconnected));
                    setAutoLandingEnabled(false);
                    setAutoTakeoffEnabled(false);
                }
                else if(app.djiApi.hasCompassError()) {
                    uasStatus.setText(StaticApp.getStr(R.string.status_compass_error));
                    setAutoLandingEnabled(false);
                    setAutoTakeoffEnabled(false);
                }
                else if(app.djiApi.imuPreheating) {
                    uasStatus.setText(StaticApp.getStr(R.string.status_imu_preheating));
                    setAutoLandingEnabled(false);
                    setAutoTakeoffEnabled(false);
                }
                else if (!app.djiApi.motorsOn) {
                    uasStatus.setText(StaticApp.getStr(R.string.status_motors_off));
                    setAutoLandingEnabled(false);
                    setAutoTakeoffEnabled(true);
                }
                else if (app.djiApi.goingHome) {
                    uasStatus.setText(StaticApp.getStr(R.string.status_going_home));
                    setAutoLandingEnabled(true);
                    setAutoTakeoffEnabled(false);
                }
                else if(app.djiApi.isWaypointMissionExecuting()) {
                    uasStatus.setText(StaticApp.getStr(R.string.status_waypoints));
                    setAutoLandingEnabled(false);
                    setAutoTakeoffEnabled(false);
                }
                else if (app.djiApi.flying) {
                    uasStatus.setText(StaticApp.getStr(R.string.status_flying));
                    setAutoLandingEnabled(true);
                    setAutoTakeoffEnabled(false);
                }
                else {
                    uasStatus.setText(StaticApp.getStr(R.string.status_motors_on));
                    setAutoLandingEnabled(true);
                    setAutoTakeoffEnabled(true);
                }

                // The first usable fix moves the map to the aircraft at zoom 18 once; mapCentered
                // stops this from fighting the user's panning on later calls.
                if (app.djiApi.hasRelevantUasLocation()) {
                    if(!mapCentered) {
                        map.moveCamera(app.djiApi.latitude, app.djiApi.longitude, 18, 0, 0);
                        mapCentered = true;
                    }

                    if (uas == null) {
                        // Drawn above other markers (z 10) at half scale, with its icon centred
                        // and lying flat so the bearing turns it with the map.
                        uas = new PersistentMarker(app.djiApi.latitude, app.djiApi.longitude).icon(app.redArrowImage).flat().anchorCenter().zIndex(10.0).iconScale(0.5f);
                        map.drawMarker(uas);
                    }

                    // In chase mode the map follows the aircraft, and its bearing is set to the
                    // yaw so the map turns under the fixed overlay image.
                    if (chaseMode) {
                        Map.CameraPosition currentCameraPosition = map.getCameraPosition();
                        currentCameraPosition.tilt = 0;
                        currentCameraPosition.bearing = app.djiApi.yaw;
                        currentCameraPosition.longitude = app.djiApi.longitude;
                        currentCameraPosition.latitude = app.djiApi.latitude;
                        map.moveCamera(currentCameraPosition);

                        if (app.djiApi.motorsOn) {
                            // Angles arrive in degrees and are turned into radians, with roll
                            // negated; the exact render is used for the large overlay and the
                            // approximate one for the map marker.
                            Bitmap pitchedAndRolledAircraft = app.aircraftImageManipulator.pitchAndRollExact(app.djiApi.pitch * Math.PI / 180.0, -app.djiApi.roll * Math.PI / 180.0);
                            chaseCameraUas.setImageBitmap(pitchedAndRolledAircraft);
                        } else {
                            chaseCameraUas.setImageBitmap(app.aircraftImageMotorsOff);
                        }
                    } else {
                        if (app.djiApi.motorsOn) {
                            Bitmap pitchedAndRolledAircraft = app.aircraftImageManipulator.pitchAndRollApproximate(app.djiApi.pitch * Math.PI / 180.0, -app.djiApi.roll * Math.PI / 180.0);
                            uas.setIcon(pitchedAndRolledAircraft);
                        } else {
                            uas.setIcon(app.aircraftImageMotorsOff);
                        }
                        uas.moveTo(app.djiApi.latitude, app.djiApi.longitude);
                        uas.setBearing(app.djiApi.yaw);
                    }
                }
                // The home marker is created once and moved afterwards; it sits below the aircraft
                // marker (z 0) and is not clickable.
                if (app.djiApi.hasRelevantHomeLocation()) {
                    if (homeLocation == null) {
                        homeLocation = new PersistentMarker(app.djiApi.homeLatitude, app.djiApi.homeLongitude).icon(app.homePointImage).anchorCenter().zIndex(0.0).notClickable().iconScale(0.5f);
                        map.drawMarker(homeLocation);
                    } else {
                        homeLocation.moveTo(app.djiApi.homeLatitude, app.djiApi.homeLongitude);
                    }
                }
            }
            else if(!app.djiApi.isConnected()) {
                uasStatus.setText(StaticApp.getStr(R.string.status_disconnected));
            }
            else {
                uasStatus.setText(StaticApp.getStr(R.string.status_connected));
            }

            // Satellite count and signal bars are updated whether or not vehicle state has
            // arrived.
            numGpsSatellites.setText(String.format("%d", app.djiApi.numGpsSatellites));
            // Only strengths 0 to 5 are mapped; any other value leaves the previous icon in place.
            if (app.djiApi.gpsSignalStrength == 0) {
                gpsSignalStrength.setImageResource(R.drawable.signal_bars_0);
            } else if (app.djiApi.gpsSignalStrength == 1) {
                gpsSignalStrength.setImageResource(R.drawable.signal_bars_1);
            } else if (app.djiApi.gpsSignalStrength == 2) {
                gpsSignalStrength.setImageResource(R.drawable.signal_bars_2);
            } else if (app.djiApi.gpsSignalStrength == 3) {
                gpsSignalStrength.setImageResource(R.drawable.signal_bars_3);
            } else if (app.djiApi.gpsSignalStrength == 4) {
                gpsSignalStrength.setImageResource(R.drawable.signal_bars_4);
            } else if (app.djiApi.gpsSignalStrength == 5) {
                gpsSignalStrength.setImageResource(R.drawable.signal_bars_5);
            }

            // Percent is cut into six bands of about a sixth each; for example 40 falls at or
            // under 50 and shows two bars, and anything above 83 shows five.
            if (app.djiApi.uplinkAntennaPercent <= 16) {
                controllerSignalStrength.setImageResource(R.drawable.signal_bars_0);
            } else if (app.djiApi.uplinkAntennaPercent <= 33) {
                controllerSignalStrength.setImageResource(R.drawable.signal_bars_1);
            } else if (app.djiApi.uplinkAntennaPercent <= 50) {
                controllerSignalStrength.setImageResource(R.drawable.signal_bars_2);
            } else if (app.djiApi.uplinkAntennaPercent <= 66) {
                controllerSignalStrength.setImageResource(R.drawable.signal_bars_3);
            } else if (app.djiApi.uplinkAntennaPercent <= 83) {
                controllerSignalStrength.setImageResource(R.drawable.signal_bars_4);
            } else {
                controllerSignalStrength.setImageResource(R.drawable.signal_bars_5);
            }

            // Same six bands as the controller link, applied to the video downlink.
            if (app.djiApi.downlinkAntennaPercent <= 16) {
                videoSignalStrength.setImageResource(R.drawable.signal_bars_0);
            } else if (app.djiApi.downlinkAntennaPercent <= 33) {
                videoSignalStrength.setImageResource(R.drawable.signal_bars_1);
            } else if (app.djiApi.downlinkAntennaPercent <= 50) {
                videoSignalStrength.setImageResource(R.drawable.signal_bars_2);
            } else if (app.djiApi.downlinkAntennaPercent <= 66) {
                videoSignalStrength.setImageResource(R.drawable.signal_bars_3);
            } else if (app.djiApi.downlinkAntennaPercent <= 83) {
                videoSignalStrength.setImageResource(R.drawable.signal_bars_4);
            } else {
                videoSignalStrength.setImageResource(R.drawable.signal_bars_5);
            }

            // The lowest battery percentage sets the icon; from 25 up the bands alternate between
            // steady and blinking, and a blinking band flashes between the two icons next to it.
            // For example 30 is at or under 37, so it shows two bars and one bar in turn, while 20
            // shows one bar steadily and 5 blinks between one bar and empty.
            if (app.djiApi.minimumAircraftBatteryPercent <= 0) {
                uasBattery.setImageResource(R.drawable.battery_0);
            } else if (app.djiApi.minimumAircraftBatteryPercent <= 12) {
                if (blinkOn) {
                    uasBattery.setImageResource(R.drawable.battery_1);
                } else {
                    uasBattery.setImageResource(R.drawable.battery_0);
                }
            } else if (app.djiApi.minimumAircraftBatteryPercent < 25) {
                uasBattery.setImageResource(R.drawable.battery_1);
            } else if (app.djiApi.minimumAircraftBatteryPercent <= 37) {
                if (blinkOn) {
                    uasBattery.setImageResource(R.drawable.battery_2);
                } else {
                    uasBattery.setImageResource(R.drawable.battery_1);
                }
            } else if (app.djiApi.minimumAircraftBatteryPercent < 50) {
                uasBattery.setImageResource(R.drawable.battery_2);
            } else if (app.djiApi.minimumAircraftBatteryPercent <= 62) {
                if (blinkOn) {
                    uasBattery.setImageResource(R.drawable.battery_3);
                } else {
                    uasBattery.setImageResource(R.drawable.battery_2);
                }
            } else if (app.djiApi.minimumAircraftBatteryPercent < 75) {
                uasBattery.setImageResource(R.drawable.battery_3);
            } else if (app.djiApi.minimumAircraftBatteryPercent <= 87) {
                if (blinkOn) {
                    uasBattery.setImageResource(R.drawable.battery_4);
                } else {
                    uasBattery.setImageResource(R.drawable.battery_3);
                }
            } else {
                uasBattery.setImageResource(R.drawable.battery_4);
            }
            uasBatteryPercentage.setText(StaticApp.getStr(R.string.format_percentage, app.djiApi.minimumAircraftBatteryPercent));

            // New rows are added with their index as position, and extra rows are removed from the
            // end, so row i always shows battery i.
            while (app.djiApi.aircraftBatteries.size() > batteryDisplays.size()) {
                batteryDisplays.add(new BatteryDisplay(this, batterySubMenu, batteryDisplays.size()));
            }
            while (batteryDisplays.size() > app.djiApi.aircraftBatteries.size()) {
                BatteryDisplay removedBatteryDisplay = batteryDisplays.removeLast();
                removedBatteryDisplay.remove();
            }
            // Runs only after the two loops above, so both lists have the same length and get(i)
            // is in range.
            int i = 0;
            for (ListIterator<BatteryDisplay> batteryDisplayIterator = batteryDisplays.listIterator(); batteryDisplayIterator.hasNext(); ) {
                BatteryDisplay batteryDisplay = batteryDisplayIterator.next();
                batteryDisplay.setBatteryPercentage(this, app.djiApi.aircraftBatteries.get(i).energyPercentRemaining, blinkOn);
                i++;
            }

            // Centre buttons are grey while there is no usable location to centre on; their click
            // handlers check the same condition and do nothing then.
            if(app.djiApi.hasRelevantUasLocation()) {
                centerMapOnUasButton.setTextColor(white);
            }
            else {
                centerMapOnUasButton.setTextColor(grey);
            }
            if(app.djiApi.hasRelevantHomeLocation()) {
                centerMapOnHomeButton.setTextColor(white);
            }
            else {
                centerMapOnHomeButton.setTextColor(grey);
            }


            // A feed counts as live if a frame arrived within the last 1000 ms; otherwise its
            // button is greyed.
            if(currentTime - app.djiApi.lastTimePrimaryVideoReceived > 1000) {
                showPrimaryVideoFeedButton.setTextColor(grey);
            }
            else {
                showPrimaryVideoFeedButton.setTextColor(white);
            }

            if(currentTime - app.djiApi.lastTimeSecondaryVideoReceived > 1000) {
                showSecondaryVideoFeedButton.setTextColor(grey);
            }
            else {
                showSecondaryVideoFeedButton.setTextColor(white);
            }

            // Horizontal speed is the length of the X/Y velocity; for example 3 and 4 give 5.
            // Vertical speed is shown as the negated Z velocity.
            horizontalSpeed.setText(StaticApp.getStr(R.string.format_horizontal_speed, app.unitFormatter.formatSpeed(Math.sqrt(app.djiApi.velocityX * app.djiApi.velocityX + app.djiApi.velocityY * app.djiApi.velocityY))));
            verticalSpeed.setText(StaticApp.getStr(R.string.format_vertical_speed, app.unitFormatter.formatSpeed(-app.djiApi.velocityZ)));

            altitude.setText(StaticApp.getStr(R.string.format_altitude, app.unitFormatter.formatDistance(app.djiApi.altitude)));

            // The distance to home needs both fixes; if either is missing, the unknown-distance
            // text is shown.
            if (app.djiApi.hasRelevantUasLocation()) {
                distanceCalculator.updateCenter(app.djiApi.latitude, app.djiApi.longitude);
                if (app.djiApi.hasRelevantHomeLocation()) {
                    distance.setText(StaticApp.getStr(R.string.format_distance, app.unitFormatter.formatDistance(distanceCalculator.distance(app.djiApi.latitude, app.djiApi.longitude, app.djiApi.homeLatitude, app.djiApi.homeLongitude))));
                } else {
                    distance.setText(StaticApp.getStr(R.string.format_distance, app.unitFormatter.formatUnknownDistance()));
                }
            } else {
                distance.setText(StaticApp.getStr(R.string.format_distance, app.unitFormatter.formatUnknownDistance()));
            }

            // The status strip shows for 5000 ms after the last start-status update, and only
            // while a mission is starting or executing. It switches between VISIBLE and INVISIBLE,
            // so the view keeps its laid-out height for the padding.
            if (currentTime - app.djiApi.getStartWaypointsStatusTimeMillis() < 5000 && (app.djiApi.isWaypointMissionStarting() || app.djiApi.isWaypointMissionExecuting())) {
                waypointStatusDisplay.setText(app.djiApi.getStartWaypointsStatus());
                if (waypointStatusMenu.getVisibility() == View.INVISIBLE) {
                    waypointStatusMenu.setVisibility(View.VISIBLE);
                    waypointStatusDisplayPaddingRequired = waypointStatusMenu.getHeight();
                    updateMapPadding();
                }
            } else if (waypointStatusMenu.getVisibility() == View.VISIBLE) {
                waypointStatusMenu.setVisibility(View.INVISIBLE);
                waypointStatusDisplayPaddingRequired = 0;
                updateMapPadding();
            }

        }
        else {
            // No drone API object: status and readouts fall back to their unknown forms.
            uasStatus.setText(StaticApp.getStr(R.string.status_disconnected));
            horizontalSpeed.setText(app.unitFormatter.formatUnknownSpeed());
            verticalSpeed.setText(app.unitFormatter.formatUnknownSpeed());
            distance.setText(app.unitFormatter.formatUnknownDistance());
            altitude.setText(app.unitFormatter.formatUnknownDistance());
        }

        if(app.ignisEnabled) {
            // Hard error stop takes precedence over abnormal stop; the colours are opaque red,
            // yellow and white.
            if(app.ignis.isHardErrorStop()) {
                ignisStatus.setTextColor(0xffff0000);
            }
            else if(app.ignis.isAbnormalStop()) {
                ignisStatus.setTextColor(0xffffff00);
            }
            else {
                ignisStatus.setTextColor(0xffffffff);
            }

            // The start button's colour is only a hint; onClickStartDropping calls dropGroup
            // without checking this condition.
            if (app.ignis.canStartDropping()) {
                ignisStartButton.setTextColor(white);
            } else {
                ignisStartButton.setTextColor(grey);
            }

            // Red condition wins over yellow, and the icon and drop count always change colour
            // together.
            if (app.ignis.isConditionRed()) {
                ignisIcon.setImageResource(R.drawable.ignition_sphere_icon_red);
                ignisDropCount.setTextColor(0xffff0000);
            } else if (app.ignis.isConditionYellow()) {
                ignisIcon.setImageResource(R.drawable.ignition_sphere_icon_yellow);
                ignisDropCount.setTextColor(0xffffff00);
            } else {
                ignisIcon.setImageResource(R.drawable.ignition_sphere_icon);
                ignisDropCount.setTextColor(0xffffffff);
            }

            if (app.ignis.isRedTemperature()) {
                ignisTemperature.setTextColor(0xffff0000);
            } else if (app.ignis.isYellowTemperature()) {
                ignisTemperature.setTextColor(0xffffff00);
            } else {
                ignisTemperature.setTextColor(0xffffffff);
            }

            // One full turn per second since dropping started; for example 1500 ms gives 540
            // degrees, which looks the same as 180.
            if (app.ignis.isDropping()) {
                ignisIcon.setRotation(((currentTime - app.ignis.timeDroppingStarted) * 360) / 1000);
            } else {
                ignisIcon.setRotation(0);
            }

            if(app.ignis.knowsTemperature()) {
                ignisTemperature.setText(app.unitFormatter.formatTemperature(app.ignis.getTemperatureCelsius()));
            }
            else {
                ignisTemperature.setText(app.unitFormatter.formatUnknownTemperature());
            }

            if(app.ignis.isConnected()) {
                ignisDropCount.setText(String.format("%d", app.ignis.getDropCount()));
            }
            else {
                ignisDropCount.setText(StaticApp.getStr(R.string.unknown_char));
            }

            // Voltage is mapped between 11.3 and 12.6 in eight equal steps of 0.1625, in the same
            // steady and blinking pattern as the aircraft battery. For example 11.5 is above
            // 11.4625 and at or under 11.625, so it shows one bar steadily; 12.0 shows two bars
            // blinking to three.
            double ignisBatteryVolts = app.ignis.getBatteryVoltage();
            ignisBatteryVoltage.setText(StaticApp.getStr(R.string.format_volts, ignisBatteryVolts));
            double minimumVoltage = 11.3;
            double maximumVoltage = 12.6;
            double stepVoltage = (maximumVoltage - minimumVoltage)/8.0;
            if(ignisBatteryVolts <= minimumVoltage) {
                ignisBattery.setImageResource(R.drawable.battery_0);
            }
            else if(ignisBatteryVolts <= minimumVoltage + stepVoltage) {
                if(blinkOn) {
                    ignisBattery.setImageResource(R.drawable.battery_1);
                }
                else {
                    ignisBattery.setImageResource(R.drawable.battery_0);
                }
            }
            else if(ignisBatteryVolts <= minimumVoltage + 2.0*stepVoltage) {
                ignisBattery.setImageResource(R.drawable.battery_1);
            }
            else if(ignisBatteryVolts <= minimumVoltage + 3.0*stepVoltage) {
                if(blinkOn) {
                    ignisBattery.setImageResource(R.drawable.battery_2);
                }
                else {
                    ignisBattery.setImageResource(R.drawable.battery_1);
                }
            }
            else if(ignisBatteryVolts <= minimumVoltage + 4.0*stepVoltage) {
                ignisBattery.setImageResource(R.drawable.battery_2);
            }
            else if(ignisBatteryVolts <= minimumVoltage + 5.0*stepVoltage) {
                if(blinkOn) {
                    ignisBattery.setImageResource(R.drawable.battery_3);
                }
                else {
                    ignisBattery.setImageResource(R.drawable.battery_2);
                }
            }
            else if(ignisBatteryVolts <= minimumVoltage + 6.0*stepVoltage) {
                ignisBattery.setImageResource(R.drawable.battery_3);
            }
            else if(ignisBatteryVolts <= minimumVoltage + 7.0*stepVoltage) {
                if(blinkOn) {
                    ignisBattery.setImageResource(R.drawable.battery_4);
                }
                else {
                    ignisBattery.setImageResource(R.drawable.battery_3);
                }
            }
            else {
                ignisBattery.setImageResource(R.drawable.battery_4);
            }

            ignisStatus.setText(app.ignis.getStatus());

            // The emergency-release prompt closes from here, so its closing delay is only as exact
            // as the render calls.
            checkIgnisEmergencyReleaseConfirmationMenu();

            // Any new notification since the last call opens the ignis submenu and closes the
            // others; the count is then stored for the next comparison.
            if (app.ignis.getNumNotifications() > numIgnisNotifications) {
                showSubMenus(ignisSubMenu, null);
            }
            numIgnisNotifications = app.ignis.getNumNotifications();
        }

        // Undo/redo labels come from the waypoints manager, and the buttons are greyed when there
        // is nothing to undo or redo.
        undoWaypointsButton.setText(app.waypointsManager.formatUndoText());
        redoWaypointsButton.setText(app.waypointsManager.formatRedoText());
        if(app.waypointsManager.undoAvailable()) {
            undoWaypointsButton.setTextColor(white);
        }
        else {
            undoWaypointsButton.setTextColor(grey);
        }
        if(app.waypointsManager.redoAvailable()) {
            redoWaypointsButton.setTextColor(white);
        }
        else {
            redoWaypointsButton.setTextColor(grey);
        }

        // Uses the shared UserLocator, so this button reflects the phone's location even without a
        // drone API.
        if(UserLocator.hasRelevantUserLocation()) {
            centerMapOnUserButton.setTextColor(white);
        }
        else {
            centerMapOnUserButton.setTextColor(grey);
        }

        // Same undo/redo colouring as the waypoints, applied to the geofence.
        undoGeofenceButton.setText(app.geofence.formatUndoText());
        redoGeofenceButton.setText(app.geofence.formatRedoText());
        if(app.geofence.undoAvailable()) {
            undoGeofenceButton.setTextColor(white);
        }
        else {
            undoGeofenceButton.setTextColor(grey);
        }
        if(app.geofence.redoAvailable()) {
            redoGeofenceButton.setTextColor(white);
        }
        else {
            redoGeofenceButton.setTextColor(grey);
        }

        // Refreshed on each call so that a change in the waypoints or in the ignis drop interval
        // shows up without moving a slider.
        updateWaypointMissionStats();

        // The base class's render runs last, after this screen's views are updated.
        super.render();
    }

    /**
     * Opens one submenu and at most one sub-submenu, hides all others, sets the mode flags and
     * recomputes map padding. Passing null for both closes everything. Waypoint editing is enabled
     * only while the waypoint submenu is the one shown.
     */
    void showSubMenus(LinearLayout subMenu, LinearLayout subSubMenu) {
        if(subMenu != waypointSubMenu) {
            waypointSubMenu.setVisibility(View.GONE);
            waypointsEnabled = false;
        }
        else {
            waypointsEnabled = true;
        }

        if(subMenu != controllerSubMenu) {
            controllerSubMenu.setVisibility(View.GONE);
        }
        if(subMenu != gpsSubMenu) {
            gpsSubMenu.setVisibility(View.GONE);
        }
        if(subMenu != cameraSubMenu) {
            cameraSubMenu.setVisibility(View.GONE);
        }
        if(subMenu != batterySubMenu) {
            batterySubMenu.setVisibility(View.GONE);
        }
        if(subMenu != ignisSubMenu) {
            ignisSubMenu.setVisibility(View.GONE);
        }
        // An open submenu adds one drone-status-bar height of top padding.
        if(subMenu != null) {
            subMenu.setVisibility(View.VISIBLE);
            submenuPaddingRequired = droneStatusBarHeight;
        }
        else {
            submenuPaddingRequired = 0;
        }

        // Reset first so that closing every sub-submenu removes its padding; if several matched,
        // the later checks below would overwrite it.
        subsubmenuPaddingRequired = 0;
        if(subSubMenu == waypointSubSubMenu) {
            waypointSubSubMenu.setVisibility(View.VISIBLE);
            // Unlike the one-row menus, this panel's padding is its measured height.
            subsubmenuPaddingRequired = waypointSubSubMenu.getHeight();
        }
        else {
            waypointSubSubMenu.setVisibility(View.GONE);
        }
        if(subSubMenu == ignisEmergencyReleaseConfirmationMenu) {
            ignisEmergencyReleaseConfirmationMenu.setVisibility(View.VISIBLE);
            subsubmenuPaddingRequired = droneStatusBarHeight;
        }
        else {
            ignisEmergencyReleaseConfirmationMenu.setVisibility(View.GONE);
        }
        // Geofence editing and geofence marker visibility follow this menu exactly: showing it
        // enables corner placement and markers, and any other call turns both off.
        if(subSubMenu == ignisGeofencingMenu) {
            ignisGeofencingMenu.setVisibility(View.VISIBLE);
            subsubmenuPaddingRequired = droneStatusBarHeight;
            geofencingEnabled = true;
            app.geofence.showMarkers();
        }
        else {
            ignisGeofencingMenu.setVisibility(View.GONE);
            geofencingEnabled = false;
            app.geofence.hideMarkers();
        }

        // Must run after the padding fields above are set, since it reads them.
        updateMapPadding();
    }
    void hideAllMenus() {
        showSubMenus(null, null);
    }
    /**
     * A second tap on the button of an open submenu closes all menus instead of reopening it.
     */
    void toggleSubMenu(LinearLayout subMenu) {
        if(subMenu.getVisibility() == View.VISIBLE) {
            showSubMenus(null, null);
        }
        else {
            showSubMenus(subMenu, null);
        }
    }


    public void onClickDroneStatusButton(View view) {
        showSubMenus(null, null);
    }
    public void onClickGpsButton(View view) {
        toggleSubMenu(gpsSubMenu);
    }
    public void onClickControllerButton(View view) {
        toggleSubMenu(controllerSubMenu);
    }
    public void onClickCameraButton(View view) {
        toggleSubMenu(cameraSubMenu);
    }
    public void onClickUasBatteryButton(View view) {
        toggleSubMenu(batterySubMenu);
    }
    public void onClickIgnisButton(View view) {
        toggleSubMenu(ignisSubMenu);
    }
    public void onClickWaypoints(View view) {
        toggleSubMenu(waypointSubMenu);
    }

    /**
     * The colour changes only when the state flips, so calling this with the same value on every
     * render is cheap.
     */
    private void setAutoTakeoffEnabled(boolean autoTakeoffEnabled) {
        if(!this.autoTakeoffEnabled && autoTakeoffEnabled) {
            autoTakeoffButton.setTextColor(white);
        }
        else if(this.autoTakeoffEnabled && !autoTakeoffEnabled) {
            autoTakeoffButton.setTextColor(grey);
        }
        this.autoTakeoffEnabled = autoTakeoffEnabled;
    }
    /**
     * The press is ignored unless render last marked takeoff as allowed.
     */
    public void onClickAutoTakeoff(View view) {
        if(app.djiApi != null) {
            if(autoTakeoffEnabled) {
                app.djiApi.startAutoTakeoff();
            }
        }
    }
    private void setAutoLandingEnabled(boolean autoLandEnabled) {
        if(!this.autoLandEnabled && autoLandEnabled) {
            autoLandingButton.setTextColor(white);
        }
        else if(this.autoLandEnabled && !autoLandEnabled) {
            autoLandingButton.setTextColor(grey);
        }
        this.autoLandEnabled = autoLandEnabled;
    }
    /**
     * The press is ignored unless render last marked landing as allowed.
     */
    public void onClickAutoLand(View view) {
        if(app.djiApi != null) {
            if(autoLandEnabled) {
                app.djiApi.startAutoLand();
            }
        }
    }


    /**
     * Cancels both automatic landing and takeoff, whichever one is running.
     */
    public void onClickStop(View view) {
        if(app.djiApi != null) {
            app.djiApi.stopAutoLand();
            app.djiApi.stopAutoTakeoff();
        }
    }


    public void maximizeCamera() {
        cameraScaleFrame.setScaleY(1);
        cameraScaleFrame.setScaleX(1);

        cameraMaximized = true;
        adjustMinimizedCameraFeedPosition();
    }
    /**
     * bringToFront draws the shrunken feed above the map; the scale shrinks it toward the pivot
     * set in adjustMinimizedCameraFeedPosition.
     */
    public void minimizeCamera() {
        cameraScaleFrame.setScaleY(scalar);
        cameraScaleFrame.setScaleX(scalar);
        cameraScaleFrame.bringToFront();

        cameraMaximized = false;
        adjustMinimizedCameraFeedPosition();
    }
    /**
     * Tapping the feed closes the menus and switches between full size and the small corner view.
     */
    public void onClickCameraView(View view) {
        hideAllMenus();
        if(cameraMaximized) {
            minimizeCamera();
        }
        else {
            maximizeCamera();
        }
    }

    /**
     * Stores the surface and its size so the changeVideoFeed methods can run, then picks a feed
     * and shows it minimized.
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        cameraViewSurfaceTexture = surface;
        cameraViewWidth = width;
        cameraViewHeight = height;
        adjustMinimizedCameraFeedPosition();
        // Pins the map's scale pivot to its bottom-right corner.
        mapScaleFrame.setPivotX(mapScaleFrame.getWidth());
        mapScaleFrame.setPivotY(mapScaleFrame.getHeight());

        // Picks the primary feed if a frame came within 5000 ms, otherwise the secondary on the
        // same test, otherwise no feed.
        if(app.djiApi != null) {
            if (System.currentTimeMillis() - app.djiApi.lastTimePrimaryVideoReceived < 5000) {
                changeVideoFeedPrimary();
            } else if (System.currentTimeMillis() - app.djiApi.lastTimeSecondaryVideoReceived < 5000) {
                changeVideoFeedSecondary();
            } else {
                changeVideoFeedNone();
            }
        }
        else {
            changeVideoFeedNone();
        }
        minimizeCamera();
    }
    /**
     * The pivot is the frame's bottom-right corner, so scaling to 0.3 leaves the feed in that
     * corner. When minimized, it is moved left by the side navigation bar and up by the bottom
     * strips; for example a 48 px navigation bar and a 60 px lower drone bar give a Y translation
     * of -108.
     */
    public void adjustMinimizedCameraFeedPosition() {
        cameraScaleFrame.setPivotX(cameraScaleFrame.getWidth());
        cameraScaleFrame.setPivotY(cameraScaleFrame.getHeight());

        if(cameraMaximized) {
            cameraScaleFrame.setTranslationX(0);
            cameraScaleFrame.setTranslationY(0);
        }
        else {
            cameraScaleFrame.setTranslationX(-rightNavigationBarBackgroundPaddingRequired);
            cameraScaleFrame.setTranslationY(-navigationBarBackgroundPaddingRequired - lowerDroneStatusBarPaddingRequired - waypointStatusDisplayPaddingRequired);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    /**
     * Detaches both feeds from the surface; returning false tells TextureView not to release the
     * SurfaceTexture itself.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        if(app.djiApi != null) {
            app.djiApi.removePrimaryVideoDisplay();
            app.djiApi.removeSecondaryVideoDisplay();
        }
        return false;
    }

    /**
     * Recentres north-up and flat at zoom 18, keeping any other camera fields; it does nothing
     * without a drone API or a usable aircraft fix.
     */
    void centerMapOnUas() {
        if(app.djiApi != null) {
            if (app.djiApi.hasRelevantUasLocation()) {
                Map.CameraPosition cp = map.getCameraPosition();
                cp.latitude = app.djiApi.latitude;
                cp.longitude = app.djiApi.longitude;
                cp.zoom = 18;
                cp.bearing = 0;
                cp.tilt = 0;
                map.moveCamera(cp);
            }
        }
    }
    public void onClickCenterMapOnUas(View view) {
        centerMapOnUas();
    }

    /**
     * Same camera reset as centring on the aircraft, aimed at the home point.
     */
    void centerMapOnHome() {
        if(app.djiApi != null) {
            if (app.djiApi.hasRelevantHomeLocation()) {
                Map.CameraPosition cp = map.getCameraPosition();
                cp.latitude = app.djiApi.homeLatitude;
                cp.longitude = app.djiApi.homeLongitude;
                cp.zoom = 18;
                cp.bearing = 0;
                cp.tilt = 0;
                map.moveCamera(cp);
            }
        }
    }
    public void onClickCenterMapOnHome(View view) {
        centerMapOnHome();
    }

    /**
     * Uses the phone location from UserLocator; it does nothing until a usable location exists.
     */
    void centerMapOnUser() {
        if(UserLocator.hasRelevantUserLocation()) {
            Map.CameraPosition cp = map.getCameraPosition();
            cp.latitude = UserLocator.userLocation.getLatitude();
            cp.longitude = UserLocator.userLocation.getLongitude();
            cp.zoom = 18;
            cp.bearing = 0;
            cp.tilt = 0;
            map.moveCamera(cp);
        }
    }
    public void onClickCenterMapOnUser(View view) {
        centerMapOnUser();
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    /**
     * Ignored until the surface size is known; otherwise both feeds are detached and the frame is
     * hidden.
     */
    void changeVideoFeedNone() {
        if(cameraViewWidth != -1 && cameraViewHeight != -1) {
            if(app.djiApi != null) {
                app.djiApi.removePrimaryVideoDisplay();
                app.djiApi.removeSecondaryVideoDisplay();
            }
            cameraScaleFrame.setVisibility(View.GONE);
        }
    }
    public void onClickNone(View view) {
        changeVideoFeedNone();
        hideAllMenus();
    }

    /**
     * Both feeds are removed before the primary is attached, so only one ever draws to the shared
     * surface.
     */
    void changeVideoFeedPrimary() {
        if(cameraViewWidth != -1 && cameraViewHeight != -1) {
            cameraScaleFrame.setVisibility(View.VISIBLE);
            if(app.djiApi != null) {
                app.djiApi.removePrimaryVideoDisplay();
                app.djiApi.removeSecondaryVideoDisplay();
                app.djiApi.initializePrimaryVideoDisplay(this, cameraViewSurfaceTexture, cameraViewWidth, cameraViewHeight);
            }
        }
    }
    public void onClickPrimary(View view) {
        changeVideoFeedPrimary();
        hideAllMenus();
    }
    /**
     * Same detach-then-attach order as the primary feed, aimed at the secondary one.
     */
    void changeVideoFeedSecondary() {
        if(cameraViewWidth != -1 && cameraViewHeight != -1) {
            if(app.djiApi != null) {
                app.djiApi.removePrimaryVideoDisplay();
                app.djiApi.removeSecondaryVideoDisplay();
                app.djiApi.initializeSecondaryVideoDisplay(this, cameraViewSurfaceTexture, cameraViewWidth, cameraViewHeight);
            }
            cameraScaleFrame.setVisibility(View.VISIBLE);
        }
    }
    public void onClickSecondary(View view) {
        changeVideoFeedSecondary();
        hideAllMenus();
    }


    /**
     * Only possible once the aircraft marker exists. It locks panning and rotation, aligns the map
     * with the aircraft, shows the overlay image and spinning indicator, and removes the map
     * marker that the overlay replaces.
     */
    private void startChaseMode() {
        if(uas!=null) {
            chaseMode = true;
            map.setScrollGestureEnabled(false);
            map.setRotateGestureEnabled(false);

            Map.CameraPosition currentCameraPosition = map.getCameraPosition();
            currentCameraPosition.tilt = 0;
            currentCameraPosition.bearing = app.djiApi.yaw;
            currentCameraPosition.longitude = app.djiApi.longitude;
            currentCameraPosition.latitude = app.djiApi.latitude;
            map.moveCamera(currentCameraPosition);

            if (app.djiApi.motorsOn) {
                Bitmap pitchedAndRolledAircraft = app.aircraftImageManipulator.pitchAndRollExact(app.djiApi.pitch * Math.PI / 180.0, -app.djiApi.roll * Math.PI / 180.0);
                chaseCameraUas.setImageBitmap(pitchedAndRolledAircraft);
            } else {
                chaseCameraUas.setImageBitmap(app.aircraftImageMotorsOff);
            }
            chaseCameraUas.setVisibility(View.VISIBLE);
            chaseModeIndicator.setVisibility(View.VISIBLE);
            chaseModeIndicator.startAnimation(rotationAnimation);

            uas.remove();
        }
    }
    public void onClickChaseModeUAS(View view) {
        stopChaseMode();
    }
    /**
     * Puts the map marker back with the current pose and redraws it, then restores gestures and
     * hides the overlay; the reset at the end runs even if no marker exists.
     */
    private void stopChaseMode() {
        if(uas!=null) {
            Map.CameraPosition currentCameraPosition = map.getCameraPosition();
            currentCameraPosition.tilt = 0;
            currentCameraPosition.bearing = app.djiApi.yaw;
            currentCameraPosition.longitude = app.djiApi.longitude;
            currentCameraPosition.latitude = app.djiApi.latitude;
            map.moveCamera(currentCameraPosition);

            if (app.djiApi.motorsOn) {
                Bitmap pitchedAndRolledAircraft = app.aircraftImageManipulator.pitchAndRollApproximate(app.djiApi.pitch * Math.PI / 180.0, -app.djiApi.roll * Math.PI / 180.0);
                uas.setIcon(pitchedAndRolledAircraft);
            } else {
                uas.setIcon(app.aircraftImageMotorsOff);
            }
            uas.moveTo(app.djiApi.latitude, app.djiApi.longitude);
            uas.setBearing(app.djiApi.yaw);
            map.drawMarker(uas);
        }
        chaseCameraUas.setVisibility(View.GONE);
        chaseModeIndicator.setVisibility(View.GONE);
        chaseModeIndicator.clearAnimation();
        map.setScrollGestureEnabled(true);
        map.setRotateGestureEnabled(true);
        chaseMode = false;
    }


    /**
     * The undo and redo buttons are greyed in render when unavailable; the handlers call the
     * manager in either case.
     */
    public void onClickUndoWaypoints(View view) {
        app.waypointsManager.undo();
    }
    public void onClickRedoWaypoints(View view) {
        app.waypointsManager.redo();
    }
    public void onClickClearWaypoints(View view) {
        app.waypointsManager.clear();
    }
    // Maps seek bar progress 0..300 to a cruise speed of 0..15
    private double waypointCruiseSpeedFromProgress(int progress) {
        // For example progress 150 gives 30 × 0.5 × 150 / 300 = 7.5.
        return (30.0*0.5*progress)/WAYPOINT_ALTITUDE_RESOLUTION;
    }
    /**
     * Linear from 10 at progress 0 to 120 at progress 300; for example 150 gives 10 + 110 × 150 /
     * 300 = 65.
     */
    private double waypointAltitudeFromProgress(int progress) {
        return MIN_WAYPOINT_ALTITUDE + (MAX_WAYPOINT_ALTITUDE - MIN_WAYPOINT_ALTITUDE)*progress/WAYPOINT_ALTITUDE_RESOLUTION;
    }
    /**
     * Inverse of the altitude mapping, clamped to 0..300 and truncated; for example 65 gives 150,
     * 5 gives 0 and 200 gives 300.
     */
    private int progressFromAltitude(double altitude) {
        if(altitude < MIN_WAYPOINT_ALTITUDE) {
            return 0;
        }
        else if(altitude > MAX_WAYPOINT_ALTITUDE) {
            return (int)WAYPOINT_ALTITUDE_RESOLUTION;
        }
        else {
            return (int)(WAYPOINT_ALTITUDE_RESOLUTION*((altitude - MIN_WAYPOINT_ALTITUDE)/(MAX_WAYPOINT_ALTITUDE - MIN_WAYPOINT_ALTITUDE)));
        }
    }
    /**
     * On opening, the altitude slider is moved to the aircraft's current altitude. The altitude is
     * then applied again directly, because setProgress with an unchanged value does not call the
     * listener.
     */
    public void onClickToggleSpdAltWaypoints(View view) {
        if(waypointSubSubMenu.getVisibility() == View.GONE) {
            if(app.djiApi != null) {
                altitudeSeekBar.setProgress(progressFromAltitude(app.djiApi.altitude));
                app.waypointsManager.setAltitudeOfAllNonexecutingWaypoints(waypointAltitude);
            }
            showSubMenus(waypointSubMenu, waypointSubSubMenu);
        }
        else {
            showSubMenus(waypointSubMenu, null);
        }
    }
    /**
     * Every waypoint, executing ones included, gets the chosen altitude before the mission starts
     * at the chosen speed, narrowed to float. It requires an aircraft fix and then closes the
     * speed/altitude panel.
     */
    public void onClickStartWaypoints(View view) {
        if(app.djiApi != null) {
            if (app.djiApi.hasRelevantUasLocation()) {
                app.waypointsManager.setAltitudeOfAllWaypoints(waypointAltitude);
                app.djiApi.startWaypoints(app.waypointsManager.getWaypointsToStartExecution(), (float) waypointCruiseSpeed);
                showSubMenus(waypointSubMenu, null);
            }
        }
    }
    public void onClickStopWaypoints(View view) {
        if(app.djiApi != null) {
            app.djiApi.stopWaypoints();
        }
    }


    /**
     * Toggles the confirmation panel under the ignis submenu.
     */
    public void onClickEmergencyRelease(View view) {
        if(ignisEmergencyReleaseConfirmationMenu.getVisibility() == View.GONE) {
            showSubMenus(ignisSubMenu, ignisEmergencyReleaseConfirmationMenu);
        }
        else {
            showSubMenus(ignisSubMenu, null);
        }
        updateMapPadding();
    }
    // Closes the confirmation menu shortly after the user answered it
    private void checkIgnisEmergencyReleaseConfirmationMenu() {
        // Closes the prompt once more than 500 ms have passed since the user answered, then resets
        // the timestamp to 0 so this fires only once per answer.
        if(timeUserAnsweredIgnisEmergencyReleaseConfirmation != 0 && System.currentTimeMillis() - timeUserAnsweredIgnisEmergencyReleaseConfirmation > 500) {
            timeUserAnsweredIgnisEmergencyReleaseConfirmation=0;
            showSubMenus(ignisSubMenu, null);
        }
    }
    /**
     * Releases at once and records the answer time; the prompt closes on a later render call.
     */
    public void onClickEmergencyReleaseConfirm(View view) {
        if(app.ignis != null) {
            app.ignis.emergencyRelease();
        }
        timeUserAnsweredIgnisEmergencyReleaseConfirmation = System.currentTimeMillis();
    }
    /**
     * Cancel only records the time, so the prompt closes with the same delay as after confirming.
     */
    public void onClickEmergencyReleaseCancel(View view) {
        timeUserAnsweredIgnisEmergencyReleaseConfirmation = System.currentTimeMillis();
    }
    /**
     * Each ignis action is forwarded only when the ignis object exists.
     */
    public void onClickStartDropping(View view) {
        if(app.ignis != null) {
            app.ignis.dropGroup();
        }
    }
    public void onClickStopDropping(View view) {
        if(app.ignis != null) {
            app.ignis.stopDropping();
        }
    }
    public void onClickArmIgnis(View view) {
        if(app.ignis != null) {
            app.ignis.arm();
        }
    }
    public void onClickDisarmIgnis(View view) {
        if(app.ignis != null) {
            app.ignis.disarm();
        }
    }


    /**
     * Opening this panel turns on geofence editing through showSubMenus, so map taps add corners
     * until it closes.
     */
    public void onClickGeofencing(View view) {
        if(ignisGeofencingMenu.getVisibility() == View.GONE) {
            showSubMenus(ignisSubMenu, ignisGeofencingMenu);
        }
        else {
            showSubMenus(ignisSubMenu, null);
        }
    }
    /**
     * Undo, redo and clear act on the shared geofence; render refreshes the labels and colours
     * afterwards.
     */
    public void onClickUndoGeofencing(View view) {
        app.geofence.undo();
    }
    public void onClickRedoGeofencing(View view) {
        app.geofence.redo();
    }
    public void onClickClearGeofencing(View view) {
        app.geofence.clear();
    }
}
