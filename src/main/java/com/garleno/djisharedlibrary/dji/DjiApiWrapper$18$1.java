package com.garleno.djisharedlibrary.dji;

import dji.common.error.DJIError;
import dji.common.util.CommonCallbacks;

class DjiApiWrapper$18$1 implements CommonCallbacks.CompletionCallbackWith<Float>{
    final DjiApiWrapper$18 operation;
    DjiApiWrapper$18$1(DjiApiWrapper$18 operation){this.operation = operation;}
    /**
     * Success and failure store their own fields and go to separate callbacks, so each handler
     * reads only its result.
     */
    public void onSuccess(Float aFloat) {
        operation.successResult = aFloat;
        operation.executeCallback();
    }

    public void onFailure(DJIError djiError) {
        operation.failureResult = djiError;
        operation.executeCallback2();
    }
}
