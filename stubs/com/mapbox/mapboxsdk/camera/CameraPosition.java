// Stand-in for the Mapbox Android SDK's CameraPosition, written from the app's callers.
package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.geometry.LatLng;

public final class CameraPosition {
    public final LatLng target;
    public final double zoom;
    public final double bearing;
    public final double tilt;

    private CameraPosition(LatLng target, double zoom, double bearing, double tilt) {
        this.target = target;
        this.zoom = zoom;
        this.bearing = bearing;
        this.tilt = tilt;
    }

    public static class Builder {
        private LatLng target = new LatLng(0, 0);
        private double zoom = 0;
        private double bearing = 0;
        private double tilt = 0;

        public Builder target(LatLng target) {
            this.target = target;
            return this;
        }

        public Builder zoom(double zoom) {
            this.zoom = zoom;
            return this;
        }

        public Builder bearing(double bearing) {
            this.bearing = bearing;
            return this;
        }

        /**
         * This stub stores the tilt as given, unlike Mapbox, whose builder clamps it to the
         * allowed tilt range.
         */
        public Builder tilt(double tilt) {
            this.tilt = tilt;
            return this;
        }

        public CameraPosition build() {
            return new CameraPosition(target, zoom, bearing, tilt);
        }
    }
}
