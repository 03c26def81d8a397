// Stand-in for the Mapbox Android SDK's Property constants, written from the app's callers.
package com.mapbox.mapboxsdk.style.layers;

/**
 * Keeps only a few of the SDK's constants, with their style-spec strings.
 */
public final class Property {
    public static final String ICON_ANCHOR_CENTER = "center";
    public static final String ICON_ANCHOR_BOTTOM = "bottom";
    public static final String ICON_ANCHOR_BOTTOM_LEFT = "bottom-left";
    public static final String ICON_ROTATION_ALIGNMENT_MAP = "map";
    public static final String ICON_ROTATION_ALIGNMENT_VIEWPORT = "viewport";
    public static final String LINE_CAP_BUTT = "butt";
    public static final String LINE_CAP_ROUND = "round";
    public static final String LINE_JOIN_BEVEL = "bevel";
    public static final String LINE_JOIN_ROUND = "round";
}
