/*
 * Writes wrapper.maxFlightRadiusToSet to the flight controller as the maximum flight radius, after
 * clamping it into 15 to 8000. The SDK call is asynchronous: onResult stores the error, where null
 * means success, and calls executeCallback. callbackImplementation then marks the cached radius
 * stale and returns SUCCESS or FAILURE.
 */
package com.garleno.djisharedlibrary.dji;

import dji.common.error.DJIError;
import dji.common.util.CommonCallbacks;

// Set max flight radius
class SetMaxFlightRadiusOperation extends Operation {
    final DjiApiWrapper wrapper;

    SetMaxFlightRadiusOperation(DjiApiWrapper wrapper, String name) {
        super(name);
        this.wrapper = wrapper;
    }

    ReturnValue implementation() {
        // Clamping overwrites the wrapper field itself: 0 becomes 15, 9000 becomes 8000, and 500
        // stays 500.
        if (wrapper.maxFlightRadiusToSet < 15) {
            wrapper.maxFlightRadiusToSet = 15;
        }
        if (wrapper.maxFlightRadiusToSet > 8000) {
            wrapper.maxFlightRadiusToSet = 8000;
        }
        wrapper.flightController.setMaxFlightRadius(wrapper.maxFlightRadiusToSet, new CommonCallbacks.CompletionCallback() {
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
        wrapper.maxFlightRadiusValid = false;
        if (result == null) {
            return ReturnValue.SUCCESS;
        } else {
            setFailureDescription(result.toString());
            return ReturnValue.FAILURE;
        }
    }
}
