package com.garleno.sharedlibrary;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import java.util.HashMap;

/**
 * Draws the aircraft image as seen from above when tilted: pitch foreshortens it along its length
 * (the image's height) and roll across it (the image's width), each by the cosine of the angle.
 * The result keeps the image's size, centred.
 */
public class AircraftImageManipulator {
    /**
     * pitchAndRollApproximate rounds both angles to this step (5 degrees).
     */
    private static final double APPROXIMATION_STEP = Math.PI / 36.0;

    private final Bitmap aircraftImage;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final HashMap<Integer, Bitmap> approximations = new HashMap<>();

    public AircraftImageManipulator(Bitmap aircraftImage) {
        this.aircraftImage = aircraftImage;
    }

    public Bitmap pitchAndRollExact(double pitchRadians, double rollRadians) {
        int width = aircraftImage.getWidth();
        int height = aircraftImage.getHeight();
        Matrix matrix = new Matrix();
        matrix.setScale((float) Math.abs(Math.cos(rollRadians)), (float) Math.abs(Math.cos(pitchRadians)), width / 2f, height / 2f);

        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(result).drawBitmap(aircraftImage, matrix, paint);
        return result;
    }

    /**
     * Called every frame, so the bitmaps are cached per rounded pair of angles. The cosine ignores
     * the sign, so a pair and its negatives share one bitmap.
     */
    public Bitmap pitchAndRollApproximate(double pitchRadians, double rollRadians) {
        int pitchSteps = (int) Math.abs(Math.round(pitchRadians / APPROXIMATION_STEP));
        int rollSteps = (int) Math.abs(Math.round(rollRadians / APPROXIMATION_STEP));
        int key = pitchSteps * 1000 + rollSteps;

        Bitmap result = approximations.get(key);
        if (result == null) {
            result = pitchAndRollExact(pitchSteps * APPROXIMATION_STEP, rollSteps * APPROXIMATION_STEP);
            approximations.put(key, result);
        }
        return result;
    }
}
