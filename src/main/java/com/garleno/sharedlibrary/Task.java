package com.garleno.sharedlibrary;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs task() every period on the main thread while started. The next run is posted before
 * task() is called, so task() may call stop() (or start()) on itself.
 */
public abstract class Task {
    private final int periodMillis;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean running = false;

    private final Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (running) {
                handler.postDelayed(this, periodMillis);
                task();
            }
        }
    };

    public Task(int periodMillis) {
        this.periodMillis = periodMillis;
    }

    protected abstract void task();

    public void start() {
        // Starting a running task changes nothing.
        if (!running) {
            running = true;
            handler.post(runnable);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(runnable);
    }
}
