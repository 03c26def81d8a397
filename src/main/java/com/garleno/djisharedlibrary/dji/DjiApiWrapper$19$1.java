package com.garleno.djisharedlibrary.dji;

import dji.common.error.DJIError;
import dji.common.util.CommonCallbacks;

class DjiApiWrapper$19$1 implements CommonCallbacks.CompletionCallback{
    final DjiApiWrapper$19 operation;
    DjiApiWrapper$19$1(DjiApiWrapper$19 operation){this.operation = operation;}
    @Override
    public void onResult(DJIError e) {
        // Stores the result before executeCallback; null means landing started.
        operation.djiError = e;
        operation.executeCallback();
    }
}
