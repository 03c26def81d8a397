/*
 * Translates the integer map style codes defined in Preferences into Mapbox style URL strings,
 * falling back to a caller-supplied default when the code is not one of the six known constants.
 */
package com.garleno.sharedlibrary.preferences;

public class MapStyleEncoder {
    private static String getMapboxMapStyle(int mapStyle) {
        return (mapStyle == Preferences.MAPBOX_SATELLITE_STREETS)
                ? "mapbox://styles/mapbox/satellite-streets-v10"
                : ((mapStyle == Preferences.MAPBOX_SATELLITE)
                ? "mapbox://styles/mapbox/satellite-v9"
                : ((mapStyle == Preferences.MAPBOX_STREETS)
                ? "mapbox://styles/mapbox/streets-v10"
                : ((mapStyle == Preferences.MAPBOX_OUTDOORS)
                ? "mapbox://styles/mapbox/outdoors-v10"
                : ((mapStyle == Preferences.MAPBOX_DARK)
                ? "mapbox://styles/mapbox/dark-v9"
                : ((mapStyle == Preferences.MAPBOX_LIGHT)
                ? "mapbox://styles/mapbox/light-v9"
                : null)))));
    }

    /**
     * For example, code 7 or -1 makes the private lookup return null, so defaultValue is returned,
     * which may itself be null.
     */
    public static String getMapboxMapStyle(int mapStyle, String defaultValue) {
        String result = getMapboxMapStyle(mapStyle);
        return (result != null) ? result : defaultValue;
    }
}
