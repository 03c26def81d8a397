package com.garleno.djisharedlibrary.dji;

import dji.common.error.DJIError;
import dji.common.util.CommonCallbacks;

class DjiApiWrapper$22$1 implements CommonCallbacks.CompletionCallback{
    final DjiApiWrapper$22 operation;
    DjiApiWrapper$22$1(DjiApiWrapper$22 operation){this.operation = operation;}
    @Override
    public void onResult(DJIError e) {
        // Stores the result before executeCallback; null means the cancel succeeded.
        operation.djiError = e;
        operation.executeCallback();
    }
}
