package com.garleno.djisharedlibrary.dji;

import dji.common.error.DJIError;
import dji.common.util.CommonCallbacks;

class DjiApiWrapper$47$1 implements CommonCallbacks.CompletionCallback {
    final DjiApiWrapper$47 operation;
    DjiApiWrapper$47$1(DjiApiWrapper$47 operation) {
        this.operation=operation;
    }
    @Override
    public void onResult(DJIError djiError) {
        // A null error signals success, and there is no separate failure callback here.
        operation.result=djiError;
        operation.executeCallback();
    }
}
