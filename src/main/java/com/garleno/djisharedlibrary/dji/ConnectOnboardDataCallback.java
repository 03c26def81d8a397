/*
 * Takes byte messages from the onboard device through the connect operation's wrapper. Each
 * non-null message is counted and appended to the wrapper's message queue, which never keeps more
 * than ten.
 */
package com.garleno.djisharedlibrary.dji;

import dji.sdk.flightcontroller.FlightController;

class ConnectOnboardDataCallback implements FlightController.OnboardSDKDeviceDataCallback {
    final ConnectOperation operation;
    ConnectOnboardDataCallback(ConnectOperation operation) {
        this.operation=operation;
    }
    @Override
    public void onReceive(byte[] bytes) {
        if(bytes!=null) {
            operation.wrapper.numMessagesReceivedFromOES++;
            operation.wrapper.messageQueue.add(bytes);
            // The eleventh message pushes out the head entry, so only the ten newest stay queued.
            if(operation.wrapper.messageQueue.size()>10) {
                operation.wrapper.messageQueue.remove();
            }
        }
    }
}
