// Stand-in for the Mapbox Android SDK's Projection, written from the app's callers.
package com.mapbox.mapboxsdk.maps;

import android.graphics.PointF;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.geometry.VisibleRegion;

/**
 * Web Mercator from the map's camera (target, zoom, bearing; tilt is not drawn) and the view's
 * size. At zoom z the world is 512 * 2^z dp wide. An unmeasured view counts as 1080 x 1920 px.
 */
public class Projection {
    private final MapboxMap mapboxMap;
    private final MapView mapView;

    Projection(MapboxMap mapboxMap, MapView mapView) {
        this.mapboxMap = mapboxMap;
        this.mapView = mapView;
    }

    int width() {
        return mapView.getWidth() > 0 ? mapView.getWidth() : 1080;
    }

    int height() {
        return mapView.getHeight() > 0 ? mapView.getHeight() : 1920;
    }

    private double worldSize(double zoom) {
        return 512 * Math.pow(2, zoom) * mapView.getResources().getDisplayMetrics().density;
    }

    // Mercator x and y of the whole world in 0..1, from the west and from the north.
    private static double x(double longitude) {
        return (longitude + 180) / 360;
    }

    private static double y(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private static LatLng latLng(double x, double y) {
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), x * 360 - 180);
    }

    public PointF toScreenLocation(LatLng latLng) {
        CameraPosition camera = mapboxMap.getCameraPosition();
        double size = worldSize(camera.zoom);
        double dx = (x(latLng.getLongitude()) - x(camera.target.getLongitude())) * size;
        double dy = (y(latLng.getLatitude()) - y(camera.target.getLatitude())) * size;
        double bearing = Math.toRadians(camera.bearing);
        double screenX = dx * Math.cos(bearing) + dy * Math.sin(bearing);
        double screenY = -dx * Math.sin(bearing) + dy * Math.cos(bearing);
        return new PointF((float) (width() / 2.0 + screenX), (float) (height() / 2.0 + screenY));
    }

    public LatLng fromScreenLocation(PointF point) {
        CameraPosition camera = mapboxMap.getCameraPosition();
        double size = worldSize(camera.zoom);
        double screenX = point.x - width() / 2.0;
        double screenY = point.y - height() / 2.0;
        double bearing = Math.toRadians(camera.bearing);
        double dx = screenX * Math.cos(bearing) - screenY * Math.sin(bearing);
        double dy = screenX * Math.sin(bearing) + screenY * Math.cos(bearing);
        return latLng(x(camera.target.getLongitude()) + dx / size, y(camera.target.getLatitude()) + dy / size);
    }

    /**
     * The smallest bounds holding the four corners of the view.
     */
    public VisibleRegion getVisibleRegion() {
        double north = -90, east = -180, south = 90, west = 180;
        for (PointF corner : new PointF[]{new PointF(0, 0), new PointF(width(), 0), new PointF(0, height()), new PointF(width(), height())}) {
            LatLng latLng = fromScreenLocation(corner);
            north = Math.max(north, latLng.getLatitude());
            south = Math.min(south, latLng.getLatitude());
            east = Math.max(east, latLng.getLongitude());
            west = Math.min(west, latLng.getLongitude());
        }
        return new VisibleRegion(LatLngBounds.from(north, east, south, west));
    }

    /**
     * The north-up camera that centres the bounds at the largest zoom that fits them inside the
     * view less the padding on each side.
     */
    public CameraPosition fitBounds(LatLngBounds bounds, int padding) {
        double west = x(bounds.getSouthWest().getLongitude());
        double east = x(bounds.getNorthEast().getLongitude());
        double north = y(bounds.getNorthEast().getLatitude());
        double south = y(bounds.getSouthWest().getLatitude());
        double size = Math.min((width() - 2 * padding) / (east - west), (height() - 2 * padding) / (south - north));
        double zoom = Math.log(size / worldSize(0)) / Math.log(2);
        return new CameraPosition.Builder()
                .target(latLng((west + east) / 2, (north + south) / 2))
                .zoom(zoom)
                .build();
    }
}
