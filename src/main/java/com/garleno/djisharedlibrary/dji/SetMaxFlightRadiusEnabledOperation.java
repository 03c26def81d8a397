/*
 * Turns the flight controller's max flight radius limit on or off according to
 * wrapper.maxFlightRadiusEnabledToSet. implementation starts the asynchronous write and returns
 * IN_PROGRESS. onResult records the error, which is null on success, before calling
 * executeCallback.
 */
package com.garleno.djisharedlibrary.dji;

import dji.common.error.DJIError;
import dji.common.util.CommonCallbacks;

// Enable or disable max flight radius limit
class SetMaxFlightRadiusEnabledOperation extends Operation {
    final DjiApiWrapper wrapper;

    SetMaxFlightRadiusEnabledOperation(DjiApiWrapper wrapper, String name) {
        super(name);
        this.wrapper = wrapper;
    }

    ReturnValue implementation() {
        wrapper.flightController.setMaxFlightRadiusLimitationEnabled(wrapper.maxFlightRadiusEnabledToSet, new CommonCallbacks.CompletionCallback() {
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
        // Both the radius and its enabled flag are marked stale whether or not the write
        // succeeded, since turning the limit on or off affects both cached readings.
        wrapper.maxFlightRadiusValid = false;
        wrapper.maxFlightRadiusEnabledValid = false;
        if (result == null) {
            return ReturnValue.SUCCESS;
        } else {
            setFailureDescription(result.toString());
            return ReturnValue.FAILURE;
        }
    }
}
