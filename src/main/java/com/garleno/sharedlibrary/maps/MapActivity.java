/*
 * Base for full-screen map screens. onCreate inflates the subclass layout, measures the system
 * bars and builds a Mapbox-backed Map in the subclass's container, using the style chosen in
 * preferences; map, marker and info-window clicks are routed to abstract hooks. The window is kept
 * immersive, so when the status bar appears the subclass is told, and two seconds later the bars
 * are hidden again and the subclass is told once more. render feeds the user's location to the map
 * and centers on the first fix.
 */
package com.garleno.sharedlibrary.maps;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;

import com.garleno.sharedlibrary.PeriodicRenderingActivity;
import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.UserLocator;
import com.garleno.sharedlibrary.preferences.Preferences;

public abstract class MapActivity extends PeriodicRenderingActivity {

    public Map map;
    /**
     * Both heights are in pixels and are measured once in onCreate, so they keep the values for
     * the orientation the activity was created in; zero means the size could not be found or, for
     * the navigation bar, that no bar is assumed.
     */
    public int statusBarHeight = 0;
    public int navigationBarHeight = 0;
    /**
     * True only for phones in landscape, where getNavBarHeight reads the bar's width and takes the
     * bar to be on the right edge.
     */
    public boolean rightNavigationBar = false;
    /**
     * True from the moment the bars appear until the delayed re-hide runs, so the later check can
     * tell whether they reappeared in between.
     */
    private boolean statusBarsShown = false;

    protected abstract int getLayoutId();
    protected abstract int getContainerId();
    protected abstract void onStatusBarRevealed();
    protected abstract void onStatusBarHidden();
    protected abstract void onMapClick(LatLng clickLatLng);
    protected abstract boolean onMarkerClick(PersistentMarker marker);
    protected abstract boolean onInfoWindowClick(PersistentMarker marker);

    /**
     * Stays false until render gets its first location; setting it back to false makes the next
     * render that has a location move the camera onto the user again.
     */
    protected boolean mapCentered = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //Standard setup
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());

        statusBarHeight = getStatusBarHeight();
        // getNavBarHeight also sets rightNavigationBar as a side effect.
        navigationBarHeight = getNavBarHeight();


        //Instantiate map
        if (Preferences.getMapStylePreference() == Preferences.MAPBOX_SATELLITE_STREETS) {
            // Each of the six style preference values picks a style. Any other value falls back to
            // satellite-v9, the same as MAPBOX_SATELLITE.
            map = new MapMapbox(this, savedInstanceState, "mapbox://styles/mapbox/satellite-streets-v10", getContainerId());
        }
        else if (Preferences.getMapStylePreference() == Preferences.MAPBOX_SATELLITE) {
            map = new MapMapbox(this, savedInstanceState, "mapbox://styles/mapbox/satellite-v9", getContainerId());
        }
        else if (Preferences.getMapStylePreference() == Preferences.MAPBOX_STREETS) {
            map = new MapMapbox(this, savedInstanceState, "mapbox://styles/mapbox/streets-v10", getContainerId());
        }
        else if (Preferences.getMapStylePreference() == Preferences.MAPBOX_OUTDOORS) {
            map = new MapMapbox(this, savedInstanceState, "mapbox://styles/mapbox/outdoors-v10", getContainerId());
        }
        else if (Preferences.getMapStylePreference() == Preferences.MAPBOX_DARK) {
            map = new MapMapbox(this, savedInstanceState, "mapbox://styles/mapbox/dark-v9", getContainerId());
        }
        else if (Preferences.getMapStylePreference() == Preferences.MAPBOX_LIGHT) {
            map = new MapMapbox(this, savedInstanceState, "mapbox://styles/mapbox/light-v9", getContainerId());
        }
        else {
            map = new MapMapbox(this, savedInstanceState, "mapbox://styles/mapbox/satellite-v9", getContainerId());
        }

        // These listeners only forward to the abstract hooks; for marker and info-window clicks,
        // Map combines the returned boolean with the marker's own handler result.
        map.setOnMapClickListener(new OnMapClickListener() {
            @Override
            public void onMapClick(LatLng clickLatLng) {
                MapActivity.this.onMapClick(clickLatLng);
            }
        });

        map.setOnMarkerClickListener(new OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(PersistentMarker marker) {
                return MapActivity.this.onMarkerClick(marker);
            }
        });

        map.setOnInfoWindowClickListener(new OnMarkerInfoWindowClickListener() {
            @Override
            public boolean onInfoWindowClick(PersistentMarker marker) {
                return MapActivity.this.onInfoWindowClick(marker);
            }
        });

        // On KITKAT and later the window may be laid out beyond the screen edges, letting the map
        // draw under the status and navigation bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Let the window extend outside the screen decorations
            Window w = getWindow();
            w.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }

        final View decorView = getWindow().getDecorView();
        decorView.setOnSystemUiVisibilityChangeListener
                (new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        // A clear FULLSCREEN bit means the status bar has become visible;
                        // visibility changes that leave it set are ignored.
                        if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                            statusBarsShown = true;

                            onStatusBarRevealed();

                            // Each reveal queues its own re-hide 2000 ms later, so several reveals
                            // in quick succession each hide the bars and each schedule an
                            // onStatusBarHidden check.
                            StaticApp.getHandler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Hide the nav bar and status bar
                                    getWindow().getDecorView().setSystemUiVisibility(
                                            View.SYSTEM_UI_FLAG_IMMERSIVE
                                                // Set the content to appear under the system bars so that the
                                                // content doesn't resize when the system bars hide and show.
                                                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                                    // Hide navigation bar
                                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                                | View.SYSTEM_UI_FLAG_FULLSCREEN);

                                    // Cleared as the hide is requested; if the bars come back
                                    // within the next 400 ms the listener sets it true again and
                                    // the check below skips onStatusBarHidden.
                                    statusBarsShown = false;

                                    StaticApp.getHandler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (!statusBarsShown) {
                                                onStatusBarHidden();
                                            }
                                        }
                                    }, 400);
                                }
                            }, 2000);
                        }
                    }
                });
    }

    @Override
    protected void render() {
        if (UserLocator.hasRelevantUserLocation()) {
            Location userLocation = UserLocator.userLocation;
            // userLocation is the same Location object UserLocator holds, so zeroing its accuracy
            // changes it there too, not only for the map.
            userLocation.setAccuracy(0);
            map.updateUserLocation(userLocation);

            if(!mapCentered) {
                // Zoom 18 with bearing and tilt 0 gives a flat, north-up view; Map stores this
                // position even before the map is ready and applies it once it is.
                map.moveCamera(UserLocator.userLocation.getLatitude(), UserLocator.userLocation.getLongitude(), 18, 0, 0);
                mapCentered = true;
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Immersive mode is applied again each time the window regains focus.
        if (hasFocus) {
            // Hide the nav bar and status bar
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE
                            // Set the content to appear under the system bars so that the
                            // content doesn't resize when the system bars hide and show.
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            // Hide navigation bar
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }

    private int getStatusBarHeight() {
        int result = 0;
        // getIdentifier returns 0 when the platform has no dimension of this name, which leaves
        // the result at 0.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    private int getNavigationBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * A navigation bar is assumed only when the device has neither a permanent menu key nor a back
     * key. For example, a phone in landscape with no hardware keys reads navigation_bar_width and
     * sets rightNavigationBar true, while a tablet in landscape reads
     * navigation_bar_height_landscape and keeps the bar at the bottom.
     */
    private int getNavBarHeight() {
        int result = 0;
        boolean hasMenuKey = ViewConfiguration.get(this).hasPermanentMenuKey();
        boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);

        if (!hasMenuKey && !hasBackKey) {
            //The device has a navigation bar
            Resources resources = getResources();

            // Orientation is read at the time of the call, so a later rotation does not update the
            // returned value or rightNavigationBar.
            int orientation = getResources().getConfiguration().orientation;

            int resourceId;
            if (isTablet()){
                resourceId = resources.getIdentifier(orientation == Configuration.ORIENTATION_PORTRAIT ? "navigation_bar_height" : "navigation_bar_height_landscape", "dimen", "android");
                rightNavigationBar = false;
            }
            else {
                resourceId = resources.getIdentifier(orientation == Configuration.ORIENTATION_PORTRAIT ? "navigation_bar_height" : "navigation_bar_width", "dimen", "android");
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    rightNavigationBar = false;
                }
                else {
                    rightNavigationBar = true;
                }
            }

            if (resourceId > 0) {
                result = getResources().getDimensionPixelSize(resourceId);
            }
        }

        return result;
    }

    private boolean isTablet() {
        // SCREENLAYOUT_SIZE_MASK isolates the size bucket; the bucket constants grow with size, so
        // both LARGE and XLARGE count as tablets.
        return (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
