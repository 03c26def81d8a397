package com.garleno.djisharedlibrary.dji;

import dji.common.error.DJIError;
import dji.common.util.CommonCallbacks;

class DjiApiWrapper$40$1 implements CommonCallbacks.CompletionCallback {
    final DjiApiWrapper$40 operation;
    DjiApiWrapper$40$1(DjiApiWrapper$40 operation) {
        this.operation=operation;
    }
    @Override
    public void onResult(DJIError djiError) {
        // A null djiError means success, and callbackImplementation treats any non-null error as
        // failure.
        operation.result=djiError;
        operation.executeCallback();
    }
}
