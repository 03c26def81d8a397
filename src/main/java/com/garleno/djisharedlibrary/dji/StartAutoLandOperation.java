/*
 * Asks the flight controller to start landing and tracks this through wrapper.landing. The flag is
 * set before the request and cleared only if the request is refused.
 */
package com.garleno.djisharedlibrary.dji;

import dji.common.error.DJIError;
import dji.common.util.CommonCallbacks;

class StartAutoLandOperation extends Operation{
    final DjiApiWrapper wrapper;
    StartAutoLandOperation(DjiApiWrapper wrapper, String name){super(name); this.wrapper = wrapper;}

    /**
     * callbackImplementation reads this field, so it must be set before that method runs. Null
     * means the start was accepted.
     */
    DJIError djiError;

    ReturnValue implementation(){
        final CommonCallbacks.CompletionCallback landingStartedCallback = new StartAutoLandCallback(this);

        // Setting the flag before the call means it already reads true while the request is
        // pending.
        wrapper.landing = true;
        wrapper.flightController.startLanding(landingStartedCallback);
        return ReturnValue.IN_PROGRESS;
    }

    ReturnValue callbackImplementation() {
        // Cleared only when the start request is refused; after a successful start the aircraft
        // is landing.
        if(djiError != null){
            wrapper.landing = false;
            setFailureDescription(djiError.toString());
            return ReturnValue.FAILURE;
        }
        return ReturnValue.SUCCESS;
    }
}
