package com.garleno.sharedlibrary.area_definition;

import android.graphics.Bitmap;

import com.garleno.sharedlibrary.R;
import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.maps.LatLng;
import com.garleno.sharedlibrary.maps.Map;
import com.garleno.sharedlibrary.maps.PersistentMarkerGroup;
import com.garleno.sharedlibrary.maps.PersistentPolyline;
import com.garleno.sharedlibrary.undo.UndoableAction;
import com.garleno.sharedlibrary.undo.UndoableActionStack;

import java.util.ArrayList;

/**
 * A polygon drawn by tapping its corners in order, used as the geofence. The outline is closed back
 * to the first corner and is drawn whenever the area is on a map; the corner markers only between
 * showMarkers and hideMarkers. All edits go through the undo stack so they can be undone.
 */
public class Area {
    /**
     * The marker group holds this same list, so it must never be reassigned.
     */
    private ArrayList<LatLng> corners = new ArrayList<>();

    private UndoableActionStack undoableActionStack = new UndoableActionStack();

    private PersistentMarkerGroup cornerMarkers;
    private PersistentPolyline outline;

    private Map currentMap = null;
    private boolean markersShown = false;

    public Area(Bitmap cornerImage, int color) {
        cornerMarkers = new PersistentMarkerGroup(corners).icon(cornerImage).anchorCenter().notClickable().allowOverlap().zIndex(2).iconScale(0.5f);
        outline = new PersistentPolyline(new ArrayList<LatLng>()).color(color).width(3).zIndex(0.8).notClickable();
    }

    public void addCorner(LatLng corner) {
        undoableActionStack.doNewAction(new AddCornerAction(corner));
    }

    public void clear() {
        undoableActionStack.doNewAction(new ClearAction());
    }

    public void undo() {
        undoableActionStack.undo();
    }
    public void redo() {
        undoableActionStack.redo();
    }
    public boolean undoAvailable() {
        return undoableActionStack.undoAvailable();
    }
    public String formatUndoText() {
        return undoableActionStack.formatUndoText();
    }
    public boolean redoAvailable() {
        return undoableActionStack.redoAvailable();
    }
    public String formatRedoText() {
        return undoableActionStack.formatRedoText();
    }

    public void drawOnMap(Map map) {
        currentMap = map;
        map.drawPolyline(outline);
        if (markersShown) {
            map.drawMarkerGroup(cornerMarkers);
        }
    }

    public void removeDrawing() {
        currentMap = null;
        outline.remove();
        cornerMarkers.remove();
    }

    public void showMarkers() {
        markersShown = true;
        // Drawing on the map it is already on does nothing, so this is safe to repeat.
        if (currentMap != null) {
            currentMap.drawMarkerGroup(cornerMarkers);
        }
    }

    public void hideMarkers() {
        markersShown = false;
        cornerMarkers.remove();
    }

    /**
     * Even-odd ray casting in degrees, which is close enough for areas of a few kilometres. An area
     * of fewer than three corners encloses everything, so no fence means nowhere is outside it.
     */
    public boolean encloses(LatLng point) {
        if (corners.size() < 3) {
            return true;
        }
        boolean inside = false;
        for (int i = 0, j = corners.size() - 1; i < corners.size(); j = i++) {
            LatLng a = corners.get(i);
            LatLng b = corners.get(j);
            // Counts the edges that cross the eastward ray from the point.
            if ((a.latitude > point.latitude) != (b.latitude > point.latitude)) {
                double crossingLongitude = a.longitude + (point.latitude - a.latitude) * (b.longitude - a.longitude) / (b.latitude - a.latitude);
                if (point.longitude < crossingLongitude) {
                    inside = !inside;
                }
            }
        }
        return inside;
    }

    //Called after every change of the corners.
    private void redraw() {
        // The outline gets a new list with the first corner repeated at the end, so it closes.
        ArrayList<LatLng> outlineVertices = new ArrayList<>(corners);
        if (corners.size() >= 3) {
            outlineVertices.add(corners.get(0));
        }
        outline.setPoints(outlineVertices);
        cornerMarkers.updateLocations(corners);
    }

    private class AddCornerAction extends UndoableAction {
        LatLng corner;

        AddCornerAction(LatLng corner) {
            super(StaticApp.getStr(R.string.area_add_corner));
            this.corner = corner;
        }

        @Override
        public void doAction() {
            corners.add(corner);
            redraw();
        }

        @Override
        public void undoAction() {
            // Undo always takes back the newest action, so this corner is the last one.
            corners.remove(corners.size() - 1);
            redraw();
        }
    }

    private class ClearAction extends UndoableAction {
        ArrayList<LatLng> clearedCorners = new ArrayList<>();

        ClearAction() {
            super(StaticApp.getStr(R.string.area_clear));
        }

        @Override
        public boolean doable() {
            // Clearing an empty area is not recorded.
            return !corners.isEmpty();
        }

        @Override
        public void doAction() {
            clearedCorners.clear();
            clearedCorners.addAll(corners);
            corners.clear();
            redraw();
        }

        @Override
        public void undoAction() {
            corners.addAll(clearedCorners);
            redraw();
        }
    }
}
