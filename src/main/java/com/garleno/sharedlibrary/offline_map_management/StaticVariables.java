package com.garleno.sharedlibrary.offline_map_management;

import com.garleno.sharedlibrary.maps.Map;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;

/**
 * State handed between the offline map screens, which start each other without extras.
 */
public class StaticVariables {
    // Written by SpecifyRegionBoundsActivity when it pauses; read by SpecifyNewRegionActivity.
    public static LatLngBounds newRegionBounds = null;
    public static Map.CameraPosition newRegionCameraPosition = null;
    public static int newRegionStyle = 0;

    // The region OfflineMapViewerActivity shows, set by OfflineMapManagerActivity before starting it.
    public static OfflineMap selectedMap = null;
}
