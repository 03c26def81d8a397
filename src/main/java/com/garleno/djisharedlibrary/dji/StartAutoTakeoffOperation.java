package com.garleno.djisharedlibrary.dji;

import dji.common.error.DJIError;
import dji.common.util.CommonCallbacks;

/**
 * Asks the flight controller to start takeoff and tracks this through wrapper.takingOff. The flag
 * is set before the request and cleared only when the request is refused.
 */
class StartAutoTakeoffOperation extends Operation{
    final DjiApiWrapper wrapper;
    StartAutoTakeoffOperation(DjiApiWrapper wrapper, String name){super(name); this.wrapper = wrapper;}

    /**
     * callbackImplementation reads this field, so it must be set before that method runs. Null
     * means the start was accepted.
     */
    DJIError djiError;

    ReturnValue implementation(){
        final CommonCallbacks.CompletionCallback takeoffStartedCallback = new StartAutoTakeoffCallback(this);

        // Setting the flag before the call means it already reads true while the request is
        // pending.
        wrapper.takingOff = true;
        wrapper.flightController.startTakeoff(takeoffStartedCallback);
        return ReturnValue.IN_PROGRESS;
    }

    ReturnValue callbackImplementation() {
        // Cleared only when the start request is refused; after a successful start the aircraft
        // is taking off.
        if(djiError != null){
            wrapper.takingOff = false;
            setFailureDescription(djiError.toString());
            return ReturnValue.FAILURE;
        }
        return ReturnValue.SUCCESS;
    }
}
