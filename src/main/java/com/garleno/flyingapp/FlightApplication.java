/*
 * Sets up the flight app when the process starts: it points Preferences at a fixed package name,
 * builds the internet connection tester on the inherited executorService, and starts the
 * PeriodicDroneMonitor. closeAllActivities lets the monitor close the UI before it kills the
 * process.
 */
package com.garleno.flyingapp;

import android.content.Intent;

import com.garleno.djisharedlibrary.DjiStaticApp;
import com.garleno.sharedlibrary.internet_tester.InternetConnectionTester;
import com.garleno.sharedlibrary.preferences.Preferences;

public class FlightApplication extends DjiStaticApp {
    public InternetConnectionTester internetConnectionTester;
    public PeriodicDroneMonitor periodicDroneMonitor;

    /*
     * Brings MainActivity to the top of a cleared stack with the EXIT extra so that it finishes.
     */
    public void closeAllActivities() {
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        // CLEAR_TOP removes activities above an existing MainActivity, and NEW_TASK is needed
        // because the intent is started from the application context rather than from an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("EXIT", true);
        startActivity(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Preferences.packageName = "com.garleno.launcherapp";
        internetConnectionTester = new InternetConnectionTester(executorService);
        periodicDroneMonitor = new PeriodicDroneMonitor();
        periodicDroneMonitor.start();
    }
}
