package com.garleno.djisharedlibrary.dji;

import dji.common.error.DJIError;
import dji.common.util.CommonCallbacks;

/**
 * Used when the requested name is cut to its first six characters. Like
 * SetRemoteControllerNameCallback, it stores the DJIError in result and runs executeCallback.
 */
class SetTruncatedRemoteControllerNameCallback implements CommonCallbacks.CompletionCallback {
    final SetRemoteControllerNameOperation operation;
    SetTruncatedRemoteControllerNameCallback(SetRemoteControllerNameOperation operation) {
        this.operation=operation;
    }
    @Override
    public void onResult(DJIError djiError) {
        operation.result=djiError;
        operation.executeCallback();
    }
}
