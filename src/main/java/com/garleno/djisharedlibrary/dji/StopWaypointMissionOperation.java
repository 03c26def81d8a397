package com.garleno.djisharedlibrary.dji;

import com.garleno.sharedlibrary.R;
import com.garleno.sharedlibrary.StaticApp;

import dji.common.error.DJIError;

class StopWaypointMissionOperation extends Operation{
    final DjiApiWrapper wrapper;
    StopWaypointMissionOperation(DjiApiWrapper wrapper, String name){super(name); this.wrapper = wrapper;}

    DJIError stopResult;

    ReturnValue implementation() {
        wrapper.missionControl.getWaypointMissionOperator().stopMission(new StopWaypointMissionCallback(this));
        return ReturnValue.IN_PROGRESS;
    }

    ReturnValue callbackImplementation(){
        // Only a successful stop updates the wrapper's mission state. On error the state is left
        // as it was and the error text is reported.
        if(stopResult == null) {
            wrapper.waypointMissionStoppedExecuting();
            return ReturnValue.SUCCESS;
        }
        setFailureDescription(StaticApp.getStr(R.string.dji_api_wrapper_error_stopping_mission, stopResult.toString()));
        return ReturnValue.FAILURE;
    }
}
