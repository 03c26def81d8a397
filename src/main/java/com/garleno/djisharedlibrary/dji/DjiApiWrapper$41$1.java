package com.garleno.djisharedlibrary.dji;

import dji.common.error.DJIError;
import dji.common.util.CommonCallbacks;

class DjiApiWrapper$41$1 implements CommonCallbacks.CompletionCallbackWith<String> {
    final DjiApiWrapper$41 operation;
    DjiApiWrapper$41$1(DjiApiWrapper$41 operation) {
        this.operation=operation;
    }
    @Override
    public void onSuccess(String s) {
        // The value is stored before executeCallback runs, because callbackImplementation reads
        // the firmware version from this operation.
        operation.successResult=s;
        operation.executeCallback();
    }
    @Override
    public void onFailure(DJIError djiError) {
        operation.failureResult=djiError;
        operation.executeCallback2();
    }
}
