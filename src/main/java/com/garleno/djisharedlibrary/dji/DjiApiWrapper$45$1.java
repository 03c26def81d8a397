package com.garleno.djisharedlibrary.dji;

import dji.common.error.DJIError;
import dji.common.util.CommonCallbacks;

class DjiApiWrapper$45$1 implements CommonCallbacks.CompletionCallback {
    final DjiApiWrapper$45 operation;
    DjiApiWrapper$45$1(DjiApiWrapper$45 operation) {
        this.operation=operation;
    }
    @Override
    public void onResult(DJIError djiError) {
        // A null error signals success, and there is no separate failure callback here.
        operation.result=djiError;
        operation.executeCallback();
    }
}
