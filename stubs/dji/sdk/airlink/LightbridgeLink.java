// A stand-in for the DJI SDK's Lightbridge link, written from the app's callers: the share of the
// video bandwidth given to the HDMI input (0 to 1).
package dji.sdk.airlink;

import dji.common.error.DJIError;
import dji.common.util.CommonCallbacks;
import dji.sdk.products.Simulation;

public class LightbridgeLink {
    private final Simulation sim;

    public LightbridgeLink(Simulation sim) {
        this.sim = sim;
    }

    public void setBandwidthAllocationForHDMIVideoInputPort(float share, CommonCallbacks.CompletionCallback callback) {
        DJIError error = Simulation.check(share >= 0 && share <= 1, "The HDMI bandwidth share must be 0 to 1");
        if (error == null) {
            sim.hdmiBandwidthShare = share;
        }
        Simulation.result(callback, error);
    }

    public void getBandwidthAllocationForHDMIVideoInputPort(CommonCallbacks.CompletionCallbackWith<Float> callback) {
        Simulation.answer(callback, sim.hdmiBandwidthShare);
    }
}
