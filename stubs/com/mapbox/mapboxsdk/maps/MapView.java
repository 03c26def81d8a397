// Stand-in for the Mapbox Android SDK's MapView, written from the app's callers.
package com.mapbox.mapboxsdk.maps;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

/**
 * A plain map view: it fetches and draws no tiles, only a background. A tap on it is a map click
 * at the tapped point (at the centre when the click comes without a touch, as from performClick).
 */
public class MapView extends View {
    final MapboxMap mapboxMap;
    private PointF lastTouch = null;

    MapView(Context context) {
        super(context);
        mapboxMap = new MapboxMap(this);
        setBackgroundColor(Color.rgb(224, 220, 208));
        setClickable(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            lastTouch = new PointF(event.getX(), event.getY());
        }
        return super.onTouchEvent(event);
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
