/*
 * Reads the flight controller serial number as an asynchronous Operation step. implementation
 * sends the request and returns IN_PROGRESS. The matching callback then stores the number and its
 * valid flag on the wrapper, or reports FAILURE.
 */
package com.garleno.djisharedlibrary.dji;

import dji.common.error.DJIError;

class GetFlightControllerSerialNumberOperation extends Operation {
    final DjiApiWrapper wrapper;
    String successResult=null;
    DJIError failureResult=null;
    GetFlightControllerSerialNumberOperation(DjiApiWrapper wrapper, String name) {
        super(name);
        this.wrapper=wrapper;
    }
    @Override
    ReturnValue implementation() {
        wrapper.flightController.getSerialNumber(new GetFlightControllerSerialNumberCallback(this));
        return ReturnValue.IN_PROGRESS;
    }
    @Override
    ReturnValue callbackImplementation() {
        // The flag becomes true even if successResult is null, and nothing here clears it.
        wrapper.flightControllerSerialNumberValid=true;
        wrapper.flightControllerSerialNumber=successResult;
        return ReturnValue.SUCCESS;
    }
    @Override
    ReturnValue secondCallbackImplementation() {
        if(failureResult!=null) {
            setFailureDescription(failureResult.toString());
        }
        return ReturnValue.FAILURE;
    }
}
