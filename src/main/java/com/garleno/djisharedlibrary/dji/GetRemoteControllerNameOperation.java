/*
 * Reads the remote controller name asynchronously and caches it on the wrapper with a valid flag.
 * SetRemoteControllerNameOperation clears that flag after each set attempt, so a new read is
 * needed to trust the name again.
 */
package com.garleno.djisharedlibrary.dji;

import dji.common.error.DJIError;

class GetRemoteControllerNameOperation extends Operation {
    final DjiApiWrapper wrapper;
    String successResult=null;
    DJIError failureResult=null;
    GetRemoteControllerNameOperation(DjiApiWrapper wrapper, String name) {
        super(name);
        this.wrapper=wrapper;
    }
    @Override
    ReturnValue implementation() {
        wrapper.remoteController.getName(new GetRemoteControllerNameCallback(this));
        return ReturnValue.IN_PROGRESS;
    }
    @Override
    ReturnValue callbackImplementation() {
        wrapper.remoteControllerNameValid=true;
        wrapper.remoteControllerName=successResult;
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
