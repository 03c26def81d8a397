package com.garleno.djisharedlibrary.dji;

import dji.common.error.DJIError;

class StopAutoTakeoffOperation extends Operation{
    final DjiApiWrapper wrapper;
    StopAutoTakeoffOperation(DjiApiWrapper wrapper, String name){super(name); this.wrapper = wrapper;}

    DJIError djiError;

    ReturnValue implementation() {
        wrapper.flightController.cancelTakeoff(new StopAutoTakeoffCallback(this));
        return ReturnValue.IN_PROGRESS;
    }

    ReturnValue callbackImplementation() {
        // On failure takingOff stays as it was; it is cleared only after a successful cancel.
        if(djiError != null){
            setFailureDescription(djiError.toString());
            return ReturnValue.FAILURE;
        }
        wrapper.takingOff = false;
        return ReturnValue.SUCCESS;
    }
}
