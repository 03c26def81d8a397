package com.garleno.djisharedlibrary.dji;

import dji.common.error.DJIError;
import dji.common.util.CommonCallbacks;

class DjiApiWrapper$40$2 implements CommonCallbacks.CompletionCallback {
    final DjiApiWrapper$40 operation;
    DjiApiWrapper$40$2(DjiApiWrapper$40 operation) {
        this.operation=operation;
    }
    @Override
    public void onResult(DJIError djiError) {
        // The error is stored first, because callbackImplementation decides success or failure
        // from it.
        operation.result=djiError;
        operation.executeCallback();
    }
}
