/*
 * Starts a Mapbox offline download for a region on construction and tracks its progress for
 * display. The constructor builds a tile-pyramid definition, stores the region name, creation time
 * and style as JSON metadata, and asks OfflineManager to create the region. The callback then
 * activates the download and installs an observer, whose events update the counts, the message and
 * the flags. bindViews lets a screen attach a TextView and ProgressBar at any time and shows the
 * current state. Later events write to the views too. Errors and completion both pass through
 * endProgress, which does nothing once downloadComplete is set.
 */
package com.garleno.sharedlibrary.offline_map_management;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garleno.sharedlibrary.R;
import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.preferences.MapStyleEncoder;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.offline.OfflineManager;
import com.mapbox.mapboxsdk.offline.OfflineRegion;
import com.mapbox.mapboxsdk.offline.OfflineRegionError;
import com.mapbox.mapboxsdk.offline.OfflineRegionStatus;
import com.mapbox.mapboxsdk.offline.OfflineTilePyramidRegionDefinition;

import org.json.JSONObject;

class OfflineMapDownload {
    /**
     * Set when the object is created and written into the metadata. OfflineMap reads it back, and
     * getDownload matches on it to pair a stored region with this download.
     */
    long creationTime = System.currentTimeMillis();

    /**
     * Stays true until the observer reports a precise, non-zero required count; endProgress also
     * clears it.
     */
    boolean indeterminate = true;
    /**
     * Cleared only by endProgress.
     */
    boolean downloading = true;
    String message = StaticApp.getStr(R.string.downloading);
    long requiredResources = 0;
    long completedResources = 0;
    long completedTiles = 0;
    /**
     * Views may be null at any time, so every write checks for null first.
     */
    TextView messageView = null;
    ProgressBar downloadProgress = null;
    /**
     * Once true, endProgress leaves the message and views unchanged, so a later error cannot
     * overwrite the completion message.
     */
    boolean downloadComplete = false;

    LatLngBounds regionBounds;
    double minZoom;
    double maxZoom;
    int mapStyle;
    String regionName;

    OfflineMapDownload(LatLngBounds regionBounds, double minZoom, double maxZoom, int mapStyle, String regionName) {
        this.regionBounds = regionBounds;
        this.minZoom = minZoom;
        this.maxZoom = maxZoom;
        this.mapStyle = mapStyle;
        this.regionName = regionName;

        OfflineTilePyramidRegionDefinition definition = new OfflineTilePyramidRegionDefinition(
                MapStyleEncoder.getMapboxMapStyle(mapStyle, "mapbox://styles/mapbox/satellite-v9"),
                regionBounds, minZoom, maxZoom, StaticApp.getInstance().getResources().getDisplayMetrics().density
        );

        // If building or encoding the JSON fails, null metadata is passed on, and OfflineMap then
        // names the region from its ID.
        byte[] metadata = null;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(OfflineMap.JSON_FIELD_REGION_NAME, regionName);
            jsonObject.put(OfflineMap.JSON_FIELD_CREATION_TIME, creationTime);
            jsonObject.put(OfflineMap.JSON_FIELD_STYLE, mapStyle);
            String json = jsonObject.toString();
            metadata = json.getBytes(OfflineMap.JSON_CHARSET);
        } catch (Exception exception) {
            // metadata will stay null
        }

        // downloadCallback is declared below, but as a field initializer it is already set when
        // this constructor body runs. Progress begins only once its onCreate is called.
        OfflineManager.getInstance(StaticApp.getContext()).createOfflineRegion(
                definition,
                metadata,
                downloadCallback
        );
    }

    /**
     * Shows the stored state straight away, so a view bound after events have arrived is not left
     * blank.
     */
    void bindViews(TextView messageView, ProgressBar downloadProgress) {
        this.messageView = messageView;
        this.downloadProgress = downloadProgress;

        if (this.messageView != null) {
            this.messageView.setText(message);
        }

        if (this.downloadProgress != null) {
            if (indeterminate) {
                this.downloadProgress.setIndeterminate(true);
            } else {
                this.downloadProgress.setIndeterminate(false);
                this.downloadProgress.setMax((int) requiredResources);
                this.downloadProgress.setProgress((int) completedResources);
            }
        }
    }

    /**
     * Records the final message and clears downloading and indeterminate, but does not touch the
     * progress bar; completion hides it separately.
     */
    private void endProgress(String message) {
        if (!downloadComplete) {
            // Only update progress meter and message if the download is not complete.
            downloading = false;
            indeterminate = false;
            this.message = message;

            if (messageView != null) {
                messageView.setText(message);
            }
        }
    }

    // MapBox callback for beginning the download and updating download status

    private OfflineManager.CreateOfflineRegionCallback downloadCallback = new OfflineManager.CreateOfflineRegionCallback() {
        @Override
        public void onCreate(OfflineRegion offlineRegion) {
            // Start the instance of offlineRegion
            offlineRegion.setDownloadState(OfflineRegion.STATE_ACTIVE);

            // Define progress listener
            offlineRegion.setObserver(new OfflineRegion.OfflineRegionObserver() {
                @Override
                public void onStatusChanged(OfflineRegionStatus status) {
                    // Record the current resource counts
                    requiredResources = status.getRequiredResourceCount();
                    completedResources = status.getCompletedResourceCount();
                    completedTiles = status.getCompletedTileCount();
                    // Indeterminate while the required count is only an estimate or is still 0.
                    indeterminate = (!status.isRequiredResourceCountPrecise() || requiredResources == 0);

                    // Complete when Mapbox says so, or when a precise required count has been
                    // reached. Example: 500 required and precise, 500 completed, is complete; 500
                    // required but imprecise and not isComplete keeps downloading. endProgress
                    // must run before downloadComplete is set, or it would skip the message.
                    if (status.isComplete() || (!indeterminate && requiredResources == completedResources)) {
                        endProgress(StaticApp.getStr(R.string.download_complete));
                        downloadComplete = true;

                        if (downloadProgress != null) {
                            downloadProgress.setVisibility(View.GONE);
                        }
                    } else {
                        if (indeterminate) {
                            message = StaticApp.getStr(R.string.downloading);
                            if (messageView != null) {
                                messageView.setText(message);
                            }

                            if (downloadProgress != null) {
                                downloadProgress.setIndeterminate(true);
                                // While the total is unknown the bar is reset to 0 of 1000.
                                downloadProgress.setMax(1000);
                                downloadProgress.setProgress(0);
                            }
                        } else {
                            // The message shows completed and required resources and completed
                            // tiles, as reported in this status.
                            message = StaticApp.getStr(R.string.format_downloading_resources,
                                    status.getCompletedResourceCount(),
                                    status.getRequiredResourceCount(),
                                    status.getCompletedTileCount());

                            if (messageView != null) {
                                messageView.setText(message);
                            }

                            if (downloadProgress != null) {
                                // Update the download progress bar
                                downloadProgress.setIndeterminate(false);
                                downloadProgress.setMax((int) requiredResources);
                                downloadProgress.setProgress((int) completedResources);
                            }
                        }
                    }
                }

                @Override
                public void onError(OfflineRegionError error) {
                    // Errors and the tile limit end progress with a message but leave
                    // downloadComplete false, so a later completion event can still replace that
                    // message.
                    endProgress(StaticApp.getStr(R.string.format_download_failed, error.getMessage()));
                }

                @Override
                public void mapboxTileCountLimitExceeded(long limit) {
                    endProgress(StaticApp.getStr(R.string.format_mapbox_tile_count_limit_exceeded, limit));
                }
            });
        }

        @Override
        public void onError(String error) {
            // Region creation failed on this path, so no observer is installed and no further
            // events update this download.
            endProgress(StaticApp.getStr(R.string.format_download_failed, error));
        }
    };
}
