package com.garleno.djisharedlibrary.dji;

import dji.common.error.DJIError;
import dji.common.util.CommonCallbacks;

/**
 * Completion callback for the HDMI bandwidth set request; passes the SDK result back to the owning
 * operation.
 */
class DjiApiWrapper$17$1 implements CommonCallbacks.CompletionCallback{
    final DjiApiWrapper$17 operation;
    DjiApiWrapper$17$1(DjiApiWrapper$17 operation){this.operation = operation;}
    public void onResult(DJIError djiError) {
        // Store the error before executeCallback so callbackImplementation can read it; null means
        // success.
        operation.result = djiError;
        operation.executeCallback();
    }
}
