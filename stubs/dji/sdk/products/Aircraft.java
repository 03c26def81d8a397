// A stand-in for the DJI SDK's aircraft, written from the app's callers: the product that the
// simulation (Simulation) flies, with its flight controller and remote controller.
package dji.sdk.products;

import dji.sdk.base.BaseProduct;
import dji.sdk.flightcontroller.FlightController;
import dji.sdk.remotecontroller.RemoteController;

public class Aircraft extends BaseProduct {
    public Aircraft(Simulation sim) {
        super(sim);
    }

    public FlightController getFlightController() {
        return sim.flightController;
    }

    public RemoteController getRemoteController() {
        return sim.remoteController;
    }
}
