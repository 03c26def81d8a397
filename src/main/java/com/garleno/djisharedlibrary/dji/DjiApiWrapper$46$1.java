package com.garleno.djisharedlibrary.dji;

import dji.common.error.DJIError;
import dji.common.util.CommonCallbacks;

class DjiApiWrapper$46$1 implements CommonCallbacks.CompletionCallback {
    final DjiApiWrapper$46 operation;
    DjiApiWrapper$46$1(DjiApiWrapper$46 operation) {
        this.operation=operation;
    }
    @Override
    public void onResult(DJIError djiError) {
        // A null error signals success, and there is no separate failure callback here.
        operation.result=djiError;
        operation.executeCallback();
    }
}
