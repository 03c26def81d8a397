// A stand-in for the DJI SDK's callback interfaces, written from the app's callers. A null error
// means success.
package dji.common.util;

import dji.common.error.DJIError;

public class CommonCallbacks {
    public interface CompletionCallback {
        void onResult(DJIError error);
    }

    public interface CompletionCallbackWith<T> {
        void onSuccess(T value);

        void onFailure(DJIError error);
    }
}
