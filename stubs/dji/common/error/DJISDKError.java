// A stand-in for the DJI SDK's registration errors, written from the app's callers. The app
// compares the registration result with REGISTRATION_SUCCESS by identity.
package dji.common.error;

public class DJISDKError extends DJIError {
    public static final DJISDKError REGISTRATION_SUCCESS = new DJISDKError("Registration succeeded");

    private DJISDKError(String description) {
        super(description);
    }
}
