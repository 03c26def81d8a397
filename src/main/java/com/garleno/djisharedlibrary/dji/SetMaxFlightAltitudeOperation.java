/*
 * Writes wrapper.maxFlightAltitudeToSet to the flight controller as its maximum flight height,
 * after clamping it into 20 to 500. The SDK write is asynchronous: its onResult handler stores the
 * error, where null means success, and calls executeCallback. callbackImplementation then
 * invalidates the cached altitude and reports the outcome.
 */
package com.garleno.djisharedlibrary.dji;

import dji.common.error.DJIError;
import dji.common.util.CommonCallbacks;

// Set max flight altitude
class SetMaxFlightAltitudeOperation extends Operation {
    final DjiApiWrapper wrapper;

    SetMaxFlightAltitudeOperation(DjiApiWrapper wrapper, String name) {
        super(name);
        this.wrapper = wrapper;
    }

    ReturnValue implementation() {
        // The clamped value is written back into the wrapper field, so the caller sees it: 10
        // becomes 20, 600 becomes 500, and 120 passes unchanged.
        if (wrapper.maxFlightAltitudeToSet < 20) {
            wrapper.maxFlightAltitudeToSet = 20;
        }
        if (wrapper.maxFlightAltitudeToSet > 500) {
            wrapper.maxFlightAltitudeToSet = 500;
        }
        wrapper.flightController.setMaxFlightHeight(wrapper.maxFlightAltitudeToSet, new CommonCallbacks.CompletionCallback() {
            @Override
            public void onResult(DJIError djiError) {
                result = djiError;
                executeCallback();
            }
        });
        return ReturnValue.IN_PROGRESS;
    }

    DJIError result = null;

    ReturnValue callbackImplementation() {
        wrapper.maxFlightAltitudeValid = false;
        if (result == null) {
            return ReturnValue.SUCCESS;
        } else {
            setFailureDescription(result.toString());
            return ReturnValue.FAILURE;
        }
    }
}
