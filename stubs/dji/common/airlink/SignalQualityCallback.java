// A stand-in for the DJI SDK's link quality callback, written from the app's callers: quality in
// percent.
package dji.common.airlink;

public interface SignalQualityCallback {
    void onUpdate(int quality);
}
