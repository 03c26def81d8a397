package com.garleno.sharedlibrary.maps;

import android.graphics.Bitmap;
import android.location.Location;

import com.mapbox.mapboxsdk.maps.MapboxMap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Calls made before the map is ready are stored in fields and buffers, then replayed in
 * mapReady(). Subclasses implement the *OnReadyMap methods, and this class calls them only once
 * mapReady is true.
 */
public abstract class Map {
    //Called when map is ready. Marks map as initialized so that wrapper functions can pass calls on correctly to MapboxMap
    void mapReady() {
        //Mark map as ready
        mapReady = true;

        //Set up map's gestures
        setTiltGestureEnabledOnReadyMap(tiltGestureEnabled);
        // Gesture settings made before the map was ready are applied here from their stored
        // values.
        setZoomGestureEnabledOnReadyMap(zoomGestureEnabled);
        setRotateGestureEnabledOnReadyMap(rotateGestureEnabled);
        setDoubleTapGestureEnabledOnReadyMap(doubleTapGestureEnabled);
        setScrollGestureEnabledOnReadyMap(scrollGestureEnabled);

        //Populate polylines
        Iterator<PersistentPolyline> bufferedPolylinesIterator = bufferedPolylines.iterator();
        while (bufferedPolylinesIterator.hasNext()) {
            PersistentPolyline polylineToDraw = bufferedPolylinesIterator.next();
            if (!polylineToDraw.removed()) {
                //Swap the buffer drawnInstance with a drawnInstance directly on the MapboxMap
                polylineToDraw.setDrawnInstance(drawPersistentPolylineOnReadyMap(polylineToDraw));
            }
            // Every buffered entry leaves the buffer, whether or not it was drawn. Objects removed
            // before the map was ready are dropped without being drawn, and all three buffers are
            // empty afterwards.
            bufferedPolylinesIterator.remove();
        }

        //Populate marker groups
        Iterator<PersistentMarkerGroup> bufferedMarkerGroupsIterator = bufferedMarkerGroups.iterator();
        while (bufferedMarkerGroupsIterator.hasNext()) {
            PersistentMarkerGroup markerGroupToDraw = bufferedMarkerGroupsIterator.next();
            if (!markerGroupToDraw.removed()) {
                //Swap the buffer drawnInstance with a drawnInstance directly on the MapboxMap
                markerGroupToDraw.setDrawnInstance(drawPersistentMarkerGroupOnReadyMap(markerGroupToDraw));
            }
            bufferedMarkerGroupsIterator.remove();
        }

        //Populate markers
        Iterator<PersistentMarker> bufferedMarkersIterator = bufferedMarkers.iterator();
        while (bufferedMarkersIterator.hasNext()) {
            PersistentMarker markerToDraw = bufferedMarkersIterator.next();
            if (!markerToDraw.removed()) {
                //Swap the buffer drawnInstance with a drawnInstance directly on the MapboxMap
                markerToDraw.setDrawnInstance(drawPersistentMarkerOnReadyMap(markerToDraw));
            }
            bufferedMarkersIterator.remove();
        }

        //Set up padding and initial camera location
        setPaddingOnReadyMap(leftPadding, topPadding, rightPadding, bottomPadding);
        // Padding is applied before the stored camera position, so the first camera move already
        // uses it. The position is 0,0 at zoom 20 if moveCamera was never called.
        moveCameraOnReadyMap(cameraPosition);
    }

    protected abstract void setTiltGestureEnabledOnReadyMap(boolean enabled);
    /**
     * Every setter here stores the value first and forwards it only when the map is ready. This
     * way mapReady() can replay the latest value.
     */
    public void setTiltGestureEnabled(boolean enabled) {
        //Store setting
        tiltGestureEnabled = enabled;

        //If map already ready, set directly. Otherwise will be set when map is ready
        if (mapReady) {
            setTiltGestureEnabledOnReadyMap(enabled);
        }
    }

    protected abstract void setDoubleTapGestureEnabledOnReadyMap(boolean enabled);
    public void setDoubleTapGestureEnabled(boolean enabled) {
        doubleTapGestureEnabled = enabled;
        if (mapReady) {
            setDoubleTapGestureEnabledOnReadyMap(enabled);
        }
    }

    protected abstract void setRotateGestureEnabledOnReadyMap(boolean enabled);
    public void setRotateGestureEnabled(boolean enabled) {
        rotateGestureEnabled = enabled;
        if (mapReady) {
            setRotateGestureEnabledOnReadyMap(enabled);
        }
    }

    protected abstract void setScrollGestureEnabledOnReadyMap(boolean enabled);
    public void setScrollGestureEnabled(boolean enabled) {
        scrollGestureEnabled = enabled;
        if (mapReady) {
            setScrollGestureEnabledOnReadyMap(enabled);
        }
    }

    protected abstract void setZoomGestureEnabledOnReadyMap(boolean enabled);
    public void setZoomGestureEnabled(boolean enabled) {
        zoomGestureEnabled = enabled;
        if (mapReady) {
            setZoomGestureEnabledOnReadyMap(enabled);
        }
    }

    //Draws marker on the map. If map is ready, directly calls function to do so in subclass
    //If not, places it in buffer. Such that if map is consumed while not ready, drawnInstance will be eventually swapped out and displayed
    public void drawMarker(PersistentMarker marker) {
        //Check if not already drawn on this map
        if (marker.mapDrawnOn != this) {
            //Remove from old map if necessary
            if (marker.mapDrawnOn != null) {
                // An object belongs to at most one map. It is taken off its old map before being
                // reassigned, while drawing on the same map again does nothing.
                marker.remove();
            }
            // mapDrawnOn is set before drawing, so later remove() calls refer to this map even
            // while the drawing is still buffered.
            marker.mapDrawnOn = this;

            if (mapReady) {
                //If map is ready for drawing on, draw instantly
                marker.setDrawnInstance(drawPersistentMarkerOnReadyMap(marker));
            } else {
                //If map not ready, create buffer and buffer drawing request
                marker.setDrawnInstance(new PersistentMarkerDrawnInstanceBuffer(marker));
                bufferedMarkers.add(marker);
            }
        }
    }
    protected abstract PersistentMarkerDrawnInstance drawPersistentMarkerOnReadyMap(PersistentMarker marker);

    //Draws marker group on the map. If map is ready, directly calls function to do so in subclass
    //If not, places it in buffer. Such that if map is consumed while not ready, drawnInstance will be eventually swapped out and displayed
    public void drawMarkerGroup(PersistentMarkerGroup markerGroup) {
        //Check if not already drawn on this map
        if (markerGroup.mapDrawnOn != this) {
            //Remove from old map if necessary
            if (markerGroup.mapDrawnOn != null) {
                markerGroup.remove();
            }
            markerGroup.mapDrawnOn = this;

            if (mapReady) {
                //If map is ready for drawing on, draw instantly
                markerGroup.setDrawnInstance(drawPersistentMarkerGroupOnReadyMap(markerGroup));
            } else {
                //If map not ready, create buffer and buffer drawing request
                markerGroup.setDrawnInstance(new PersistentMarkerGroupDrawnInstanceBuffer());
                bufferedMarkerGroups.add(markerGroup);
            }
        }
    }
    protected abstract PersistentMarkerGroupDrawnInstance drawPersistentMarkerGroupOnReadyMap(PersistentMarkerGroup markerGroup);

    //Draws polyline on the map. If map is ready, directly calls function to do so in subclass
    //If not, places it in buffer. Such that if map is consumed while not ready, drawnInstance will be eventually swapped out and displayed
    public void drawPolyline(PersistentPolyline polyline) {
        //Check if not already drawn on this map
        if (polyline.mapDrawnOn != this) {
            //Remove from old map if necessary
            if (polyline.mapDrawnOn != null) {
                polyline.remove();
            }
            polyline.mapDrawnOn = this;

            if (mapReady) {
                //If map is ready for drawing on, draw instantly
                polyline.setDrawnInstance(drawPersistentPolylineOnReadyMap(polyline));
            } else {
                //If map not ready, create buffer and buffer drawing request
                polyline.setDrawnInstance(new PersistentPolylineDrawnInstanceBuffer());
                bufferedPolylines.add(polyline);
            }
        }
    }
    protected abstract PersistentPolylineDrawnInstance drawPersistentPolylineOnReadyMap(PersistentPolyline polyline);

    public void setPadding(int left, int top, int right, int bottom) {
        leftPadding = left;
        topPadding = top;
        rightPadding = right;
        bottomPadding = bottom;

        if (mapReady) {
            setPaddingOnReadyMap(leftPadding, topPadding, rightPadding, bottomPadding);
        }
    }
    protected abstract void setPaddingOnReadyMap(int left, int top, int right, int bottom);

    public void moveCamera(double latitude, double longitude, double zoom, double bearing, double tilt) {
        cameraPosition.latitude = latitude;
        cameraPosition.longitude = longitude;
        cameraPosition.zoom = zoom;
        cameraPosition.bearing = bearing;
        cameraPosition.tilt = tilt;

        if (mapReady) {
            moveCameraOnReadyMap(cameraPosition);
        }
    }
    public void moveCamera(CameraPosition newPosition) {
        // The fields are copied into the stored position, so newPosition is not kept and later
        // changes to it have no effect.
        moveCamera(newPosition.latitude, newPosition.longitude, newPosition.zoom, newPosition.bearing, newPosition.tilt);
    }
    protected abstract void moveCameraOnReadyMap(CameraPosition newPosition);

    /**
     * Returns the stored object itself, not a copy. When the map is ready, that object is
     * refreshed from the map; otherwise it holds the last requested position.
     */
    public CameraPosition getCameraPosition() {
        if (mapReady) {
            //Return updated values
            CameraPosition currentPosition = getCameraPositionOnReadyMap();
            cameraPosition.latitude = currentPosition.latitude;
            cameraPosition.longitude = currentPosition.longitude;
            cameraPosition.bearing = currentPosition.bearing;
            cameraPosition.zoom = currentPosition.zoom;
            cameraPosition.tilt = currentPosition.tilt;
        }

        return cameraPosition;
    }

    protected abstract CameraPosition getCameraPositionOnReadyMap();

    public void setOnMapClickListener(OnMapClickListener mapClickListener) {
        this.mapClickListener = mapClickListener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener markerClickListener) {
        this.markerClickListener = markerClickListener;
    }

    public void setOnMarkerGroupClickListener(OnMarkerGroupClickListener markerGroupClickListener) {
        this.markerGroupClickListener = markerGroupClickListener;
    }

    public void setOnInfoWindowClickListener(OnMarkerInfoWindowClickListener infoWindowClickListener) {
        this.infoWindowClickListener = infoWindowClickListener;
    }

    public abstract MapboxMap getMapboxMap();

    void onMapClick(LatLng clickLatLng) {
        if (mapClickListener != null) {
            mapClickListener.onMapClick(clickLatLng);
        }
    }

    boolean onMarkerClick(PersistentMarker marker) {
        // The listener runs first. The marker's own handler always runs too, because it is
        // evaluated before the ||. The click counts as handled if either returns true.
        boolean result = false;
        if (markerClickListener != null) {
            result = markerClickListener.onMarkerClick(marker);
        }
        if (marker != null) {
            result = marker.onMarkerClick() || result;
        }
        return result;
    }

    boolean onMarkerGroupClick(PersistentMarkerGroup markerGroup, int markerIndex) {
        boolean result = false;
        if (markerGroupClickListener != null) {
            result = markerGroupClickListener.onMarkerGroupClick(markerGroup, markerIndex);
        }
        if (markerGroup != null) {
            // The group's handler is evaluated before the ||, so it always runs whatever the
            // listener returned.
            result = markerGroup.onMarkerClick(markerIndex) || result;
        }
        return result;
    }

    /**
     * Both the listener and the polyline's own handler run. Nothing is returned.
     */
    void onPolylineClick(PersistentPolyline polyline) {
        if (polylineClickListener != null) {
            polylineClickListener.onPolylineClick(polyline);
        }
        if (polyline != null) {
            polyline.onPolylineClick();
        }
    }

    boolean onInfoWindowClick(PersistentMarker marker) {
        boolean result = false;
        if (infoWindowClickListener != null)
            result = infoWindowClickListener.onInfoWindowClick(marker);
        if (marker != null) {
            // Unlike the marker click path, the marker's handler is skipped when the listener
            // already returned true, because the || short-circuits.
            result = result || marker.onInfoWindowClick();
        }
        return result;
    }

    boolean onMarkerGroupInfoWindowClick(PersistentMarkerGroup markerGroup, int markerIndex) {
        boolean result = false;
        if (groupInfoWindowClickListener != null)
            result = groupInfoWindowClickListener.onInfoWindowClick(markerGroup, markerIndex);
        if (markerGroup != null) {
            // The group's handler is skipped when the listener already returned true.
            result = result || markerGroup.onInfoWindowClick(markerIndex);
        }
        return result;
    }

    public abstract void updateUserLocation(Location userLocation);

    public boolean isMapReady() {
        return mapReady;
    }

    public abstract String getStyleUrl();

    /**
     * Set to true only in mapReady(), and never reset in this class.
     */
    private boolean mapReady = false;

    /**
     * These hold objects drawn before the map was ready, each with a placeholder drawn instance.
     * They are emptied in mapReady().
     */
    private LinkedList<PersistentMarker> bufferedMarkers = new LinkedList<>();
    private LinkedList<PersistentMarkerGroup> bufferedMarkerGroups = new LinkedList<>();
    private LinkedList<PersistentPolyline> bufferedPolylines = new LinkedList<>();

    private int leftPadding = 0;
    private int topPadding = 0;
    private int rightPadding = 0;
    private int bottomPadding = 0;

    /**
     * Initial position: latitude 0, longitude 0, zoom 20, bearing 0, tilt 0.
     */
    private CameraPosition cameraPosition = new CameraPosition(0,0,20, 0, 0);

    /**
     * Defaults: tilt and double-tap gestures are off, and rotate, scroll and zoom are on. They
     * reach the map in mapReady().
     */
    boolean tiltGestureEnabled = false;
    boolean doubleTapGestureEnabled = false;
    boolean rotateGestureEnabled = true;
    boolean scrollGestureEnabled = true;
    boolean zoomGestureEnabled = true;

    private OnMapClickListener mapClickListener;
    private OnMarkerClickListener markerClickListener;
    private OnMarkerGroupClickListener markerGroupClickListener;
    private OnPolylineClickListener polylineClickListener;
    private OnMarkerInfoWindowClickListener infoWindowClickListener;
    private OnMarkerGroupInfoWindowClickListener groupInfoWindowClickListener;

    /**
     * Stands in for a marker until the map is ready. It tracks only the position and ignores icon,
     * bearing, scale, flat and remove calls.
     */
    class PersistentMarkerDrawnInstanceBuffer extends PersistentMarkerDrawnInstance {

        PersistentMarkerDrawnInstanceBuffer(PersistentMarker marker) {
            latLng = marker.getLatLng();
        }

        @Override
        LatLng getLatLng() {
            return latLng;
        }

        LatLng latLng;

        @Override
        void moveTo(double latitude, double longitude) {
            // This changes the LatLng object obtained from the marker in the constructor.
            latLng.latitude = latitude;
            latLng.longitude = longitude;
        }

        @Override
        void remove() {

        }

        @Override
        void setIcon(Bitmap bitmapIn) {

        }

        @Override
        void setBearing(double bearing) {

        }

        @Override
        void setIconScale(float scale) {

        }

        @Override
        void setFlat(boolean flat) {

        }
    }

    class PersistentMarkerGroupDrawnInstanceBuffer extends PersistentMarkerGroupDrawnInstance {

        @Override
        void updateLocations(List<LatLng> locations) {

        }

        @Override
        void remove() {

        }

        @Override
        void setIcon(Bitmap bitmapIn) {

        }

        @Override
        void setBearing(double bearing) {

        }

        @Override
        void setIconScale(float scale) {

        }

        @Override
        void setFlat(boolean flat) {

        }
    }


    class PersistentPolylineDrawnInstanceBuffer extends PersistentPolylineDrawnInstance {

        @Override
        void remove() {

        }

        @Override
        void setColor(int color) {

        }

        @Override
        void setWidth(float width) {

        }

        @Override
        void setPoints(ArrayList<LatLng> points) {

        }

        @Override
        void setRoundEnd(boolean roundEnd) {

        }

        @Override
        void setDashed(boolean dashed) {

        }
    }

    /**
     * Inner, non-static class, so every instance is tied to a Map. Its fields are public and
     * mutable, and the Map's stored position is changed in place.
     */
    public class CameraPosition {
        public double latitude;
        public double longitude;
        public double zoom;
        public double bearing;
        public double tilt;

        CameraPosition(double latitude, double longitude, double zoom, double bearing, double tilt) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.zoom = zoom;
            this.bearing = bearing;
            this.tilt = tilt;
        }
    }
}
