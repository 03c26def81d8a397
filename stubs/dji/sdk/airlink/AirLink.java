// A stand-in for the DJI SDK's air link, written from the app's callers: a Lightbridge link whose
// signal quality is reported periodically.
package dji.sdk.airlink;

import dji.common.airlink.SignalQualityCallback;
import dji.sdk.base.BaseComponent;
import dji.sdk.products.Simulation;

public class AirLink extends BaseComponent {
    private final LightbridgeLink lightbridgeLink;

    public AirLink(Simulation sim, String firmwareVersion, String serialNumber) {
        super(sim, firmwareVersion, serialNumber);
        lightbridgeLink = new LightbridgeLink(sim);
    }

    public LightbridgeLink getLightbridgeLink() {
        return lightbridgeLink;
    }

    public void setUplinkSignalQualityCallback(SignalQualityCallback callback) {
        sim.uplinkCallback = callback;
    }

    public void setDownlinkSignalQualityCallback(SignalQualityCallback callback) {
        sim.downlinkCallback = callback;
    }
}
