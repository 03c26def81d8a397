/*
 * Reads the airlink firmware version as an asynchronous Operation step. implementation sends the
 * request and returns IN_PROGRESS. The callback class then leads either to the success path, which
 * caches the version on the wrapper, or to the failure path.
 */
package com.garleno.djisharedlibrary.dji;

import dji.common.error.DJIError;

class GetAirlinkFirmwareVersionOperation extends Operation {
    final DjiApiWrapper wrapper;
    String successResult=null;
    DJIError failureResult=null;
    GetAirlinkFirmwareVersionOperation(DjiApiWrapper wrapper, String name) {
        super(name);
        this.wrapper=wrapper;
    }
    @Override
    ReturnValue implementation() {
        wrapper.airLink.getFirmwareVersion(new GetAirlinkFirmwareVersionCallback(this));
        return ReturnValue.IN_PROGRESS;
    }
    @Override
    ReturnValue callbackImplementation() {
        // The valid flag is set even when the returned string is null.
        wrapper.airlinkFirmwareVersionValid=true;
        wrapper.airlinkFirmwareVersion=successResult;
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
