/*
 * Relays the flight controller's takeoff-start result to its StartAutoTakeoffOperation, whose
 * callback step clears the takingOff flag and reports failure when the error is non-null.
 */
package com.garleno.djisharedlibrary.dji;

import dji.common.error.DJIError;
import dji.common.util.CommonCallbacks;

class StartAutoTakeoffCallback implements CommonCallbacks.CompletionCallback{
    final StartAutoTakeoffOperation operation;
    StartAutoTakeoffCallback(StartAutoTakeoffOperation operation){this.operation = operation;}
    @Override
    public void onResult(DJIError e) {
        // Stores the result before executeCallback; null means takeoff started.
        operation.djiError = e;
        operation.executeCallback();
    }
}
