/*
 * Construction reads the test target, then starts an endless loop on the executor that writes two
 * volatile flags, so any thread can poll hasTestedConnection and connectedToInternet without
 * locking. connectedToVpn is separate from that loop: it asks the connectivity service, on each
 * call, whether the active network has a VPN transport.
 */
package com.garleno.sharedlibrary.internet_tester;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.garleno.sharedlibrary.R;
import com.garleno.sharedlibrary.StaticApp;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ExecutorService;

/**
 * Tests every few seconds, on the executor, whether a TCP connection to the test address opens.
 * The address and port come from the internet_test_address and internet_test_port strings; the
 * system properties internet.test.address and internet.test.port override them.
 */
public class InternetConnectionTester {
    private static final int TEST_PERIOD_MILLIS = 3000;
    private static final int CONNECT_TIMEOUT_MILLIS = 1500;

    private final String address;
    private final int port;
    private volatile boolean testedConnection = false;
    private volatile boolean connectedToInternet = false;

    public InternetConnectionTester(ExecutorService executorService) {
        address = System.getProperty("internet.test.address", StaticApp.getStr(R.string.internet_test_address));
        // parseInt throws if the port string is not a number, in the constructor, before the loop
        // is started.
        port = Integer.parseInt(System.getProperty("internet.test.port", StaticApp.getStr(R.string.internet_test_port)));

        executorService.execute(new Runnable() {
            @Override
            public void run() {
                // The loop holds one executor thread for as long as it runs and ends only when the
                // sleep is interrupted. A round takes the connect time, at most 1500 ms once the
                // address is resolved, plus the 3000 ms pause.
                while (true) {
                    connectedToInternet = testConnection();
                    // Written after connectedToInternet, so a reader that sees true here also sees
                    // that first result.
                    testedConnection = true;
                    try {
                        Thread.sleep(TEST_PERIOD_MILLIS);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        });
    }

    private boolean testConnection() {
        Socket socket = new Socket();
        try {
            // An opened connection counts as being online; nothing is sent over it.
            socket.connect(new InetSocketAddress(address, port), CONNECT_TIMEOUT_MILLIS);
            return true;
        } catch (IOException ioe) {
            return false;
        } finally {
            try {
                // Closed whether or not the connect succeeded.
                socket.close();
            } catch (IOException ioe) {
                // do nothing
            }
        }
    }

    /**
     * False until the first test has finished.
     */
    public boolean hasTestedConnection() {
        return testedConnection;
    }

    /**
     * The result of the newest test.
     */
    public boolean connectedToInternet() {
        return connectedToInternet;
    }

    public boolean connectedToVpn(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = connectivityManager.getActiveNetwork();
        // No active network means no VPN.
        if (network == null) {
            return false;
        }
        NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
        // Missing capabilities also count as no VPN.
        return capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
    }
}
