package com.garleno.sharedlibrary;

/**
 * Runs task() every period on a background thread of its own while started. start() on a running
 * task starts no second thread, and stop() may be called from inside task(); the thread ends
 * after that pass, and a later start() makes a new one.
 */
public abstract class AsyncTask {
    private final int periodMillis;
    private Thread thread = null;
    private boolean running = false;

    public AsyncTask(int periodMillis) {
        this.periodMillis = periodMillis;
    }

    protected abstract void task();

    public synchronized void start() {
        running = true;
        if (thread == null) {
            thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    loop();
                }
            });
            thread.setDaemon(true);
            thread.start();
        }
    }

    public synchronized void stop() {
        running = false;
    }

    private void loop() {
        while (true) {
            synchronized (this) {
                // A stop followed by a start before this check keeps the same thread running.
                if (!running) {
                    thread = null;
                    return;
                }
            }
            task();
            try {
                Thread.sleep(periodMillis);
            } catch (InterruptedException e) {
            }
        }
    }
}
