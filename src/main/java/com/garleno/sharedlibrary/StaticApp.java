package com.garleno.sharedlibrary;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.garleno.sharedlibrary.geocoding.ReverseGeocoder;
import com.garleno.sharedlibrary.offline_map_management.OfflineMapDownloadManager;
import com.garleno.sharedlibrary.pdf.PdfViewActivity;
import com.garleno.sharedlibrary.units.ImperialFormatter;
import com.garleno.sharedlibrary.units.MetricFormatter;
import com.garleno.sharedlibrary.units.NauticalFormatter;
import com.garleno.sharedlibrary.units.UnitFormatter;
import com.garleno.sharedlibrary.waypoints.WaypointsManager;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The application state shared by every screen, and static helpers for strings and the main
 * thread. Everything here is created in onCreate, before any screen opens.
 */
public abstract class StaticApp extends Application {
    private static StaticApp instance = null;
    private static Handler handler = null;

    public static StaticApp getInstance() { return instance; }

    public static Context getContext() { return instance.getApplicationContext(); }

    public static Handler getHandler() { return handler; }

    /**
     * Without arguments the string is returned as it is, so a lone % needs no escaping.
     */
    public static String getStr(int resId, Object... args) {
        if (args.length == 0) {
            return instance.getString(resId);
        }
        return instance.getString(resId, args);
    }

    public static String getQuantityStr(int pluralsId, int quantity, Object... args) {
        return instance.getResources().getQuantityString(pluralsId, quantity, args);
    }

    public static String format(int resId, Object... args) {
        return getStr(resId, args);
    }

    protected ExecutorService executorService;

    // Preferences points unitFormatter at one of the other three.
    public UnitFormatter unitFormatter;
    public MetricFormatter metricFormatter;
    public ImperialFormatter imperialFormatter;
    public NauticalFormatter nauticalFormatter;

    public WaypointsManager waypointsManager;
    public ReverseGeocoder geocoder;
    public OfflineMapDownloadManager offlineMapDownloadManager;
    public List<Integer> manualPageResources;

    public boolean ignisEnabled;
    public boolean waypointActivationEnabled;
    public boolean hideMapStylePreference;

    public String appName;
    public String packageName;
    public String version;

    protected Bitmap ignitionSphereImage;
    public Bitmap aircraftImageMotorsOff;
    public Bitmap redArrowImage;
    public Bitmap homePointImage;
    public Bitmap chaseModeIndicatorImage;
    public AircraftImageManipulator aircraftImageManipulator;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        handler = new Handler(Looper.getMainLooper());

        // Daemon threads, so the executor never keeps the process alive on its own.
        executorService = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable);
                thread.setDaemon(true);
                return thread;
            }
        });

        metricFormatter = new MetricFormatter();
        imperialFormatter = new ImperialFormatter();
        nauticalFormatter = new NauticalFormatter();
        unitFormatter = metricFormatter;

        waypointsManager = new WaypointsManager(
                BitmapFactory.decodeResource(getResources(), R.drawable.waypoint_activated),
                BitmapFactory.decodeResource(getResources(), R.drawable.waypoint_unactivated));
        geocoder = new ReverseGeocoder(this, executorService);
        offlineMapDownloadManager = new OfflineMapDownloadManager();
        manualPageResources = Arrays.asList(R.drawable.manual_page_1, R.drawable.manual_page_2, R.drawable.manual_page_3);

        // The flight app drives the Ignis payload, whose drops follow waypoint activation.
        ignisEnabled = true;
        waypointActivationEnabled = true;
        hideMapStylePreference = false;

        packageName = getPackageName();
        appName = getApplicationInfo().loadLabel(getPackageManager()).toString();
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(packageName, 0);
            version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("StaticApp", "No package info: " + e.getLocalizedMessage());
        }

        ignitionSphereImage = BitmapFactory.decodeResource(getResources(), R.drawable.ignition_sphere_icon);
        aircraftImageMotorsOff = BitmapFactory.decodeResource(getResources(), R.drawable.aircraft_motors_off);
        redArrowImage = BitmapFactory.decodeResource(getResources(), R.drawable.red_arrow);
        homePointImage = BitmapFactory.decodeResource(getResources(), R.drawable.home_point);
        chaseModeIndicatorImage = BitmapFactory.decodeResource(getResources(), R.drawable.chase_mode_indicator);
        aircraftImageManipulator = new AircraftImageManipulator(BitmapFactory.decodeResource(getResources(), R.drawable.aircraft_motors_on));
    }

    /**
     * Shows the EULA PDF.
     */
    public void viewEula(Activity activity) {
        Intent intent = new Intent(activity, PdfViewActivity.class);
        intent.putExtra("raw_resource_id", R.raw.eula);
        activity.startActivity(intent);
    }
}
