// A stand-in for the DJI SDK's component base, written from the app's callers: every component
// of the simulated aircraft has a firmware version and a serial number.
package dji.sdk.base;

import dji.common.util.CommonCallbacks;
import dji.sdk.products.Simulation;

public abstract class BaseComponent {
    public interface ComponentListener {
        void onConnectivityChange(boolean isConnected);
    }

    protected final Simulation sim;
    private final String firmwareVersion;
    private final String serialNumber;

    protected BaseComponent(Simulation sim, String firmwareVersion, String serialNumber) {
        this.sim = sim;
        this.firmwareVersion = firmwareVersion;
        this.serialNumber = serialNumber;
    }

    public void setComponentListener(ComponentListener listener) {
        // The simulated components stay connected, so the listener is never called.
    }

    public void getFirmwareVersion(CommonCallbacks.CompletionCallbackWith<String> callback) {
        Simulation.answer(callback, firmwareVersion);
    }

    public void getSerialNumber(CommonCallbacks.CompletionCallbackWith<String> callback) {
        Simulation.answer(callback, serialNumber);
    }
}
