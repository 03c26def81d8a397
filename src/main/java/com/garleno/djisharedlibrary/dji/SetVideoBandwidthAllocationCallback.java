package com.garleno.djisharedlibrary.dji;

import dji.common.error.DJIError;
import dji.common.util.CommonCallbacks;

/**
 * Stores the bandwidth set outcome in the operation's result, where null means success, then runs
 * executeCallback.
 */
class SetVideoBandwidthAllocationCallback implements CommonCallbacks.CompletionCallback{
    final SetVideoBandwidthAllocationOperation operation;
    SetVideoBandwidthAllocationCallback(SetVideoBandwidthAllocationOperation operation){this.operation = operation;}
    public void onResult(DJIError djiError) {
        operation.result = djiError;
        operation.executeCallback();
    }
}
