// Stand-in for the Mapbox Android SDK's OfflineRegion, written from the app's callers.
package com.mapbox.mapboxsdk.offline;

import android.os.Handler;
import android.os.Looper;

/**
 * One stored region. Its download counts the tiles of the region's pyramid and completes them in
 * steps, reporting each step to the observer; past the tile count limit it stops at once.
 */
public class OfflineRegion {
    public static final int STATE_ACTIVE = 1;
    private static final long TILE_COUNT_LIMIT = 6000;
    private static final int DOWNLOAD_STEPS = 10;
    private static final int DOWNLOAD_STEP_MILLIS = 200;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final OfflineManager offlineManager;
    private final long id;
    private final OfflineTilePyramidRegionDefinition definition;
    private final byte[] metadata;
    private OfflineRegionObserver observer;
    private boolean active = false;
    private long completedTiles = 0;

    OfflineRegion(OfflineManager offlineManager, long id, OfflineTilePyramidRegionDefinition definition, byte[] metadata) {
        this.offlineManager = offlineManager;
        this.id = id;
        this.definition = definition;
        this.metadata = metadata;
    }

    public interface OfflineRegionObserver {
        void onStatusChanged(OfflineRegionStatus status);

        void onError(OfflineRegionError error);

        void mapboxTileCountLimitExceeded(long limit);
    }

    public interface OfflineRegionDeleteCallback {
        void onDelete();

        void onError(String error);
    }

    public long getID() {
        return id;
    }

    public OfflineRegionDefinition getDefinition() {
        return definition;
    }

    public byte[] getMetadata() {
        return metadata;
    }

    public void setObserver(OfflineRegionObserver observer) {
        this.observer = observer;
    }

    /**
     * Any state other than STATE_ACTIVE pauses the download; activating it again resumes it.
     */
    public void setDownloadState(int state) {
        boolean wasActive = active;
        active = state == STATE_ACTIVE;
        if (active && !wasActive) {
            handler.post(downloadStep);
        }
    }

    public void delete(OfflineRegionDeleteCallback callback) {
        active = false;
        offlineManager.deleteRegion(id, callback);
    }

    /**
     * No tiles are fetched, unlike in the Mapbox SDK. Each step only adds a tenth of the required
     * count, rounded up, every 200 ms, so 25 tiles go 3, 6, ... 24, 25.
     */
    private final Runnable downloadStep = new Runnable() {
        @Override
        public void run() {
            if (!active) {
                return;
            }
            long requiredTiles = definition.tileCount();
            if (requiredTiles > TILE_COUNT_LIMIT) {
                active = false;
                if (observer != null) {
                    observer.mapboxTileCountLimitExceeded(TILE_COUNT_LIMIT);
                }
                return;
            }
            completedTiles = Math.min(requiredTiles, completedTiles + (requiredTiles + DOWNLOAD_STEPS - 1) / DOWNLOAD_STEPS);
            OfflineRegionStatus status = new OfflineRegionStatus(completedTiles, requiredTiles);
            if (status.isComplete()) {
                active = false;
            } else {
                handler.postDelayed(this, DOWNLOAD_STEP_MILLIS);
            }
            if (observer != null) {
                observer.onStatusChanged(status);
            }
        }
    };
}
