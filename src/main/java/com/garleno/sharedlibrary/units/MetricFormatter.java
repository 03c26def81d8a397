/*
 * Formats SI readings for display in metric units. Speed stays in metres per second, distance in
 * metres and temperature in Celsius, so those three only round and never convert. Each method
 * fills format_measurement_units with a number and a unit abbreviation. The Unknown variants put
 * unknown_char where the number goes and keep the same unit.
 */
package com.garleno.sharedlibrary.units;

import com.garleno.sharedlibrary.R;
import com.garleno.sharedlibrary.StaticApp;

public class MetricFormatter extends UnitFormatter {
    @Override
    public String formatSpeed(double speed) {
        // Speeds stay in m/s with one decimal; e.g. 4.26 becomes 4.3.
        double speedMetersPerSecond = snapNegative1decimal(speed);
        return StaticApp.getStr(R.string.format_measurement_units, String.format("%.1f", speedMetersPerSecond), StaticApp.getStr(R.string.meters_per_second_abbreviation));
    }

    @Override
    public String formatUnknownSpeed() {
        return StaticApp.getStr(R.string.format_measurement_units, StaticApp.getStr(R.string.unknown_char), StaticApp.getStr(R.string.meters_per_second_abbreviation));
    }

    @Override
    public String formatDistance(double distance) {
        // Whole metres are shown, so 12.6 prints as 13 after %.0f rounding.
        double distanceMeters = snapNegative0decimals(distance);
        return StaticApp.getStr(R.string.format_measurement_units, String.format("%.0f", distanceMeters), StaticApp.getStr(R.string.meters_abbreviation));
    }

    @Override
    public String formatUnknownDistance() {
        return StaticApp.getStr(R.string.format_measurement_units, StaticApp.getStr(R.string.unknown_char), StaticApp.getStr(R.string.meters_abbreviation));
    }

    @Override
    public String formatTemperature(double temperature) {
        // Whole degrees are shown: 21.5 prints as 22 under the HALF_UP rounding of %.0f.
        double temperatureCelsius = snapNegative0decimals(temperature);
        return StaticApp.getStr(R.string.format_measurement_units, String.format("%.0f", temperatureCelsius), StaticApp.getStr(R.string.celsius_abbreviation));
    }

    @Override
    public String formatUnknownTemperature() {
        return StaticApp.getStr(R.string.format_measurement_units, StaticApp.getStr(R.string.unknown_char), StaticApp.getStr(R.string.celsius_abbreviation));
    }

    @Override
    public String formatArea(double area) {
        // Hectares below one square kilometre (100 ha), square kilometres from there on; e.g.
        // 250000 gives 25.0 ha and 3500000 gives 3.5 km².
        double areaHectares = area / 10000.;
        // The cut-off is 100 ha, which is 1000000 m², so exactly that area prints as 1.0 km²
        // rather than 100.0 ha.
        if (areaHectares < 100.) {
            return StaticApp.getStr(R.string.format_measurement_units, String.format("%.1f", snapNegative1decimal(areaHectares)), StaticApp.getStr(R.string.hectares_abbreviation));
        } else {
            // Square kilometres are derived from the hectare figure: 3500000 m² is 350 ha, and 350
            // / 100 gives 3.5.
            return StaticApp.getStr(R.string.format_measurement_units, String.format("%.1f", areaHectares / 100.), StaticApp.getStr(R.string.square_kilometers_abbreviation));
        }
    }
}
