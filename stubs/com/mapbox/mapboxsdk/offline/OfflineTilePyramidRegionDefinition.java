// Stand-in for the Mapbox Android SDK's OfflineTilePyramidRegionDefinition, written from the app's callers.
package com.mapbox.mapboxsdk.offline;

import com.mapbox.mapboxsdk.geometry.LatLngBounds;

/**
 * A region of a style: every tile of the bounds at each zoom level from the minimum to the
 * maximum.
 */
public class OfflineTilePyramidRegionDefinition implements OfflineRegionDefinition {
    final String styleURL;
    final LatLngBounds bounds;
    final double minZoom;
    final double maxZoom;
    final float pixelRatio;

    public OfflineTilePyramidRegionDefinition(String styleURL, LatLngBounds bounds, double minZoom, double maxZoom, float pixelRatio) {
        this.styleURL = styleURL;
        this.bounds = bounds;
        this.minZoom = minZoom;
        this.maxZoom = maxZoom;
        this.pixelRatio = pixelRatio;
    }

    @Override
    public LatLngBounds getBounds() {
        return bounds;
    }

    public double getMinZoom() {
        return minZoom;
    }

    public double getMaxZoom() {
        return maxZoom;
    }

    /**
     * Counts the Web Mercator tiles (2^z by 2^z at zoom z) that the bounds touch at each whole
     * zoom from floor(minZoom) to ceil(maxZoom).
     */
    long tileCount() {
        long count = 0;
        for (int zoom = (int) Math.floor(minZoom); zoom <= (int) Math.ceil(maxZoom); zoom++) {
            long columns = column(bounds.getNorthEast().getLongitude(), zoom) - column(bounds.getSouthWest().getLongitude(), zoom) + 1;
            long rows = row(bounds.getSouthWest().getLatitude(), zoom) - row(bounds.getNorthEast().getLatitude(), zoom) + 1;
            count += columns * rows;
        }
        return count;
    }

    private static long column(double longitude, int zoom) {
        return clamp((longitude + 180) / 360, zoom);
    }

    private static long row(double latitude, int zoom) {
        double radians = Math.toRadians(latitude);
        return clamp((1 - Math.log(Math.tan(radians) + 1 / Math.cos(radians)) / Math.PI) / 2, zoom);
    }

    private static long clamp(double fraction, int zoom) {
        long tiles = 1L << zoom;
        return Math.max(0, Math.min(tiles - 1, (long) Math.floor(fraction * tiles)));
    }
}
