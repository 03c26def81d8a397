/*
 * Relays the flight controller's landing-start result to its StartAutoLandOperation, whose
 * callback step clears the landing flag and reports failure when the error is non-null.
 */
package com.garleno.djisharedlibrary.dji;

import dji.common.error.DJIError;
import dji.common.util.CommonCallbacks;

class StartAutoLandCallback implements CommonCallbacks.CompletionCallback{
    final StartAutoLandOperation operation;
    StartAutoLandCallback(StartAutoLandOperation operation){this.operation = operation;}
    @Override
    public void onResult(DJIError e) {
        // Stores the result before executeCallback; null means landing started.
        operation.djiError = e;
        operation.executeCallback();
    }
}
