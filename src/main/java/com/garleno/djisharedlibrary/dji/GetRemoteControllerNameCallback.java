package com.garleno.djisharedlibrary.dji;

import dji.common.error.DJIError;
import dji.common.util.CommonCallbacks;

/**
 * Sends the remote controller name request's result back to its operation. A success stores the
 * string and runs executeCallback. A failure stores the DJIError and runs executeSecondCallback.
 */
class GetRemoteControllerNameCallback implements CommonCallbacks.CompletionCallbackWith<String> {
    final GetRemoteControllerNameOperation operation;
    GetRemoteControllerNameCallback(GetRemoteControllerNameOperation operation) {
        this.operation=operation;
    }
    @Override
    public void onSuccess(String s) {
        operation.successResult=s;
        operation.executeCallback();
    }
    @Override
    public void onFailure(DJIError djiError) {
        operation.failureResult=djiError;
        operation.executeSecondCallback();
    }
}
