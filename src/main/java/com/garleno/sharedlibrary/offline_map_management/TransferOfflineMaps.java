package com.garleno.sharedlibrary.offline_map_management;

import android.content.Context;

import com.garleno.sharedlibrary.preferences.Preferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Brings the offline map database that the launcher app leaves in its external files dir into
 * this app's files dir, where the offline map store reads it.
 */
public class TransferOfflineMaps {
    private static final String DB_FILENAME = "mbgl-offline.db";

    /**
     * The launcher's file is found the way Preferences finds the preferences file: through
     * Preferences.packageName, or in this app's own external files dir when that is null.
     */
    private static File externalDb(Context context) {
        return new File(context.getExternalFilesDir(null),
                (Preferences.packageName != null) ? ("../../" + Preferences.packageName + "/files/" + DB_FILENAME) : DB_FILENAME);
    }

    private static File internalDb(Context context) {
        return new File(context.getFilesDir(), DB_FILENAME);
    }

    /**
     * An empty file whose modification time is that of the external file last copied. It is kept
     * apart from the database, because the offline store changes the database when regions are
     * downloaded or deleted here, and those changes must not bring the launcher's copy back.
     */
    private static File copiedMarker(Context context) {
        return new File(context.getFilesDir(), DB_FILENAME + ".copied");
    }

    /**
     * Only file metadata is read, so this is cheap enough for every frame.
     */
    public static boolean needsToLoad(Context context) {
        File external = externalDb(context);
        if (!external.exists()) {
            return false;
        }
        File marker = copiedMarker(context);
        return !internalDb(context).exists() || !marker.exists() || marker.lastModified() != external.lastModified();
    }

    /**
     * Copies synchronously. A failed copy leaves the marker as it was, so it is tried again.
     */
    public static void loadDbFromExternalStorageToInternalStorage(Context context) {
        File external = externalDb(context);
        File internal = internalDb(context);
        File marker = copiedMarker(context);
        FileInputStream input = null;
        FileOutputStream output = null;
        try {
            input = new FileInputStream(external);
            output = new FileOutputStream(internal);
            final byte[] buffer = new byte[8192];
            int size;
            while ((size = input.read(buffer)) != -1) {
                output.write(buffer, 0, size);
            }
            output.close();
            output = null;
            new FileOutputStream(marker).close();
            marker.setLastModified(external.lastModified());
        } catch (IOException ioe) {
            // The marker is unchanged, so needsToLoad stays true and the copy is retried.
        } finally {
            try {
                if (input != null) input.close();
                if (output != null) output.close();
            } catch (IOException ioe) {
                // Nothing left to do
            }
        }
    }
}
