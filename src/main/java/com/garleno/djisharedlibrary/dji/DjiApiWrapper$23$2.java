package com.garleno.djisharedlibrary.dji;

import dji.common.error.DJIError;
import dji.common.util.CommonCallbacks;

class DjiApiWrapper$23$2 implements CommonCallbacks.CompletionCallback{
    final DjiApiWrapper$23 operation;
    DjiApiWrapper$23$2(DjiApiWrapper$23 operation){this.operation = operation;}
    @Override
    public void onResult(DJIError error) {
        // Start result is delivered to callback2Implementation, after callbackImplementation has
        // requested the start.
        operation.startingMissionResult = error;
        operation.executeCallback2();
    }
}
