/*
 * Reads the product's name from the SDK product object, not the flight controller, and caches it
 * in wrapper.productName with its valid flag. implementation starts the asynchronous request and
 * returns IN_PROGRESS. The result or the error is stored in the fields below before
 * executeCallback or executeSecondCallback is called.
 */
package com.garleno.djisharedlibrary.dji;

import dji.common.error.DJIError;
import dji.common.util.CommonCallbacks;

// Get product name
class GetProductNameOperation extends Operation {
    final DjiApiWrapper wrapper;

    GetProductNameOperation(DjiApiWrapper wrapper, String name) {
        super(name);
        this.wrapper = wrapper;
    }

    /**
     * Written by the SDK handlers and read by the callback implementations, so each must be set
     * before its executeCallback or executeSecondCallback call.
     */
    String successResult = null;
    DJIError failureResult = null;

    ReturnValue implementation() {
        wrapper.djiProduct.getName(new CommonCallbacks.CompletionCallbackWith<String>() {
            @Override
            public void onSuccess(String string) {
                successResult = string;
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

    ReturnValue callbackImplementation() {
        wrapper.productNameValid = true;
        wrapper.productName = successResult;
        return ReturnValue.SUCCESS;
    }

    ReturnValue secondCallbackImplementation() {
        if (failureResult != null) {
            setFailureDescription(failureResult.toString());
        }
        return ReturnValue.FAILURE;
    }
}
