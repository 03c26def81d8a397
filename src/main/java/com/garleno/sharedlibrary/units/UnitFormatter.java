/*
 * Defines the formatters that each unit system must supply for telemetry values, and holds the
 * code that does not depend on units. That shared code covers time formatting and the snapping of
 * small negative values to zero, which subclasses apply before printing rounded numbers.
 * formatTime builds its text from string resources through StaticApp.getStr, joining a number with
 * a unit abbreviation.
 */
package com.garleno.sharedlibrary.units;

import com.garleno.sharedlibrary.R;
import com.garleno.sharedlibrary.StaticApp;

//This abstract class establishes the methods needed to be able to format drone telemetry data (speeds, distances, temperatures, etc.) as strings
public abstract class UnitFormatter {
    public abstract String formatSpeed(double info);
    public abstract String formatUnknownSpeed();
    public abstract String formatDistance(double info);
    public abstract String formatUnknownDistance();
    public abstract String formatTemperature(double info);
    public abstract String formatUnknownTemperature();
    public abstract String formatArea(double info);

    //Formats the information as time in seconds or minutes and seconds.
    public String formatTime(double info) {
        String str;
        // NaN shows the unknown character and infinity shows the infinity character, each followed
        // by the seconds unit, so no number is ever formatted for them.
        if (Double.isNaN(info)) {
            str = StaticApp.getStr(R.string.format_measurement_units, StaticApp.getStr(R.string.unknown_char), StaticApp.getStr(R.string.seconds_abbreviation));
        } else if (Double.isInfinite(info)) {
            str = StaticApp.getStr(R.string.format_measurement_units, StaticApp.getStr(R.string.infinity_char), StaticApp.getStr(R.string.seconds_abbreviation));
        } else {
            // Minutes are floored, and seconds are the whole-second remainder; for example, 125.7
            // gives minutes 2 and seconds 125 - 120 = 5.
            int minutes = (int)Math.floor(info/60.);
            int seconds = (int)Math.floor(info)-60*minutes;
            // Under one minute only seconds are shown; for example, 42.9 gives minutes 0 and is
            // printed as 42 seconds.
            if (minutes > 0) {
                str = StaticApp.getStr(R.string.format_two_measurement_units,
                        String.format("%d", minutes), StaticApp.getStr(R.string.minutes_abbreviation),
                        String.format("%d", seconds), StaticApp.getStr(R.string.seconds_abbreviation));
            } else {
                str = StaticApp.getStr(R.string.format_measurement_units, String.format("%d", seconds), StaticApp.getStr(R.string.seconds_abbreviation));
            }
        }
        return str;
    }

    /**
     * Returns 0 for values in (-1, 0], so a value printed with no decimals never appears as -0;
     * all other values pass through unchanged.
     */
    double snapNegative0decimals(double val) {
        if (val <= 0 && val > -1.) return 0.;
        return val;
    }

    /**
     * Same as above, but for one decimal: values in (-0.1, 0] become 0.
     */
    double snapNegative1decimal(double val) {
        if (val <= 0 && val > -0.1) return 0.;
        return val;
    }
}
