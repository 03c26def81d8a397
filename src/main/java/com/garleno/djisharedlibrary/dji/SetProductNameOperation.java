/*
 * Renames the product through the SDK using wrapper.productNameToSet. When a name is present,
 * implementation starts the asynchronous write and returns IN_PROGRESS, and onResult stores the
 * error before calling executeCallback. callbackImplementation then marks the cached name invalid
 * and maps a null error to SUCCESS.
 */
package com.garleno.djisharedlibrary.dji;

import dji.common.error.DJIError;
import dji.common.util.CommonCallbacks;

// Set product name
class SetProductNameOperation extends Operation {
    final DjiApiWrapper wrapper;

    SetProductNameOperation(DjiApiWrapper wrapper, String name) {
        super(name);
        this.wrapper = wrapper;
    }

    ReturnValue implementation() {
        if (wrapper.productNameToSet != null) {
            wrapper.djiProduct.setName(wrapper.productNameToSet,
                    new CommonCallbacks.CompletionCallback() {
                        @Override
                        public void onResult(DJIError djiError) {
                            result = djiError;
                            executeCallback();
                        }
                    });
            return ReturnValue.IN_PROGRESS;
        } else {
            // A null name skips the SDK call and finishes as SUCCESS, leaving productNameValid
            // untouched.
            return ReturnValue.SUCCESS;
        }
    }

    DJIError result = null;

    ReturnValue callbackImplementation() {
        wrapper.productNameValid = false;
        if (result == null) {
            return ReturnValue.SUCCESS;
        } else {
            // Unlike the other setters here, the failure text is the error's description rather
            // than its toString form.
            setFailureDescription(result.getDescription());
            return ReturnValue.FAILURE;
        }
    }
}
