/*
 * Formats speeds in knots and leaves the other formats to ImperialFormatter; the speed is scaled,
 * rounded to one decimal and put into the shared measurement template with the knots abbreviation.
 */
package com.garleno.sharedlibrary.units;

import com.garleno.sharedlibrary.R;
import com.garleno.sharedlibrary.StaticApp;

public class NauticalFormatter extends ImperialFormatter {
    @Override
    public String formatSpeed(double speed) {
        // snapNegative1decimal turns any value in (-0.1, 0] into 0, so a tiny negative speed such
        // as -0.03 prints as 0.0 rather than -0.0.
        double speedKnots = snapNegative1decimal(1.9438477170141*speed);
        return StaticApp.getStr(R.string.format_measurement_units, String.format("%.1f", speedKnots), StaticApp.getStr(R.string.knots_abbreviation));
    }

    @Override
    public String formatUnknownSpeed() {
        return StaticApp.getStr(R.string.format_measurement_units, StaticApp.getStr(R.string.unknown_char), StaticApp.getStr(R.string.knots_abbreviation));
    }
}
