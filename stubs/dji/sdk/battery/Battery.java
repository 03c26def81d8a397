// A stand-in for the DJI SDK's battery, written from the app's callers: one of the simulated
// aircraft's two batteries; its state is reported periodically.
package dji.sdk.battery;

import dji.common.battery.BatteryState;
import dji.sdk.base.BaseComponent;
import dji.sdk.products.Simulation;

public class Battery extends BaseComponent {
    private final int index;

    public Battery(Simulation sim, int index, String firmwareVersion, String serialNumber) {
        super(sim, firmwareVersion, serialNumber);
        this.index = index;
    }

    public void setStateCallback(BatteryState.Callback callback) {
        sim.batteryCallbacks[index] = callback;
    }
}
