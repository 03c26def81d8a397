package com.garleno.djisharedlibrary.dji;

import dji.common.error.DJIError;
import dji.common.util.CommonCallbacks;

/**
 * Stores the IMU calibration start outcome in the operation's result, where null means success,
 * then runs executeCallback.
 */
class StartImuCalibrationCallback implements CommonCallbacks.CompletionCallback {
    final StartImuCalibrationOperation operation;
    StartImuCalibrationCallback(StartImuCalibrationOperation operation) {
        this.operation=operation;
    }
    @Override
    public void onResult(DJIError djiError) {
        operation.result=djiError;
        operation.executeCallback();
    }
}
