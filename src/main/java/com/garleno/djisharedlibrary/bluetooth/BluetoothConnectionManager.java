/*
 * Keeps one RFCOMM link to a chosen Bluetooth device alive from a repeating background task and
 * lets other code exchange byte arrays with it through two locked queues. setBluetoothDevice picks
 * the target, raises the cleanup flag and starts the task; each pass fetches the adapter if
 * needed, tears down a flagged socket, creates and connects a socket, then moves available input
 * into the input queue and drains the output queue. A broadcast receiver tracks ACL events for the
 * set device, and its flag gates sendBytes. Callers poll hasBytes, getBytes and getStatus. Setting
 * a null device makes the next pass close everything and stop the task.
 */
package com.garleno.djisharedlibrary.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.garleno.djisharedlibrary.R;
import com.garleno.sharedlibrary.AsyncTask;
import com.garleno.sharedlibrary.StaticApp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.UUID;

/**
 * Class for managing a bluetooth connection, this class allows for bluetooth I/O through simple
 * methods and doesn't require any explicit reference to the Android Bluetooth API. The connection
 * task only runs once a bluetooth device has been set.
 */
public class BluetoothConnectionManager {
    private String TAG = "BtConnectionManager";

    /**
     * Written only by the receiver, so it reflects ACL state rather than the socket's own state;
     * sendBytes can queue data before the streams exist, and that data is written once a later
     * pass has the output stream.
     */
    private boolean connectedToBluetooth = false;
    /**
     * ACL events arrive for any remote device; only those of the set device count. A disconnect
     * marks the socket for teardown on the next task pass instead of closing it on the receiver
     * thread.
     */
    private final BroadcastReceiver bluetoothModeCheckingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // While no device is set, every event is dropped here, since equals against a null
            // field is false.
            if (!device.equals(bluetoothDevice)) {
                return;
            }
            if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
                connectedToBluetooth = false;
                cleanupSocketNecessary = true;
            } else if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
                connectedToBluetooth = true;
            }
        }
    };

    private BluetoothManager bluetoothManager = null;
    private BluetoothAdapter bluetoothAdapter = null;

    private BluetoothDevice bluetoothDevice = null; // Start null to allow for checking if bluetooth is running or fully disabled by a null value
    /**
     * Service UUID handed to createInsecureRfcommSocketToServiceRecord; the remote device must
     * expose a service record with this UUID or connect() fails.
     */
    private UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");

    /**
     * Each entry is one byte array written in a single write call; chunk boundaries are not
     * message boundaries.
     */
    private final LinkedList<byte[]> bluetoothOutputQueue = new LinkedList<>();
    /**
     * Each entry holds whatever one pass could read without blocking, so a single incoming message
     * may be split across several entries.
     */
    private final LinkedList<byte[]> bluetoothInputQueue  = new LinkedList<>();
    /**
     * Raised by the receiver on disconnect, by setBluetoothDevice and by a failed connect; cleared
     * at the start of cleanupBluetoothSocket.
     */
    private boolean cleanupSocketNecessary = false;
    private String status = "";

    /**
     * task() runs repeatedly until stop() is called; the socket and stream fields are declared
     * inside it, so only the task's own methods touch them.
     */
    private final AsyncTask manageBluetoothConnectionTask = new AsyncTask(50) {
        private BluetoothSocket bluetoothSocket = null;
        private InputStream bluetoothInputStream = null;
        private OutputStream bluetoothOutputStream = null;

        private void setStatus(String statusMessage) {
            // Locks on the task object, the same monitor getStatus uses, so a reader on another
            // thread sees the latest message.
            synchronized (manageBluetoothConnectionTask) {
                status = statusMessage;
            }
        }

        // Both queues are emptied before the streams close, so data queued for the old link is
        // never written to a new one. Each close has its own try with a finally that nulls the
        // field, so one failed close still leaves both fields null and the next connected pass
        // fetches fresh streams.
        private void cleanupBluetoothIO() {
            synchronized(bluetoothOutputQueue) {
                bluetoothOutputQueue.clear();
            }
            synchronized(bluetoothInputQueue) {
                bluetoothInputQueue.clear();
            }
            try {
                if (bluetoothInputStream != null) bluetoothInputStream.close();
            } catch (IOException ioe) {
                Log.e(TAG, "Error closing existing input stream " + ioe.getLocalizedMessage());
                setStatus(StaticApp.getStr(R.string.bt_error_closing_existing_input_stream, ioe.getLocalizedMessage()));
            } finally {
                bluetoothInputStream = null;
            }
            try {
                if (bluetoothOutputStream != null) bluetoothOutputStream.close();
            } catch (IOException ioe) {
                Log.e(TAG, "Error closing existing output stream " + ioe.getLocalizedMessage());
                setStatus(StaticApp.getStr(R.string.bt_error_closing_existing_output_stream, ioe.getLocalizedMessage()));
            } finally {
                bluetoothOutputStream = null;
            }
        }

        private void cleanupBluetoothSocket() {
            Log.d(TAG, "Cleaning up Bluetooth Socket");
            // The flag is cleared before the one-second wait, so a disconnect event arriving
            // during that wait sets it again and forces another cleanup on the next pass.
            cleanupSocketNecessary = false;

            cleanupBluetoothIO();

            try {
                if (bluetoothSocket != null) {
                    try {
                        // An interrupt only cuts the wait short; the socket is still closed
                        // afterwards.
                        Thread.sleep(1000); // Wait one second before closing the socket
                    } catch (InterruptedException e) {
                    }
                    bluetoothSocket.close();
                }
            } catch (IOException ioe) {
                Log.e(TAG, "Error closing existing socket " + ioe.getLocalizedMessage());
                setStatus(StaticApp.getStr(R.string.bt_error_closing_existing_socket, ioe.getLocalizedMessage()));
            } finally {
                // With the field null, the next pass creates a new socket for whatever device is
                // set at that time.
                bluetoothSocket = null;
            }
        }

        @Override
        protected void task() {
            // Manager and adapter are fetched once and cached; if the manager is unavailable the
            // adapter stays null and the cancelDiscovery call below is skipped.
            if (bluetoothManager == null) {
                bluetoothManager = (BluetoothManager) StaticApp.getContext().getSystemService(Context.BLUETOOTH_SERVICE);
            }
            if (bluetoothManager != null) {
                if (bluetoothAdapter == null) {
                    bluetoothAdapter = bluetoothManager.getAdapter();
                }
            }

            // Cleanup runs before the connect step, so a flagged socket is replaced in the same
            // pass: the field is null afterwards and the block below creates a fresh one.
            if (cleanupSocketNecessary) {
                cleanupBluetoothSocket();
            }

            if (bluetoothDevice != null) {
                if (bluetoothSocket == null) {
                    try {
                        // If creation throws, the field stays null and the next pass tries again.
                        bluetoothSocket = bluetoothDevice.createInsecureRfcommSocketToServiceRecord(uuid);
                        Log.d(TAG, "Successfully created socket");
                    } catch (IOException ioe) {
                        Log.e(TAG, "Error creating bluetooth socket: " + ioe.getLocalizedMessage());
                        setStatus(StaticApp.getStr(R.string.bt_error_creating_socket, ioe.getLocalizedMessage()));
                    }
                }

                if (bluetoothSocket != null) {
                    if (bluetoothSocket.isConnected() == false) {
                        try {
                            Log.d(TAG, "Attempting to connect socket...");
                            setStatus(StaticApp.getStr(R.string.bt_attempting_to_connect_socket));
                            // Discovery is cancelled right before connect(), which blocks the task
                            // thread until it succeeds or throws.
                            if (bluetoothAdapter != null) bluetoothAdapter.cancelDiscovery();
                            bluetoothSocket.connect();
                            Log.d(TAG, "Successfully connected socket");
                        } catch (IOException ioe) {
                            Log.e(TAG, "Error connecting bluetooth socket: " + ioe.getLocalizedMessage());
                            setStatus(StaticApp.getStr(R.string.bt_error_connecting_socket, ioe.getLocalizedMessage()));
                            // A socket whose connect failed can't connect again, so the next pass
                            // closes it and connects a new one. Queued data in both directions is
                            // dropped.
                            cleanupBluetoothIO();
                            cleanupSocketNecessary = true;
                        }
                    }
                    // Reached in the same pass as a successful connect, which fetches both
                    // streams; reading and writing begin on the following pass.
                    if (bluetoothSocket.isConnected()) {
                        if (bluetoothInputStream == null) {
                            try {
                                bluetoothInputStream = bluetoothSocket.getInputStream();
                                Log.d(TAG, "Successfully created input stream");
                            } catch (IOException ioe) {
                                Log.e(TAG, "Error creating input stream: " + ioe.getLocalizedMessage());
                                setStatus(StaticApp.getStr(R.string.bt_error_creating_input_stream, ioe.getLocalizedMessage()));
                            }
                        } else {
                            try {
                                // available() keeps read() from blocking the task; the buffer is
                                // sized to that count, so with 12 bytes waiting a 12-byte array is
                                // queued.
                                int numAvailable = bluetoothInputStream.available();
                                if (numAvailable > 0) {
                                    byte[] buffer = new byte[numAvailable];
                                    int numRead = bluetoothInputStream.read(buffer, 0, numAvailable);
                                    setStatus(StaticApp.getStr(R.string.bt_read_bytes, numAvailable, numRead));
                                    synchronized (bluetoothInputQueue) {
                                        bluetoothInputQueue.add(buffer);
                                    }
                                } else {
                                    // Overwrites the status on every idle pass, so an earlier
                                    // error message lasts only until the next quiet pass.
                                    setStatus(StaticApp.getStr(R.string.bt_no_bytes));
                                }
                            } catch (IOException ioe) {
                                Log.e(TAG, "Error reading from input stream: " + ioe.getLocalizedMessage());
                                setStatus(StaticApp.getStr(R.string.bt_error_reading_from_input_stream, ioe.getLocalizedMessage()));
                            }
                        }
                        if (bluetoothOutputStream == null) {
                            try {
                                bluetoothOutputStream = bluetoothSocket.getOutputStream();
                                Log.d(TAG, "Successfully created output stream");
                            } catch (IOException ioe) {
                                Log.e(TAG, "Error creating output stream: " + ioe.getLocalizedMessage());
                                setStatus(StaticApp.getStr(R.string.bt_error_creating_output_stream, ioe.getLocalizedMessage()));
                            }
                        } else {
                            synchronized (bluetoothOutputQueue) {
                                // The whole queue is written while its lock is held, so sendBytes
                                // callers wait until the drain ends; an array whose write fails is
                                // already removed and is not retried.
                                while (!bluetoothOutputQueue.isEmpty()) {
                                    try {
                                        bluetoothOutputStream.write(bluetoothOutputQueue.removeFirst());
                                    } catch (IOException ioe) {
                                        Log.e(TAG, "Error writing to output stream: " + ioe.getLocalizedMessage());
                                        setStatus(StaticApp.getStr(R.string.bt_error_writing_to_output_stream, ioe.getLocalizedMessage()));
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                // A null device means the manager was switched off: everything is closed before
                // the task stops itself.
                cleanupBluetoothSocket();

                // Stop running this task;
                // the next time we call setBluetoothDevice with a non-null value, we will restart this task
                stop();
            }
        }
    };

    /**
     * Only registers the receiver on the given context; no socket work happens until
     * setBluetoothDevice passes a non-null device.
     */
    public BluetoothConnectionManager(Context context) {
        IntentFilter connectivityFilter = new IntentFilter();
        connectivityFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        connectivityFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        context.registerReceiver(bluetoothModeCheckingReceiver, connectivityFilter);
    }

    /**
     * Returns true while a bluetooth ACL connection is established
     */
    public boolean connected() {
        return connectedToBluetooth;
    }

    /**
     * Queues bytes to be written over bluetooth
     *
     * @param bytesToSend the bytes to send
     * @return true if the bytes were queued, false if not connected
     */
    public boolean sendBytes(byte[] bytesToSend) {
        // Gated on ACL state only; when false is returned the bytes are not kept anywhere.
        if (connected()) {
            synchronized (bluetoothOutputQueue) {
                bluetoothOutputQueue.add(bytesToSend);
                return true;
            }
        }

        return false;
    }

    /**
     * Non-blocking check; a true result may be stale by the time getBytes runs if another thread
     * takes the entry first.
     */
    public boolean hasBytes() {
        synchronized (bluetoothInputQueue) {
            return !bluetoothInputQueue.isEmpty();
        }
    }

    /**
     * Returns the oldest chunk in arrival order, or null when the queue is empty.
     */
    public byte[] getBytes() {
        synchronized (bluetoothInputQueue) {
            if (!bluetoothInputQueue.isEmpty()) {
                return bluetoothInputQueue.removeFirst();
            }
        }

        return null;
    }

    public void setBluetoothDevice(BluetoothDevice bluetoothDevice) {
        // Passing the same device again still forces a full reconnect. The device is set before
        // the cleanup flag, so the cleanup that the flag asks for connects to the new device.
        // Pending input and output are then discarded.
        this.bluetoothDevice = bluetoothDevice;

        cleanupSocketNecessary = true;

        synchronized(bluetoothOutputQueue) {
            bluetoothOutputQueue.clear();
        }
        synchronized(bluetoothInputQueue) {
            bluetoothInputQueue.clear();
        }

        // A null device does not start the task; a running task sees the null on its next pass and
        // stops itself.
        if(this.bluetoothDevice != null) {
            manageBluetoothConnectionTask.start();
        }
    }

    public String getStatus() {
        synchronized (manageBluetoothConnectionTask) {
            return status;
        }
    }

    /**
     * Calls removeBond through reflection with no arguments; any failure, including the method not
     * existing, is only logged.
     */
    private void unpairDevice(BluetoothDevice device) {
        try {
            Method m = device.getClass().getMethod("removeBond", (Class[]) null);
            m.invoke(device, (Object[]) null);
        } catch (Exception e) {
            Log.e("Ignis", e.getMessage());
        }
    }
}
