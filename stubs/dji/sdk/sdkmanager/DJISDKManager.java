// A stand-in for the DJI SDK's manager, written from the app's callers. Registration needs no key
// here and answers success; then one simulated aircraft connects (a new one per registration).
package dji.sdk.sdkmanager;

import android.content.Context;

import dji.common.error.DJIError;
import dji.common.error.DJISDKError;
import dji.sdk.base.BaseProduct;
import dji.sdk.mission.MissionControl;
import dji.sdk.products.Simulation;

public class DJISDKManager {
    public interface SDKManagerCallback {
        void onRegister(DJIError error);

        void onProductChange(BaseProduct oldProduct, BaseProduct newProduct);
    }

    private static final DJISDKManager instance = new DJISDKManager();

    private Simulation simulation = null;

    public static DJISDKManager getInstance() {
        return instance;
    }

    public void registerApp(Context context, final SDKManagerCallback callback) {
        // No aircraft is connected until the registration has answered.
        simulation = null;
        Simulation.post(new Runnable() {
            @Override
            public void run() {
                callback.onRegister(DJISDKError.REGISTRATION_SUCCESS);
                Simulation.post(new Runnable() {
                    @Override
                    public void run() {
                        simulation = new Simulation();
                        callback.onProductChange(null, simulation.aircraft);
                    }
                });
            }
        });
    }

    public BaseProduct getProduct() {
        return simulation == null ? null : simulation.aircraft;
    }

    public MissionControl getMissionControl() {
        return simulation == null ? null : simulation.missionControl;
    }
}
