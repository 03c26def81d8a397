/*
 * Writes wrapper.minGoHomeAltitudeToSet to the flight controller as its go-home height in meters,
 * clamped to 20 through 500. implementation starts the asynchronous write and returns IN_PROGRESS.
 * The single onResult handler records the error, which is null on success, and calls
 * executeCallback. callbackImplementation then clears the cached altitude's valid flag and reports
 * the outcome.
 */
package com.garleno.djisharedlibrary.dji;

import dji.common.error.DJIError;
import dji.common.util.CommonCallbacks;

// Set go home altitude in meters
class SetMinGoHomeAltitudeOperation extends Operation {
    final DjiApiWrapper wrapper;

    SetMinGoHomeAltitudeOperation(DjiApiWrapper wrapper, String name) {
        super(name);
        this.wrapper = wrapper;
    }

    ReturnValue implementation() {
        // The limits are applied in place on the wrapper field; for example, 15 becomes 20 and 700
        // becomes 500.
        if (wrapper.minGoHomeAltitudeToSet < 20) {
            wrapper.minGoHomeAltitudeToSet = 20;
        }
        if (wrapper.minGoHomeAltitudeToSet > 500) {
            wrapper.minGoHomeAltitudeToSet = 500;
        }
        wrapper.flightController.setGoHomeHeightInMeters(wrapper.minGoHomeAltitudeToSet, new CommonCallbacks.CompletionCallback() {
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
        wrapper.minGoHomeAltitudeValid = false;
        if (result == null) {
            return ReturnValue.SUCCESS;
        } else {
            setFailureDescription(result.toString());
            return ReturnValue.FAILURE;
        }
    }
}
