package com.garleno.djisharedlibrary.dji;

import dji.common.error.DJIError;
import dji.common.flightcontroller.ConnectionFailSafeBehavior;
import dji.common.util.CommonCallbacks;

// Get lost link procedure
class GetLostLinkProcedureOperation extends Operation {
    final DjiApiWrapper wrapper;

    GetLostLinkProcedureOperation(DjiApiWrapper wrapper, String name) {
        super(name);
        this.wrapper = wrapper;
    }

    /**
     * Starts the read and returns IN_PROGRESS. The outcome arrives later through executeCallback
     * on success or executeSecondCallback on failure.
     */
    ReturnValue implementation() {
        wrapper.flightController.getConnectionFailSafeBehavior(new CommonCallbacks.CompletionCallbackWith<ConnectionFailSafeBehavior>() {
            @Override
            public void onSuccess(ConnectionFailSafeBehavior connectionFailSafeBehavior) {
                successResult = connectionFailSafeBehavior;
                executeCallback();
            }

            @Override
            public void onFailure(DJIError djiError) {
                failureResult = djiError;
                executeSecondCallback();
            }
        });
        return ReturnValue.IN_PROGRESS;
    }

    ConnectionFailSafeBehavior successResult;
    DJIError failureResult;

    // 0 = hover, 1 = land, 2 = go home, 3 = anything else
    ReturnValue callbackImplementation() {
        // Maps the SDK enum onto the wrapper's integer code. Any other enum value, or a null
        // result, becomes UNKNOWN.
        if (successResult == ConnectionFailSafeBehavior.HOVER) {
            wrapper.lostLinkProcedure = DjiApiWrapper.LOST_LINK_PROCEDURE_HOVER;
        } else if (successResult == ConnectionFailSafeBehavior.LANDING) {
            wrapper.lostLinkProcedure = DjiApiWrapper.LOST_LINK_PROCEDURE_LAND;
        } else if (successResult == ConnectionFailSafeBehavior.GO_HOME) {
            wrapper.lostLinkProcedure = DjiApiWrapper.LOST_LINK_PROCEDURE_GO_HOME;
        } else {
            wrapper.lostLinkProcedure = DjiApiWrapper.LOST_LINK_PROCEDURE_UNKNOWN;
        }
        wrapper.lostLinkProcedureValid = true;
        return ReturnValue.SUCCESS;
    }

    /**
     * A failed read leaves lostLinkProcedure and lostLinkProcedureValid as they were.
     */
    ReturnValue secondCallbackImplementation() {
        if (failureResult != null) {
            setFailureDescription(failureResult.toString());
        }
        return ReturnValue.FAILURE;
    }
}
