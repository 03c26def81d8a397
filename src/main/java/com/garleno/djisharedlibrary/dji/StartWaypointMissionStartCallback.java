package com.garleno.djisharedlibrary.dji;

import dji.common.error.DJIError;
import dji.common.util.CommonCallbacks;

class StartWaypointMissionStartCallback implements CommonCallbacks.CompletionCallback{
    final StartWaypointMissionOperation operation;
    StartWaypointMissionStartCallback(StartWaypointMissionOperation operation){this.operation = operation;}
    @Override
    public void onResult(DJIError error) {
        // Start result is delivered to secondCallbackImplementation, after callbackImplementation
        // has requested the start.
        operation.startingMissionResult = error;
        operation.executeSecondCallback();
    }
}
