package com.garleno.djisharedlibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.multidex.MultiDex;

import com.garleno.djisharedlibrary.bluetooth.BluetoothConnectionManager;
import com.garleno.djisharedlibrary.dji.DjiApiWrapper;
import com.garleno.djisharedlibrary.ignis.Ignis;
import com.garleno.djisharedlibrary.logging.FlightLog;
import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.area_definition.Area;
import com.secneo.sdk.Helper;

/**
 * This class allows us to access data that has a global scope across the entire app
 * We can also perform any initialization of application-level data that is necessary in the
 * DJI flavor here
 */
public abstract class DjiStaticApp extends StaticApp {
    private static DjiStaticApp djiInstance = null;
    public static DjiStaticApp getInstance() { return djiInstance; }

    public Area geofence;
    public FlightLog flightLog;
    public Ignis ignis;
    Bitmap geofenceCornerImage;
    public DjiApiWrapper djiApi = null; // only created when startDjiApi() is called

    public BluetoothConnectionManager bluetoothConnectionManager = null; // For bluetooth connectivity to remote controller

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex must be installed here, before onCreate, so classes in secondary dex files can
        // load. It follows super.attachBaseContext because both installs need the base context
        // set.
        MultiDex.install(this);
        Helper.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // getInstance() returns null until this line has run.
        djiInstance = this;

        bluetoothConnectionManager = new BluetoothConnectionManager(this);

        geofenceCornerImage = BitmapFactory.decodeResource(getResources(), com.garleno.sharedlibrary.R.drawable.geofence_corner);

        geofence = new Area(geofenceCornerImage, Color.WHITE);
        // ignitionSphereImage is inherited and must already be set by super.onCreate().
        ignis = new Ignis(ignitionSphereImage);
        flightLog = new FlightLog();
    }

    /**
     * Creates the DJI API wrapper if it has not been created yet
     */
    public void startDjiApi() {
        // Repeated calls keep the first wrapper rather than creating another.
        if(djiApi == null) djiApi = new DjiApiWrapper();
    }
}
