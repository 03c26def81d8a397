/*
 * Wraps a Mapbox offline region for display, reading its name, style and creation time from the
 * JSON metadata that OfflineMapDownload writes. The constructor builds a title and a description
 * from the area and center of the region, adding the zoom range for tile-pyramid regions. It then
 * looks up a download with the same creation time so a stored region can be paired with its
 * progress. getArea gives the size of the bounds as the product of the two extents that
 * LatLngToMeters returns.
 */
package com.garleno.sharedlibrary.offline_map_management;

import com.garleno.sharedlibrary.LatLngToMeters;
import com.garleno.sharedlibrary.R;
import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.preferences.Preferences;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.offline.OfflineRegion;
import com.mapbox.mapboxsdk.offline.OfflineRegionDefinition;
import com.mapbox.mapboxsdk.offline.OfflineTilePyramidRegionDefinition;

import org.json.JSONObject;

public class OfflineMap {
    /**
     * JSON keys shared with OfflineMapDownload, which writes the metadata these are read from.
     */
    public static final String JSON_FIELD_REGION_NAME = "FIELD_REGION_NAME";
    public static final String JSON_FIELD_STYLE = "FIELD_STYLE";
    public static final String JSON_FIELD_CREATION_TIME = "FIELD_CREATION_TIME";
    /**
     * Charset used both to encode and to decode the metadata bytes.
     */
    public static final String JSON_CHARSET = "UTF-8";

    String title;
    String description;
    OfflineRegion region;
    /**
     * Stays 0 when the metadata lacks this field, and the download lookup then finds nothing
     * unless a download has creation time 0.
     */
    long creationTime;
    /**
     * This default is kept when the metadata lacks the style field or parsing fails before
     * reaching it.
     */
    int mapStyle = Preferences.MAPBOX_SATELLITE;

    boolean deleting = false;
    /**
     * Null when the manager holds no download with this region's creation time.
     */
    OfflineMapDownload download = null;

    public OfflineMap(OfflineRegion offlineRegion) {
        // Get the region name and style from the region's metadata
        String regionName = null;
        // Any failure, such as null metadata, bad bytes or malformed JSON, falls to the catch, and
        // the region's ID is used in the name. Fields read before the failure keep their values.
        try {
            byte[] metadata = offlineRegion.getMetadata();
            String json = new String(metadata, JSON_CHARSET);
            JSONObject jsonObject = new JSONObject(json);
            if (jsonObject.has(JSON_FIELD_REGION_NAME)) {
                regionName = jsonObject.getString(JSON_FIELD_REGION_NAME);
            }
            if (jsonObject.has(JSON_FIELD_STYLE)) {
                mapStyle = jsonObject.getInt(JSON_FIELD_STYLE);
            }
            if (jsonObject.has(JSON_FIELD_CREATION_TIME)) {
                creationTime = jsonObject.getLong(JSON_FIELD_CREATION_TIME);
            }

            // A missing or empty name also falls back to the ID-based name.
            if (regionName == null || regionName.equals("")) {
                regionName = StaticApp.getStr(R.string.format_unknown_region_name, offlineRegion.getID());
            }
        } catch (Exception exception) {
            // Use region ID as name
            regionName = StaticApp.getStr(R.string.format_unknown_region_name, offlineRegion.getID());
        }

        // Get the region's bounds
        OfflineRegionDefinition definition = offlineRegion.getDefinition();
        LatLngBounds bounds = definition.getBounds();

        // Get the region's area
        double area = getArea(bounds);

        title = regionName;
        // Only tile-pyramid definitions add the min and max zoom to the description; any other
        // definition type gets the shorter format.
        if (definition instanceof OfflineTilePyramidRegionDefinition) {
            OfflineTilePyramidRegionDefinition pyramidRegionDefinition = (OfflineTilePyramidRegionDefinition) definition;
            description = StaticApp.getStr(R.string.format_map_description_size_lat_lng_minzoom_maxzoom,
                    StaticApp.getInstance().unitFormatter.formatArea(area),
                    bounds.getCenter().getLatitude(),
                    bounds.getCenter().getLongitude(),
                    pyramidRegionDefinition.getMinZoom(),
                    pyramidRegionDefinition.getMaxZoom());
        } else {
            description = StaticApp.getStr(R.string.format_map_description_size_lat_lng,
                    StaticApp.getInstance().unitFormatter.formatArea(area),
                    bounds.getCenter().getLatitude(),
                    bounds.getCenter().getLongitude());
        }

        region = offlineRegion;

        download = StaticApp.getInstance().offlineMapDownloadManager.getDownload(creationTime);
    }

    /**
     * The south-west corner is the origin; x is taken at the east edge and y at the north edge.
     * Example: if x is 2000 and y is 3000, the result is 6,000,000.
     */
    public static double getArea(LatLngBounds bounds) {
        LatLngToMeters lltm = new LatLngToMeters(bounds.getSouthWest().getLatitude(), bounds.getSouthWest().getLongitude());

        double x = lltm.x(bounds.getSouthEast().getLongitude());
        double y = lltm.y(bounds.getNorthWest().getLatitude());

        return x * y;
    }
}
