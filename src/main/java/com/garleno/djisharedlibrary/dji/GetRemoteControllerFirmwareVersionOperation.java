/*
 * Reads the remote controller firmware version as an asynchronous Operation step. implementation
 * sends the request and returns IN_PROGRESS. The matching callback then caches the version with
 * its valid flag on the wrapper, or reports FAILURE.
 */
package com.garleno.djisharedlibrary.dji;

import dji.common.error.DJIError;

class GetRemoteControllerFirmwareVersionOperation extends Operation {
    final DjiApiWrapper wrapper;
    String successResult=null;
    DJIError failureResult=null;
    GetRemoteControllerFirmwareVersionOperation(DjiApiWrapper wrapper, String name) {
        super(name);
        this.wrapper=wrapper;
    }
    @Override
    ReturnValue implementation() {
        wrapper.remoteController.getFirmwareVersion(new GetRemoteControllerFirmwareVersionCallback(this));
        return ReturnValue.IN_PROGRESS;
    }
    @Override
    ReturnValue callbackImplementation() {
        wrapper.remoteControllerFirmwareVersionValid=true;
        wrapper.remoteControllerFirmwareVersion=successResult;
        return ReturnValue.SUCCESS;
    }
    @Override
    ReturnValue secondCallbackImplementation() {
        // When failureResult is null the step still fails, but no description is set.
        if(failureResult!=null) {
            setFailureDescription(failureResult.toString());
        }
        return ReturnValue.FAILURE;
    }
}
