/*
 * Application subclass that, after the DjiStaticApp setup, creates and starts the periodic drone
 * monitor task.
 */
package com.garleno.unifiedapp;

import com.garleno.djisharedlibrary.DjiStaticApp;

public class UnifiedApplication extends DjiStaticApp {

    public PeriodicDroneMonitor periodicDroneMonitor;

    @Override
    public void onCreate() {
        super.onCreate();

        periodicDroneMonitor = new PeriodicDroneMonitor();
        periodicDroneMonitor.start();
    }

}
