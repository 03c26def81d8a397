/*
 * Reads whether the flight controller's max flight radius limit is switched on and caches the
 * Boolean in wrapper.maxFlightRadiusEnabled. implementation issues the asynchronous SDK read and
 * returns IN_PROGRESS. On success the value is parked in successResult before executeCallback, so
 * callbackImplementation can copy it; on failure the error is parked in failureResult before
 * executeSecondCallback.
 */
package com.garleno.djisharedlibrary.dji;

import dji.common.error.DJIError;
import dji.common.util.CommonCallbacks;

// Determine whether max flight radius limit is enabled
class GetMaxFlightRadiusEnabledOperation extends Operation {
    final DjiApiWrapper wrapper;

    GetMaxFlightRadiusEnabledOperation(DjiApiWrapper wrapper, String name) {
        super(name);
        this.wrapper = wrapper;
    }

    ReturnValue implementation() {
        wrapper.flightController.getMaxFlightRadiusLimitationEnabled(new CommonCallbacks.CompletionCallbackWith<Boolean>() {
            @Override
            public void onSuccess(Boolean aBoolean) {
                successResult = aBoolean;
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

    Boolean successResult;
    DJIError failureResult;

    ReturnValue callbackImplementation() {
        wrapper.maxFlightRadiusEnabled = successResult;
        // Marks the cached flag current; SetMaxFlightRadiusEnabledOperation resets it to false
        // once its write completes, whether it succeeded or failed.
        wrapper.maxFlightRadiusEnabledValid = true;
        return ReturnValue.SUCCESS;
    }

    ReturnValue secondCallbackImplementation() {
        if (failureResult != null) {
            setFailureDescription(failureResult.toString());
        }
        return ReturnValue.FAILURE;
    }
}
