/*
 * Turns SI readings (metres per second, metres, degrees Celsius, square metres) into display
 * strings in miles per hour, feet, degrees Fahrenheit, and acres or square miles. Every method
 * fills the shared format_measurement_units resource with a number and a unit abbreviation. The
 * Unknown variants put the unknown_char string where the number would go, so known and unknown
 * readings share one layout and one unit.
 */
package com.garleno.sharedlibrary.units;

import com.garleno.sharedlibrary.R;
import com.garleno.sharedlibrary.StaticApp;

public class ImperialFormatter extends UnitFormatter {
    @Override
    public String formatSpeed(double speed) {
        // m/s to miles per hour; e.g. 10 becomes 22.4.
        double speedMph = snapNegative1decimal(2.2369362920544*speed);
        // The %.1f pattern pairs with snapNegative1decimal above, while distance and temperature
        // pair %.0f with snapNegative0decimals, so each method prints the same number of decimals
        // it snapped to.
        return StaticApp.getStr(R.string.format_measurement_units, String.format("%.1f", speedMph), StaticApp.getStr(R.string.miles_per_hour_abbreviation));
    }

    @Override
    public String formatUnknownSpeed() {
        return StaticApp.getStr(R.string.format_measurement_units, StaticApp.getStr(R.string.unknown_char), StaticApp.getStr(R.string.miles_per_hour_abbreviation));
    }

    @Override
    public String formatDistance(double distance) {
        // Metres to feet; e.g. 100 becomes 328.
        double distanceFeet = snapNegative0decimals(3.2808398950131*distance);
        // With %.0f rounding, 30 m gives 98.4 ft, which prints as 98.
        return StaticApp.getStr(R.string.format_measurement_units, String.format("%.0f", distanceFeet), StaticApp.getStr(R.string.feet_abbreviation));
    }

    @Override
    public String formatUnknownDistance() {
        return StaticApp.getStr(R.string.format_measurement_units, StaticApp.getStr(R.string.unknown_char), StaticApp.getStr(R.string.feet_abbreviation));
    }

    @Override
    public String formatTemperature(double temperature) {
        // Celsius to Fahrenheit; e.g. 20 becomes 68.
        double temperatureFahrenheit = snapNegative0decimals(temperature*9./5. + 32.);
        return StaticApp.getStr(R.string.format_measurement_units, String.format("%.0f", temperatureFahrenheit), StaticApp.getStr(R.string.fahrenheit_abbreviation));
    }

    @Override
    public String formatUnknownTemperature() {
        return StaticApp.getStr(R.string.format_measurement_units, StaticApp.getStr(R.string.unknown_char), StaticApp.getStr(R.string.fahrenheit_abbreviation));
    }

    @Override
    public String formatArea(double area) {
        // Acres below one square mile (640 acres), square miles from there on; e.g. 1000000 gives
        // 247.1 acres and 5000000 gives 1.9 mi².
        double areaAcres = area / 4046.8564224;
        // The cut-off is 640 acres, which is 640 × 4046.8564224 ≈ 2589988 m², so an area of
        // exactly that size already prints as 1.0 mi².
        if (areaAcres < 640.) {
            return StaticApp.getStr(R.string.format_measurement_units, String.format("%.1f", snapNegative1decimal(areaAcres)), StaticApp.getStr(R.string.acres_abbreviation));
        } else {
            // Square miles are derived from the acre figure: 5000000 m² is 1235.5 acres, and
            // 1235.5 / 640 ≈ 1.93, which prints as 1.9.
            return StaticApp.getStr(R.string.format_measurement_units, String.format("%.1f", areaAcres / 640.), StaticApp.getStr(R.string.square_miles_abbreviation));
        }
    }
}
