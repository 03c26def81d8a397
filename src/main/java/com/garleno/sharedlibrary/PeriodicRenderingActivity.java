package com.garleno.sharedlibrary;

import android.support.v7.app.AppCompatActivity;

/**
 * Calls render() on the UI thread every 50 ms while the activity is resumed.
 */
public abstract class PeriodicRenderingActivity extends AppCompatActivity {
    private final Task renderTask = new Task(50) {
        @Override
        protected void task() {
            render();
        }
    };

    protected abstract void render();

    @Override
    protected void onResume() {
        super.onResume();
        renderTask.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        renderTask.stop();
    }
}
