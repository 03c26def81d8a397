package com.garleno.djisharedlibrary.dji;

import dji.common.error.DJIError;
import dji.common.util.CommonCallbacks;

class StopAutoLandCallback implements CommonCallbacks.CompletionCallback{
    final StopAutoLandOperation operation;
    StopAutoLandCallback(StopAutoLandOperation operation){this.operation = operation;}
    @Override
    public void onResult(DJIError e) {
        // Stores the result before executeCallback; null means the cancel succeeded.
        operation.djiError = e;
        operation.executeCallback();
    }
}
