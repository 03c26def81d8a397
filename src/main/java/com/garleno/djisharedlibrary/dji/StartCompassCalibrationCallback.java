package com.garleno.djisharedlibrary.dji;

import dji.common.error.DJIError;
import dji.common.util.CommonCallbacks;

/**
 * Stores the calibration start outcome in the operation's result, where null means success, then
 * runs executeCallback.
 */
class StartCompassCalibrationCallback implements CommonCallbacks.CompletionCallback {
    final StartCompassCalibrationOperation operation;
    StartCompassCalibrationCallback(StartCompassCalibrationOperation operation) {
        this.operation=operation;
    }
    @Override
    public void onResult(DJIError djiError) {
        operation.result=djiError;
        operation.executeCallback();
    }
}
