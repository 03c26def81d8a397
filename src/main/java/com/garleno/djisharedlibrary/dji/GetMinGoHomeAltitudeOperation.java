/*
 * Reads the go-home height in meters from the flight controller and caches it in
 * wrapper.minGoHomeAltitude with its valid flag. implementation returns IN_PROGRESS right after
 * starting the SDK request. Success stores the Integer and triggers executeCallback; failure
 * stores the DJIError and triggers executeSecondCallback. The matching implementation method then
 * finishes with SUCCESS or FAILURE.
 */
package com.garleno.djisharedlibrary.dji;

import dji.common.error.DJIError;
import dji.common.util.CommonCallbacks;

// Get minimum go home altitude in meters
class GetMinGoHomeAltitudeOperation extends Operation {
    final DjiApiWrapper wrapper;

    GetMinGoHomeAltitudeOperation(DjiApiWrapper wrapper, String name) {
        super(name);
        this.wrapper = wrapper;
    }

    ReturnValue implementation() {
        wrapper.flightController.getGoHomeHeightInMeters(new CommonCallbacks.CompletionCallbackWith<Integer>() {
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
        wrapper.minGoHomeAltitude = successResult;
        wrapper.minGoHomeAltitudeValid = true;
        return ReturnValue.SUCCESS;
    }

    ReturnValue secondCallbackImplementation() {
        // A failure reported with a null error still ends as FAILURE, only without a description.
        if (failureResult != null) {
            setFailureDescription(failureResult.toString());
        }
        return ReturnValue.FAILURE;
    }
}
