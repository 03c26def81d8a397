// A stand-in for the DJI SDK's product models, written from the app's callers: the one model the
// simulation flies.
package dji.common.product;

public enum Model {
    MATRICE_210("Matrice 210");

    private final String displayName;

    Model(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
