package com.garleno.djisharedlibrary.dji;

import dji.common.error.DJIError;

class SetRemoteControllerNameOperation extends Operation {
    final DjiApiWrapper wrapper;
    DJIError result=null;
    SetRemoteControllerNameOperation(DjiApiWrapper wrapper, String name) {
        super(name);
        this.wrapper=wrapper;
    }
    @Override
    ReturnValue implementation() {
        // A null name means there is nothing to set, so the operation succeeds at once without
        // contacting the controller.
        if(wrapper.remoteControllerNameToSet!=null) {
            //Names longer than six characters are cut down to the first six.
            if(wrapper.remoteControllerNameToSet.length()>6) {
                wrapper.remoteController.setName(wrapper.remoteControllerNameToSet.substring(0, 6), new SetTruncatedRemoteControllerNameCallback(this));
            } else {
                //Names of six characters or fewer are set unchanged
                wrapper.remoteController.setName(wrapper.remoteControllerNameToSet, new SetRemoteControllerNameCallback(this));
            }
            // Either callback stores the error and runs callbackImplementation.
            return ReturnValue.IN_PROGRESS;
        } else {
            return ReturnValue.SUCCESS;
        }
    }
    @Override
    ReturnValue callbackImplementation() {
        //Invalidate this data because it's no longer correct
        wrapper.remoteControllerNameValid=false;
        // A null result means the name was accepted.
        if(result==null) {
            return ReturnValue.SUCCESS;
        } else {
            setFailureDescription(result.getDescription());
            return ReturnValue.FAILURE;
        }
    }
}
