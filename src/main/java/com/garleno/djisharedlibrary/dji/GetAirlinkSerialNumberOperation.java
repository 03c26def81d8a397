/*
 * Reads the airlink serial number as an asynchronous Operation step. implementation sends the
 * request and returns IN_PROGRESS. The matching callback then leads to caching the number on the
 * wrapper or to reporting failure.
 */
package com.garleno.djisharedlibrary.dji;

import dji.common.error.DJIError;

class GetAirlinkSerialNumberOperation extends Operation {
    final DjiApiWrapper wrapper;
    String successResult=null;
    DJIError failureResult=null;
    GetAirlinkSerialNumberOperation(DjiApiWrapper wrapper, String name) {
        super(name);
        this.wrapper=wrapper;
    }
    @Override
    ReturnValue implementation() {
        wrapper.airLink.getSerialNumber(new GetAirlinkSerialNumberCallback(this));
        return ReturnValue.IN_PROGRESS;
    }
    @Override
    ReturnValue callbackImplementation() {
        wrapper.airlinkSerialNumberValid=true;
        wrapper.airlinkSerialNumber=successResult;
        return ReturnValue.SUCCESS;
    }
    @Override
    ReturnValue secondCallbackImplementation() {
        // A null error still ends in FAILURE, only without a description.
        if(failureResult!=null) {
            setFailureDescription(failureResult.toString());
        }
        return ReturnValue.FAILURE;
    }
}
