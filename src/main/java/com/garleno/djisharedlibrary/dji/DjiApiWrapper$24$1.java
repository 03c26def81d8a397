package com.garleno.djisharedlibrary.dji;

import dji.common.error.DJIError;
import dji.common.util.CommonCallbacks;

class DjiApiWrapper$24$1 implements CommonCallbacks.CompletionCallback{
    final DjiApiWrapper$24 operation;
    DjiApiWrapper$24$1(DjiApiWrapper$24 operation){this.operation = operation;}
    public void onResult(DJIError djiError) {
        // Stores the result before executeCallback; null means the mission stopped.
        operation.stopResult = djiError;
        operation.executeCallback();
    }
}
