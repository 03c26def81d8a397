package com.garleno.djisharedlibrary.dji;

import dji.common.error.DJIError;
import dji.common.util.CommonCallbacks;

/**
 * Sends the HDMI bandwidth allocation request's result back to its operation. A success stores the
 * Float and runs executeCallback. A failure stores the DJIError and runs executeSecondCallback.
 */
class GetVideoBandwidthAllocationCallback implements CommonCallbacks.CompletionCallbackWith<Float>{
    final GetVideoBandwidthAllocationOperation operation;
    GetVideoBandwidthAllocationCallback(GetVideoBandwidthAllocationOperation operation){this.operation = operation;}
    public void onSuccess(Float aFloat) {
        operation.successResult = aFloat;
        operation.executeCallback();
    }

    public void onFailure(DJIError djiError) {
        operation.failureResult = djiError;
        operation.executeSecondCallback();
    }
}
