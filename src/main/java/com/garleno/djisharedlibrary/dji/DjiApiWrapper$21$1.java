package com.garleno.djisharedlibrary.dji;

import dji.common.error.DJIError;
import dji.common.util.CommonCallbacks;

class DjiApiWrapper$21$1 implements CommonCallbacks.CompletionCallback{
    final DjiApiWrapper$21 operation;
    DjiApiWrapper$21$1(DjiApiWrapper$21 operation){this.operation = operation;}
    @Override
    public void onResult(DJIError e) {
        // Stores the result before executeCallback; null means takeoff started.
        operation.djiError = e;
        operation.executeCallback();
    }
}
