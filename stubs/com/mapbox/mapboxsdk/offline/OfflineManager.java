// Stand-in for the Mapbox Android SDK's OfflineManager, written from the app's callers.
package com.mapbox.mapboxsdk.offline;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Handler;
import android.os.Looper;

import com.mapbox.mapboxsdk.geometry.LatLngBounds;

import java.io.File;

/**
 * The offline store: the regions (id, definition, metadata) in one database file in the app's
 * files dir. The file is opened for each operation, so a copy put in its place is read next time.
 * Answers are posted to the main looper.
 */
public class OfflineManager {
    private static OfflineManager instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Context context;

    private OfflineManager(Context context) {
        this.context = context;
    }

    public static synchronized OfflineManager getInstance(Context context) {
        Context applicationContext = context.getApplicationContext();
        // The Mapbox SDK keeps its first instance for good, but this stub makes a new one whenever
        // the application context differs from the stored one.
        if (instance == null || instance.context != applicationContext) {
            instance = new OfflineManager(applicationContext);
        }
        return instance;
    }

    public interface ListOfflineRegionsCallback {
        void onList(OfflineRegion[] offlineRegions);

        void onError(String error);
    }

    public interface CreateOfflineRegionCallback {
        void onCreate(OfflineRegion offlineRegion);

        void onError(String error);
    }

    private SQLiteDatabase open() {
        SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(new File(context.getFilesDir(), "mbgl-offline.db"), null);
        database.execSQL("CREATE TABLE IF NOT EXISTS regions (id INTEGER PRIMARY KEY AUTOINCREMENT, style_url TEXT, "
                + "north REAL, east REAL, south REAL, west REAL, min_zoom REAL, max_zoom REAL, pixel_ratio REAL, metadata BLOB)");
        return database;
    }

    /**
     * Unlike the Mapbox SDK, which does this work off the calling thread, the stub runs the query
     * on the caller's thread and posts only the answer to the main looper.
     */
    public void listOfflineRegions(final ListOfflineRegionsCallback callback) {
        final OfflineRegion[] regions;
        try {
            SQLiteDatabase database = open();
            Cursor cursor = database.rawQuery("SELECT id, style_url, north, east, south, west, min_zoom, max_zoom, pixel_ratio, metadata FROM regions ORDER BY id", null);
            regions = new OfflineRegion[cursor.getCount()];
            for (int i = 0; cursor.moveToNext(); i++) {
                LatLngBounds bounds = LatLngBounds.from(cursor.getDouble(2), cursor.getDouble(3), cursor.getDouble(4), cursor.getDouble(5));
                OfflineTilePyramidRegionDefinition definition = new OfflineTilePyramidRegionDefinition(cursor.getString(1), bounds, cursor.getDouble(6), cursor.getDouble(7), cursor.getFloat(8));
                regions[i] = new OfflineRegion(this, cursor.getLong(0), definition, cursor.getBlob(9));
            }
            cursor.close();
            database.close();
        } catch (final SQLiteException exception) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onError(exception.getMessage());
                }
            });
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onList(regions);
            }
        });
    }

    public void createOfflineRegion(OfflineRegionDefinition definition, byte[] metadata, final CreateOfflineRegionCallback callback) {
        OfflineTilePyramidRegionDefinition pyramid = (OfflineTilePyramidRegionDefinition) definition;
        ContentValues values = new ContentValues();
        values.put("style_url", pyramid.styleURL);
        values.put("north", pyramid.bounds.getNorthEast().getLatitude());
        values.put("east", pyramid.bounds.getNorthEast().getLongitude());
        values.put("south", pyramid.bounds.getSouthWest().getLatitude());
        values.put("west", pyramid.bounds.getSouthWest().getLongitude());
        values.put("min_zoom", pyramid.minZoom);
        values.put("max_zoom", pyramid.maxZoom);
        values.put("pixel_ratio", pyramid.pixelRatio);
        values.put("metadata", metadata);
        final OfflineRegion region;
        try {
            SQLiteDatabase database = open();
            region = new OfflineRegion(this, database.insertOrThrow("regions", null, values), pyramid, metadata);
            database.close();
        } catch (final SQLiteException exception) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onError(exception.getMessage());
                }
            });
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onCreate(region);
            }
        });
    }

    void deleteRegion(long id, final OfflineRegion.OfflineRegionDeleteCallback callback) {
        try {
            SQLiteDatabase database = open();
            database.delete("regions", "id = ?", new String[]{Long.toString(id)});
            database.close();
        } catch (final SQLiteException exception) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onError(exception.getMessage());
                }
            });
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onDelete();
            }
        });
    }
}
