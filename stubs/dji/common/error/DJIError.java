// A stand-in for the DJI SDK's error, written from the app's callers: a description of why the
// simulated aircraft refused a request.
package dji.common.error;

public class DJIError {
    private final String description;

    public DJIError(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return description;
    }
}
