package com.garleno.djisharedlibrary.dji;

import dji.common.error.DJIError;

class StopCompassCalibrationOperation extends Operation {
    final DjiApiWrapper wrapper;
    DJIError result;
    StopCompassCalibrationOperation(DjiApiWrapper wrapper, String name) {
        super(name);
        this.wrapper=wrapper;
    }
    @Override
    ReturnValue implementation() {
        wrapper.compass.stopCalibration(new StopCompassCalibrationCallback(this));
        // The outcome is only known through the callback, so the operation stays in progress.
        return ReturnValue.IN_PROGRESS;
    }
    @Override
    ReturnValue callbackImplementation() {
        // A null error means success.
        if(result==null) {
            return ReturnValue.SUCCESS;
        } else {
            setFailureDescription(result.getDescription());
            return ReturnValue.FAILURE;
        }
    }
}
