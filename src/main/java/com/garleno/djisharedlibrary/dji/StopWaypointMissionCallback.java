package com.garleno.djisharedlibrary.dji;

import dji.common.error.DJIError;
import dji.common.util.CommonCallbacks;

class StopWaypointMissionCallback implements CommonCallbacks.CompletionCallback{
    final StopWaypointMissionOperation operation;
    StopWaypointMissionCallback(StopWaypointMissionOperation operation){this.operation = operation;}
    public void onResult(DJIError djiError) {
        // Stores the result before executeCallback; null means the mission stopped.
        operation.stopResult = djiError;
        operation.executeCallback();
    }
}
