package com.garleno.djisharedlibrary.dji;

import dji.common.error.DJIError;
import dji.common.flightcontroller.ConnectionFailSafeBehavior;
import dji.common.util.CommonCallbacks;

/**
 * Sends the connection fail-safe behavior request's result back to GetLostLinkProcedureOperation.
 * A success stores the behavior in successResult and runs executeCallback. A failure stores the
 * DJIError in failureResult and runs executeSecondCallback.
 */
class GetLostLinkProcedureCallback implements CommonCallbacks.CompletionCallbackWith<ConnectionFailSafeBehavior>{
    final GetLostLinkProcedureOperation operation;
    GetLostLinkProcedureCallback(GetLostLinkProcedureOperation operation){this.operation = operation;}
    @Override
    public void onSuccess(ConnectionFailSafeBehavior connectionFailSafeBehavior) {
        operation.successResult = connectionFailSafeBehavior;
        operation.executeCallback();
    }

    @Override
    public void onFailure(DJIError djiError) {
        operation.failureResult = djiError;
        operation.executeSecondCallback();
    }
}
