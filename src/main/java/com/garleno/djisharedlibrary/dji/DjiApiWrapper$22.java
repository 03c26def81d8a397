package com.garleno.djisharedlibrary.dji;

import dji.common.error.DJIError;
import dji.common.util.CommonCallbacks;

class DjiApiWrapper$22 extends Operation{
    final DjiApiWrapper wrapper;
    DjiApiWrapper$22(DjiApiWrapper wrapper, String name){super(name); this.wrapper = wrapper;}

    DJIError djiError;

    ReturnValue implementation() {
        final CommonCallbacks.CompletionCallback cancelCompleteCallback = new DjiApiWrapper$22$1(this);
        wrapper.flightController.cancelTakeoff(cancelCompleteCallback);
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
