package com.garleno.djisharedlibrary.dji;

import dji.common.error.DJIError;
import dji.common.util.CommonCallbacks;

class DjiApiWrapper$23$1 implements CommonCallbacks.CompletionCallback{
    final DjiApiWrapper$23 operation;
    DjiApiWrapper$23$1(DjiApiWrapper$23 operation){this.operation = operation;}
    @Override
    public void onResult(DJIError djiError) {
        // Upload result arrives through executeCallback; the later start result uses
        // executeCallback2, so the two never share a field.
        operation.uploadMissionResult = djiError;
        operation.executeCallback();
    }
}
