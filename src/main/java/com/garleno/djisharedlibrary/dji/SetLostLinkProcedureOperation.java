/*
 * Writes the lost link behavior named by wrapper.lostLinkProcedureToSet to the flight controller.
 * implementation maps the wrapper's integer code to a ConnectionFailSafeBehavior, starts the
 * asynchronous SDK write and returns IN_PROGRESS. The SDK answers through a single onResult
 * handler, so only executeCallback is used, and callbackImplementation decides the outcome from
 * whether an error came back.
 */
package com.garleno.djisharedlibrary.dji;

import dji.common.error.DJIError;
import dji.common.flightcontroller.ConnectionFailSafeBehavior;
import dji.common.util.CommonCallbacks;

// Set lost link procedure
class SetLostLinkProcedureOperation extends Operation {
    final DjiApiWrapper wrapper;

    SetLostLinkProcedureOperation(DjiApiWrapper wrapper, String name) {
        super(name);
        this.wrapper = wrapper;
    }

    // 0 = hover, 1 = land, 2 = go home; other values leave the setting unchanged
    ReturnValue implementation() {
        ConnectionFailSafeBehavior newLostLinkProcedure;
        if (wrapper.lostLinkProcedureToSet == DjiApiWrapper.LOST_LINK_PROCEDURE_LAND) {
            newLostLinkProcedure = ConnectionFailSafeBehavior.LANDING;
        } else if (wrapper.lostLinkProcedureToSet == DjiApiWrapper.LOST_LINK_PROCEDURE_GO_HOME) {
            newLostLinkProcedure = ConnectionFailSafeBehavior.GO_HOME;
        } else if (wrapper.lostLinkProcedureToSet == DjiApiWrapper.LOST_LINK_PROCEDURE_HOVER) {
            newLostLinkProcedure = ConnectionFailSafeBehavior.HOVER;
        } else {
            // Any code other than the three handled above ends the operation at once as SUCCESS,
            // with no SDK call and without clearing lostLinkProcedureValid.
            return ReturnValue.SUCCESS;
        }
        wrapper.flightController.setConnectionFailSafeBehavior(newLostLinkProcedure, new CommonCallbacks.CompletionCallback() {
            @Override
            public void onResult(DJIError djiError) {
                result = djiError;
                executeCallback();
            }
        });
        return ReturnValue.IN_PROGRESS;
    }

    DJIError result = null;

    ReturnValue callbackImplementation() {
        // Cleared whatever the outcome, so the cached procedure is treated as stale after any
        // attempted write.
        wrapper.lostLinkProcedureValid = false;
        if (result == null) {
            return ReturnValue.SUCCESS;
        } else {
            setFailureDescription(result.toString());
            return ReturnValue.FAILURE;
        }
    }
}
