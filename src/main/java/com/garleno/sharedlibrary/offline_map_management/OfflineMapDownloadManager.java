/*
 * Keeps every download started through downloadNewRegion in a list, so OfflineMap can find the one
 * whose creation time matches a stored region. Nothing here ever removes a download from the list.
 */
package com.garleno.sharedlibrary.offline_map_management;

import com.mapbox.mapboxsdk.geometry.LatLngBounds;

import java.util.LinkedList;
import java.util.ListIterator;

public class OfflineMapDownloadManager {
    private LinkedList<OfflineMapDownload> downloads = new LinkedList<>();

    OfflineMapDownload downloadNewRegion(LatLngBounds regionBounds, double minZoom, double maxZoom, int mapStyle, String regionName) {
        OfflineMapDownload newDownload = new OfflineMapDownload(regionBounds, minZoom, maxZoom, mapStyle, regionName);
        downloads.add(newDownload);
        return newDownload;
    }

    /**
     * Linear scan that returns the first match, or null. Two downloads created in the same
     * millisecond would share a time, and only the earlier one would be found.
     */
    OfflineMapDownload getDownload(long creationTime) {
        ListIterator<OfflineMapDownload> downloadIterator = downloads.listIterator();
        while (downloadIterator.hasNext()) {
            OfflineMapDownload download = downloadIterator.next();
            if (download.creationTime == creationTime) {
                return download;
            }
        }
        return null;
    }
}
