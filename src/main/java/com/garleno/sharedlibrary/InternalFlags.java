package com.garleno.sharedlibrary;

import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Flags kept by this app alone: a flag is set while a file of its name exists in the app's own
 * files dir.
 */
public class InternalFlags {
    public static boolean check(String flag) {
        return new File(StaticApp.getContext().getFilesDir(), flag).exists();
    }

    public static void set(String flag) {
        try {
            new File(StaticApp.getContext().getFilesDir(), flag).createNewFile();
        } catch (IOException ioe) {
            Log.e("InternalFlags", "Could not set " + flag + ": " + ioe.getLocalizedMessage());
        }
    }
}
