// A stand-in for the DJI SDK's remote controller, written from the app's callers: its name.
package dji.sdk.remotecontroller;

import dji.common.error.DJIError;
import dji.common.util.CommonCallbacks;
import dji.sdk.base.BaseComponent;
import dji.sdk.products.Simulation;

/**
 * Keeps the name in the shared Simulation; setName takes only 1 to 6 characters, and answers come
 * posted.
 */
public class RemoteController extends BaseComponent {
    public RemoteController(Simulation sim, String firmwareVersion, String serialNumber) {
        super(sim, firmwareVersion, serialNumber);
    }

    public void getName(CommonCallbacks.CompletionCallbackWith<String> callback) {
        Simulation.answer(callback, sim.remoteControllerName);
    }

    public void setName(String name, CommonCallbacks.CompletionCallback callback) {
        DJIError error = Simulation.check(name.length() >= 1 && name.length() <= 6, "The remote controller name must have 1 to 6 characters");
        if (error == null) {
            sim.remoteControllerName = name;
        }
        Simulation.result(callback, error);
    }
}
