/*
 * Reads the HDMI input port bandwidth allocation from the airlink's Lightbridge link and caches it
 * on the wrapper as a Float with a valid flag. SetVideoBandwidthAllocationOperation clears that
 * flag after each set attempt.
 */
package com.garleno.djisharedlibrary.dji;

import dji.common.error.DJIError;
import dji.sdk.airlink.LightbridgeLink;

class GetVideoBandwidthAllocationOperation extends Operation{
    final DjiApiWrapper wrapper;
    GetVideoBandwidthAllocationOperation(DjiApiWrapper wrapper, String name){super(name); this.wrapper = wrapper;}

    Float successResult = null;
    DJIError failureResult = null;

    ReturnValue implementation() {
        final LightbridgeLink lightbridgeLink = wrapper.airLink.getLightbridgeLink();
        if(lightbridgeLink != null) {
            lightbridgeLink.getBandwidthAllocationForHDMIVideoInputPort(new GetVideoBandwidthAllocationCallback(this));
            return ReturnValue.IN_PROGRESS;
        }
        // With no Lightbridge link, the step succeeds at once and leaves the cached value and flag
        // unchanged.
        return ReturnValue.SUCCESS;
    }

    ReturnValue callbackImplementation(){
        // A success report that carries a null Float counts as FAILURE, with no description set.
        if(successResult != null){
            wrapper.videoBandwidthAllocation = successResult;
            wrapper.videoBandwidthAllocationValid = true;
            return ReturnValue.SUCCESS;
        }
        return ReturnValue.FAILURE;
    }

    ReturnValue secondCallbackImplementation(){
        if(failureResult != null) setFailureDescription(failureResult.getDescription());
        return ReturnValue.FAILURE;
    }
}
