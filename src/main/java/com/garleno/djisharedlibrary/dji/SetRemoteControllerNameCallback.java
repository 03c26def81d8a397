package com.garleno.djisharedlibrary.dji;

import dji.common.error.DJIError;
import dji.common.util.CommonCallbacks;

/**
 * Stores the setName outcome in the operation's result, where null means success, then runs
 * executeCallback.
 */
class SetRemoteControllerNameCallback implements CommonCallbacks.CompletionCallback {
    final SetRemoteControllerNameOperation operation;
    SetRemoteControllerNameCallback(SetRemoteControllerNameOperation operation) {
        this.operation=operation;
    }
    @Override
    public void onResult(DJIError djiError) {
        operation.result=djiError;
        operation.executeCallback();
    }
}
