package com.garleno.sharedlibrary;

import android.util.Log;

import com.garleno.sharedlibrary.preferences.Preferences;

import java.io.File;
import java.io.IOException;

/**
 * Flags that the launcher app reads: a flag is set while a file of its name exists in the external
 * files dir of Preferences.packageName (this app's own when that is null), the same path scheme
 * as the preferences file.
 */
public class ExternalFlags {
    private static File flagFile(String flag) {
        return new File(StaticApp.getInstance().getExternalFilesDir(null),
                (Preferences.packageName != null) ? ("../../" + Preferences.packageName + "/files/" + flag) : flag);
    }

    public static void set(String flag) {
        try {
            flagFile(flag).createNewFile();
        } catch (IOException ioe) {
            Log.e("ExternalFlags", "Could not set " + flag + ": " + ioe.getLocalizedMessage());
        }
    }

    public static void clear(String flag) {
        flagFile(flag).delete();
    }
}
