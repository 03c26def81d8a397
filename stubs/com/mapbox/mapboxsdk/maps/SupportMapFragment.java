// Stand-in for the Mapbox Android SDK's SupportMapFragment, written from the app's callers.
package com.mapbox.mapboxsdk.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Shows one MapView. Callers of getMapAsync get its MapboxMap once the view exists and has been
 * laid out, posted to the main looper.
 */
public class SupportMapFragment extends Fragment {
    private final ArrayList<OnMapReadyCallback> waitingCallbacks = new ArrayList<>();
    private MapView mapView;

    /**
     * The plain map view fetches no style, so the options' style URL goes no further.
     */
    public static SupportMapFragment newInstance(MapboxMapOptions options) {
        return new SupportMapFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mapView = new MapView(inflater.getContext());
        for (OnMapReadyCallback callback : waitingCallbacks) {
            deliver(callback);
        }
        waitingCallbacks.clear();
        return mapView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mapView = null;
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (mapView == null) {
            waitingCallbacks.add(callback);
        } else {
            deliver(callback);
        }
    }

    private void deliver(final OnMapReadyCallback callback) {
        final MapboxMap mapboxMap = mapView.mapboxMap;
        // Through the view's queue: a view not yet attached runs it after its first layout, so
        // the map is ready with its size known (camera fits need it).
        mapView.post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(mapboxMap);
            }
        });
    }
}
