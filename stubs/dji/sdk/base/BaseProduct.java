// A stand-in for the DJI SDK's product base, written from the app's callers: the simulated
// aircraft's model, batteries, air link, name and diagnostics.
package dji.sdk.base;

import dji.common.error.DJIError;
import dji.common.product.Model;
import dji.common.util.CommonCallbacks;
import dji.sdk.airlink.AirLink;
import dji.sdk.battery.Battery;
import dji.sdk.products.Simulation;

import java.util.List;

public abstract class BaseProduct {
    /**
     * The simulated aircraft never swaps a component, so no key is ever reported.
     */
    public enum ComponentKey {
    }

    public interface BaseProductListener {
        void onComponentChange(ComponentKey key, BaseComponent oldComponent, BaseComponent newComponent);

        void onConnectivityChange(boolean isConnected);
    }

    protected final Simulation sim;

    protected BaseProduct(Simulation sim) {
        this.sim = sim;
    }

    public void setBaseProductListener(BaseProductListener listener) {
        // The simulated aircraft stays connected with the same components, so the listener is
        // never called.
    }

    public Model getModel() {
        return Model.MATRICE_210;
    }

    public List<Battery> getBatteries() {
        return sim.batteries;
    }

    public AirLink getAirLink() {
        return sim.airLink;
    }

    public void getName(CommonCallbacks.CompletionCallbackWith<String> callback) {
        Simulation.answer(callback, sim.productName);
    }

    public void setName(String name, CommonCallbacks.CompletionCallback callback) {
        DJIError error = Simulation.check(name.length() >= 1 && name.length() <= 32, "The product name must have 1 to 32 characters");
        if (error == null) {
            sim.productName = name;
        }
        Simulation.result(callback, error);
    }

    /**
     * The callback gets the current list at the next report and then each time the list changes.
     */
    public void setDiagnosticsInformationCallback(DJIDiagnostics.DiagnosticsInformationCallback callback) {
        sim.diagnosticsCallback = callback;
        sim.lastDiagnostics = null;
    }
}
