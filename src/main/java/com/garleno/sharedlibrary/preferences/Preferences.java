/*
 * Keeps three user settings (location display, unit system and map style) in static fields, saves
 * them as a small JSON object in an external-storage file, and pushes them into the running app.
 * Each setter stores its value, rewrites the whole file, then calls apply. loadFromExternalStorage
 * reads the file into the fields and also ends in apply. The file sits in this app's external
 * files directory unless packageName points save and load at another package's directory.
 */
package com.garleno.sharedlibrary.preferences;

import android.util.JsonReader;
import android.util.JsonWriter;
import android.util.Log;

import com.garleno.sharedlibrary.R;
import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.UserLocator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

/**
 * Static methods for saving and loading user preferences
 */
public class Preferences {
    /**
     * These numbers are written to the JSON file as they are, so renumbering any of them changes
     * how previously saved map styles read back.
     */
    public final static int MAPBOX_SATELLITE_STREETS = 0;
    public final static int MAPBOX_OUTDOORS = 1;
    public final static int MAPBOX_SATELLITE = 2;
    public final static int MAPBOX_STREETS = 3;
    public final static int MAPBOX_DARK = 4;
    public final static int MAPBOX_LIGHT = 5;

    public final static int METRIC = 0;
    public final static int IMPERIAL = 1;
    public final static int NAUTICAL = 2;

    /**
     * The default holds until a load or a setter overwrites it; a file without this key leaves the
     * field at its current value.
     */
    private static int mapStylePreference = MAPBOX_SATELLITE;
    public static int getMapStylePreference() {
        return mapStylePreference;
    }
    public static void setMapStylePreference(int mapStyle) {
        Preferences.mapStylePreference = mapStyle;
        saveToExternalStorage();
        apply();
    }

    private static int unitsPreference = METRIC;
    public static int getUnitsPreference() {
        return unitsPreference;
    }
    public static void setUnitsPreference(int units) {
        Preferences.unitsPreference = units;
        saveToExternalStorage();
        apply();
    }

    private static boolean displayUserLocationPreference = true;
    public static boolean getDisplayUserLocationPreference() {
        return displayUserLocationPreference;
    }
    public static void setDisplayUserLocationPreference(boolean displayUserLocation) {
        Preferences.displayUserLocationPreference = displayUserLocation;
        saveToExternalStorage();
        apply();
    }

    // When set, the preferences file is read from and written to the external files directory
    // of that package instead of this app's own; when null, this app's directory is used.
    public static String packageName = null;

    // put user preferences in external storage
    private static void saveToExternalStorage() {
        // With packageName set, the path climbs two levels above this app's external files
        // directory and enters that package's files subdirectory; otherwise the filename sits
        // directly in this app's external files directory.
        File preferencesFile = new File(StaticApp.getInstance().getExternalFilesDir(null),
                (packageName != null) ? ("../../" + packageName + "/files/" + StaticApp.getStr(R.string.preferences_json_filename)) : StaticApp.getStr(R.string.preferences_json_filename));

        {
            FileOutputStream fos = null;
            OutputStreamWriter osw = null;
            JsonWriter writer = null;

            try {
                // Opening the stream truncates any existing file, so a failure after this point
                // leaves an empty or partial JSON object on disk.
                fos = new FileOutputStream(preferencesFile);
                osw = new OutputStreamWriter(fos, "UTF-8");
                writer = new JsonWriter(osw);

                writer.setIndent("\t");

                writer.beginObject();

                writer.name("pref_user_location").value(displayUserLocationPreference);
                writer.name("pref_units").value(unitsPreference);
                writer.name("pref_map_style").value(mapStylePreference);

                writer.endObject();
            } catch (Exception e) {
                // Any failure is only logged, and the in-memory fields keep the new values even
                // when the file was not written.
                Log.e("Save Preferences", e.toString());
            } finally {
                // Only the outermost stream that was created is chosen, and it is closed before
                // the streams beneath it so buffered JSON reaches the file first.
                if (writer != null) {
                    try {
                        writer.close();
                        osw.close();
                        fos.close();
                    } catch (IOException ioe) {
                        // do nothing
                    }
                } else if (osw != null) {
                    try {
                        osw.close();
                        fos.close();
                    } catch (IOException ioe) {
                        // do nothing
                    }
                } else if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException ioe) {
                        // do nothing
                    }
                }
            }
        }
    }

    public static void loadFromExternalStorage() {
        File preferencesFile = new File(StaticApp.getInstance().getExternalFilesDir(null),
                (packageName != null) ? ("../../" + packageName + "/files/" + StaticApp.getStr(R.string.preferences_json_filename)) : StaticApp.getStr(R.string.preferences_json_filename));

        // read preferences from file
        if (preferencesFile.exists()) {
            FileInputStream fis = null;
            InputStreamReader isr = null;
            JsonReader reader = null;

            try {
                fis = new FileInputStream(preferencesFile);
                isr = new InputStreamReader(fis, "UTF-8");
                reader = new JsonReader(isr);

                reader.beginObject();

                String name;
                // Keys may come in any order, and unlisted keys are skipped, so a file with extra
                // entries still loads.
                while (reader.hasNext()) {
                    name = reader.nextName();

                    if (name.equals("pref_user_location")) {
                        // A value of the wrong JSON type throws and ends the loop; fields assigned
                        // before that keep their loaded values and the rest keep their previous
                        // ones.
                        displayUserLocationPreference = reader.nextBoolean();
                    } else if (name.equals("pref_units")) {
                        unitsPreference = reader.nextInt();
                    } else if (name.equals("pref_map_style")) {
                        mapStylePreference = reader.nextInt();
                    } else {
                        // unknown name/value pair
                        reader.skipValue();
                    }
                }

                reader.endObject();
            } catch (Exception e) {
                Log.e("Load Preferences", e.toString());
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                        isr.close();
                        fis.close();
                    } catch (IOException ioe) {
                        // do nothing
                    }
                } else if (isr != null) {
                    try {
                        isr.close();
                        fis.close();
                    } catch (IOException ioe) {
                        // do nothing
                    }
                } else if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException ioe) {
                        // do nothing
                    }
                }
            }
        }

        // Runs whether the file was absent, fully read or partly read, so the app reflects the
        // current field values after every load.
        apply();
    }

    // apply the current preferences to the running app
    private static void apply() {
        // Each setter calls this as well, so location tracking is started or stopped again on
        // every preference change, even a change to units or map style.
        final StaticApp app = StaticApp.getInstance();

        // start or stop user location tracking

        if (displayUserLocationPreference) {
            UserLocator.start();
        } else {
            UserLocator.stop();
        }

        // set units

        if (unitsPreference == METRIC) {
            app.unitFormatter = app.metricFormatter;
        } else if (unitsPreference == IMPERIAL) {
            app.unitFormatter = app.imperialFormatter;
        } else if (unitsPreference == NAUTICAL) {
            app.unitFormatter = app.nauticalFormatter;
        } else {
            // Any unknown units code, for example 7 from an edited file, falls back to metric; map
            // style is not applied here and is only exposed through its getter.
            app.unitFormatter = app.metricFormatter;
        }
    }
}
