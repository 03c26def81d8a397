// Stand-in for the Mapbox Android SDK's OfflineRegionStatus, written from the app's callers.
package com.mapbox.mapboxsdk.offline;

/**
 * A region's download progress. Each resource of this store is one tile, and the required count
 * is known from the start.
 */
public class OfflineRegionStatus {
    private final long completedTileCount;
    private final long requiredTileCount;

    OfflineRegionStatus(long completedTileCount, long requiredTileCount) {
        this.completedTileCount = completedTileCount;
        this.requiredTileCount = requiredTileCount;
    }

    public long getCompletedResourceCount() {
        return completedTileCount;
    }

    public long getRequiredResourceCount() {
        return requiredTileCount;
    }

    public long getCompletedTileCount() {
        return completedTileCount;
    }

    public boolean isRequiredResourceCountPrecise() {
        return true;
    }

    public boolean isComplete() {
        return completedTileCount >= requiredTileCount;
    }
}
