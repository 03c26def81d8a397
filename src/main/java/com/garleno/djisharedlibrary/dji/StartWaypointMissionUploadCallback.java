package com.garleno.djisharedlibrary.dji;

import dji.common.error.DJIError;
import dji.common.util.CommonCallbacks;

class StartWaypointMissionUploadCallback implements CommonCallbacks.CompletionCallback{
    final StartWaypointMissionOperation operation;
    StartWaypointMissionUploadCallback(StartWaypointMissionOperation operation){this.operation = operation;}
    @Override
    public void onResult(DJIError djiError) {
        // Upload result arrives through executeCallback; the later start result uses
        // executeSecondCallback, so the two never share a field.
        operation.uploadMissionResult = djiError;
        operation.executeCallback();
    }
}
