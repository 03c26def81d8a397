/*
 * Reads the maximum flight height from the flight controller and caches it in
 * wrapper.maxFlightAltitude with its valid flag set. implementation returns IN_PROGRESS as soon as
 * the request starts. On success the Integer passes through successResult to
 * callbackImplementation via executeCallback; on failure the DJIError passes through failureResult
 * to secondCallbackImplementation via executeSecondCallback.
 */
package com.garleno.djisharedlibrary.dji;

import dji.common.error.DJIError;
import dji.common.util.CommonCallbacks;

// Get max flight altitude
class GetMaxFlightAltitudeOperation extends Operation {
    final DjiApiWrapper wrapper;

    GetMaxFlightAltitudeOperation(DjiApiWrapper wrapper, String name) {
        super(name);
        this.wrapper = wrapper;
    }

    ReturnValue implementation() {
        wrapper.flightController.getMaxFlightHeight(new CommonCallbacks.CompletionCallbackWith<Integer>() {
            @Override
            public void onSuccess(Integer integer) {
                successResult = integer;
                executeCallback();
            }

            @Override
            public void onFailure(DJIError djiError) {
                failureResult = djiError;
                executeSecondCallback();
            }
        });
        return ReturnValue.IN_PROGRESS;
    }

    Integer successResult;
    DJIError failureResult;

    ReturnValue callbackImplementation() {
        wrapper.maxFlightAltitude = successResult;
        // SetMaxFlightAltitudeOperation clears this flag once its write completes, so this read
        // refreshes a value marked stale.
        wrapper.maxFlightAltitudeValid = true;
        return ReturnValue.SUCCESS;
    }

    ReturnValue secondCallbackImplementation() {
        if (failureResult != null) {
            setFailureDescription(failureResult.toString());
        }
        return ReturnValue.FAILURE;
    }
}
