/*
 * Sets the HDMI input port bandwidth allocation on the Lightbridge link from
 * wrapper.hdmiBandwidthAllocationToSet. A null result from the callback means SUCCESS, and any
 * error means FAILURE.
 */
package com.garleno.djisharedlibrary.dji;

import dji.common.error.DJIError;
import dji.sdk.airlink.LightbridgeLink;

class SetVideoBandwidthAllocationOperation extends Operation{
    final DjiApiWrapper wrapper;
    SetVideoBandwidthAllocationOperation(DjiApiWrapper wrapper, String name){super(name); this.wrapper = wrapper;}

    DJIError result = null;

    ReturnValue implementation() {
        final LightbridgeLink lightbridgeLink = wrapper.airLink.getLightbridgeLink();
        if(lightbridgeLink != null) {
            lightbridgeLink.setBandwidthAllocationForHDMIVideoInputPort(wrapper.hdmiBandwidthAllocationToSet, new SetVideoBandwidthAllocationCallback(this));
            return ReturnValue.IN_PROGRESS;
        }
        // With no Lightbridge link, this succeeds without sending anything and leaves the valid
        // flag as it was.
        return ReturnValue.SUCCESS;
    }

    ReturnValue callbackImplementation(){
        // The flag is cleared whether or not the set worked, so a later read is needed to trust
        // the value.
        wrapper.videoBandwidthAllocationValid = false;
        if(result == null) return ReturnValue.SUCCESS;
        setFailureDescription(result.getDescription());
        return ReturnValue.FAILURE;
    }
}
