package com.garleno.djisharedlibrary.dji;

import dji.common.error.DJIError;

class StopAutoLandOperation extends Operation{
    final DjiApiWrapper wrapper;
    StopAutoLandOperation(DjiApiWrapper wrapper, String name){super(name); this.wrapper = wrapper;}

    DJIError djiError;

    ReturnValue implementation(){
        wrapper.flightController.cancelLanding(new StopAutoLandCallback(this));
        return ReturnValue.IN_PROGRESS;
    }

    ReturnValue callbackImplementation() {
        // On failure the landing flag stays as it was; it is cleared only after a successful
        // cancel.
        if(djiError != null){
            setFailureDescription(djiError.toString());
            return ReturnValue.FAILURE;
        }
        wrapper.landing = false;
        return ReturnValue.SUCCESS;
    }
}
