/*
 * Reads the flight controller's firmware version string from the SDK and caches it on the shared
 * DjiApiWrapper along with a valid flag. implementation only starts the asynchronous request and
 * returns IN_PROGRESS. The success handler stores the string and calls executeCallback, paired
 * with callbackImplementation; the failure handler stores the error and calls
 * executeSecondCallback, paired with secondCallbackImplementation.
 */
package com.garleno.djisharedlibrary.dji;

import dji.common.error.DJIError;
import dji.common.util.CommonCallbacks;

// Get flight controller firmware version
class GetFlightControllerFirmwareVersionOperation extends Operation {
    final DjiApiWrapper wrapper;

    GetFlightControllerFirmwareVersionOperation(DjiApiWrapper wrapper, String name) {
        super(name);
        this.wrapper = wrapper;
    }

    ReturnValue implementation() {
        wrapper.flightController.getFirmwareVersion(new CommonCallbacks.CompletionCallbackWith<String>() {
            @Override
            public void onSuccess(String s) {
                // Stored before executeCallback because callbackImplementation reads the result
                // from this field, not from a parameter.
                successResult = s;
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

    String successResult = null;
    DJIError failureResult = null;

    ReturnValue callbackImplementation() {
        wrapper.flightControllerFirmwareVersionValid = true;
        wrapper.flightControllerFirmwareVersion = successResult;
        return ReturnValue.SUCCESS;
    }

    ReturnValue secondCallbackImplementation() {
        if (failureResult != null) {
            setFailureDescription(failureResult.toString());
        }
        return ReturnValue.FAILURE;
    }
}
