// Stand-in for the Mapbox Android SDK's MapView, written from the app's callers.
package com.mapbox.mapboxsdk.maps;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

import com.mapbox.mapboxsdk.camera.CameraPosition;

/**
 * A plain map view: it fetches and draws no tiles, only a background. A tap on it is a map click
 * at the tapped point (at the centre when the click comes without a touch, as from performClick).
 * A one-finger drag pans the camera and a two-finger pinch zooms it, while UiSettings allows.
 */
public class MapView extends View {
    final MapboxMap mapboxMap;
    private PointF lastTouch = null;
    private PointF dragPoint = null;
    private double pinchSpan = 0;
    private boolean dragged = false;

    MapView(Context context) {
        super(context);
        mapboxMap = new MapboxMap(this);
        setBackgroundColor(Color.rgb(224, 220, 208));
        setClickable(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragPoint = new PointF(event.getX(), event.getY());
                dragged = false;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                pinchSpan = span(event);
                dragged = true;
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() > 1) {
                    double newSpan = span(event);
                    if (pinchSpan > 0 && newSpan > 0 && mapboxMap.getUiSettings().zoomGesturesEnabled) {
                        CameraPosition camera = mapboxMap.getCameraPosition();
                        mapboxMap.setCameraPosition(new CameraPosition.Builder().target(camera.target)
                                .zoom(camera.zoom + Math.log(newSpan / pinchSpan) / Math.log(2))
                                .bearing(camera.bearing).tilt(camera.tilt).build());
                    }
                    pinchSpan = newSpan;
                } else if (dragPoint != null && (dragged || Math.hypot(event.getX() - dragPoint.x, event.getY() - dragPoint.y) > 8)) {
                    dragged = true;
                    if (mapboxMap.getUiSettings().scrollGesturesEnabled) {
                        // The point under the finger stays under it: the centre moves against the drag.
                        PointF centre = new PointF(getProjection().width() / 2f - (event.getX() - dragPoint.x),
                                getProjection().height() / 2f - (event.getY() - dragPoint.y));
                        CameraPosition camera = mapboxMap.getCameraPosition();
                        mapboxMap.setCameraPosition(new CameraPosition.Builder().target(getProjection().fromScreenLocation(centre))
                                .zoom(camera.zoom).bearing(camera.bearing).tilt(camera.tilt).build());
                    }
                    dragPoint = new PointF(event.getX(), event.getY());
                }
                break;
            case MotionEvent.ACTION_UP:
                if (dragged) {
                    // A drag or pinch is no tap.
                    MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                    return true;
                }
                lastTouch = new PointF(event.getX(), event.getY());
                break;
        }
        return super.onTouchEvent(event);
    }

    private Projection getProjection() {
        return mapboxMap.getProjection();
    }

    private static double span(MotionEvent event) {
        return event.getPointerCount() > 1 ? Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1)) : 0;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        PointF point = lastTouch;
        if (point == null) {
            point = new PointF(mapboxMap.getProjection().width() / 2f, mapboxMap.getProjection().height() / 2f);
        }
        lastTouch = null;
        mapboxMap.click(point);
        return true;
    }
}
