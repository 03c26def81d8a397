/*
 * Exercises the Settings, manual and PDF viewer screens from MainActivity's Settings button under
 * Robolectric. Each choice is checked as written to preferences.json in the launcher app's folder,
 * shown on the screen and applied to the formatters, the location updates and the next map's
 * style. Later tests read hand-written files through Preferences and check MapStyleEncoder's
 * codes. setUp resets the preferences and deletes the file, and tearDown stops the static locator.
 */
package com.garleno.sharedlibrary.preferences;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.garleno.djisharedlibrary.FlyActivity;
import com.garleno.flyingapp.MainActivity;
import com.garleno.sharedlibrary.R;
import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.UserLocator;
import com.garleno.sharedlibrary.manual.ManualActivity;
import com.garleno.sharedlibrary.pdf.PdfViewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Settings, the manual and the EULA as a user reaches them: from MainActivity's Settings button.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    StaticApp app = StaticApp.getInstance();
    /**
     * The preferences file in the launcher app's folder, set in setUp.
     */
    File file;

    @Before
    public void setUp() {
        // The launcher app's folder, created as that app would; defaults back in place.
        File folder = new File(app.getExternalFilesDir(null), "../../" + Preferences.packageName + "/files");
        folder.mkdirs();
        file = new File(folder, "preferences.json");
        UserLocator.stop();
        Preferences.setMapStylePreference(Preferences.MAPBOX_SATELLITE);
        Preferences.setUnitsPreference(Preferences.METRIC);
        Preferences.setDisplayUserLocationPreference(true);
        // The file is deleted after the setters, so each test starts with no file, whatever those
        // setters wrote.
        file.delete();
    }

    @After
    public void tearDown() {
        // The user's location is static: later tests start without it.
        UserLocator.stop();
    }

    static void idle() {
        // Runs the main-looper tasks due within 100 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    static View viewWithText(View view, String text) {
        // Searches depth first and returns the first TextView whose whole text equals the string,
        // or null if there is none.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = viewWithText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static void click(Activity activity, int textId) {
        // Looks up the string resource and clicks the view showing it.
        viewWithText(activity.getWindow().getDecorView(), activity.getString(textId)).performClick();
    }

    // Opens Settings the way the user does: MainActivity (which reloads the file), its Settings button.
    SettingsActivity openSettings() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main, R.string.label_settings);
        return next(main, SettingsActivity.class);
    }

    // The activity the click started, opened.
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails if the click started any other activity.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    String saved() throws IOException {
        // Whitespace is removed so that the contains checks do not depend on how the JSON is
        // spaced.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).replaceAll("\\s", "");
    }

    void write(String json) throws IOException {
        FileWriter writer = new FileWriter(file);
        writer.write(json);
        writer.close();
    }

    String flyActivityStyle() {
        FlyActivity fly = Robolectric.buildActivity(FlyActivity.class).setup().get();
        // Reads the private field "style" of the fly screen's map, the style URL it loads.
        return ReflectionHelpers.getField(fly.map, "style");
    }

    @Test
    public void mapStyleChoiceIsSavedShownAndUsedByTheNextMapScreen() throws IOException {
        SettingsActivity settings = openSettings();
        assertEquals("Satellite", text(settings, R.id.map_style_description));

        settings.findViewById(R.id.map_style).performClick();
        settings.findViewById(R.id.map_style_mapbox_streets_radio_button).performClick();

        assertEquals("Streets", text(settings, R.id.map_style_description));
        // Streets is saved as code 3, the code MapStyleEncoder turns into streets-v10.
        assertTrue(saved().contains("\"pref_map_style\":3"));
        assertEquals("mapbox://styles/mapbox/streets-v10", flyActivityStyle());
    }

    @Test
    public void unitsChoiceIsSavedAndFormatsFollowIt() throws IOException {
        SettingsActivity settings = openSettings();
        ((View) settings.findViewById(R.id.units_description).getParent()).performClick();
        click(settings, R.string.nautical);

        assertEquals("Nautical", text(settings, R.id.units_description));
        // Nautical is saved as code 2.
        assertTrue(saved().contains("\"pref_units\":2"));
        assertSame(app.nauticalFormatter, app.unitFormatter);
        // With inputs in metres per second and metres, 10 × 1.944 ≈ 19.4 kn and 100 / 0.3048 ≈ 328
        // ft.
        assertEquals("19.4 kn", app.unitFormatter.formatSpeed(10));
        assertEquals("328 ft", app.unitFormatter.formatDistance(100));
    }

    @Test
    public void displayUserLocationStartsAndStopsTheLocator() throws IOException {
        // Location updates can only register once the fine-location permission has been granted.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        SettingsActivity settings = openSettings();
        CheckBox box = settings.findViewById(R.id.display_user_location);
        assertTrue(box.isChecked());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(45);
        // Delivers a GPS fix at latitude 45 to the registered listeners.
        shadowOf(locationManager).simulateLocation(fix);
        idle();
        assertTrue(UserLocator.hasRelevantUserLocation());

        ((View) box.getParent()).performClick();
        assertFalse(box.isChecked());
        assertTrue(saved().contains("\"pref_user_location\":false"));
        // Unchecking removes every location listener and clears the user's location.
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
        assertFalse(UserLocator.hasRelevantUserLocation());

        ((View) box.getParent()).performClick();
        assertTrue(box.isChecked());
        assertTrue(saved().contains("\"pref_user_location\":true"));
        // Re-checking registers the locator again, so the next fix restores the location.
        shadowOf(locationManager).simulateLocation(fix);
        idle();
        assertTrue(UserLocator.hasRelevantUserLocation());
    }

    @Test
    public void aFileLeftByTheLauncherAppAppliesOnResume() throws IOException {
        // Codes: user location off, units 1 (imperial) and style 1 (outdoors).
        write("{\"pref_user_location\":false,\"pref_units\":1,\"pref_map_style\":1}");
        // MainActivity reloads the file as it opens, so Settings shows its values.
        SettingsActivity settings = openSettings();

        assertEquals("Outdoors", text(settings, R.id.map_style_description));
        assertEquals("Imperial", text(settings, R.id.units_description));
        assertFalse(((CheckBox) settings.findViewById(R.id.display_user_location)).isChecked());
        assertSame(app.imperialFormatter, app.unitFormatter);
    }

    @Test
    public void privacyPolicyOpensTheEulaInThePdfViewer() {
        SettingsActivity settings = openSettings();
        click(settings, R.string.label_privacy);

        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(PdfViewActivity.class.getName(), intent.getComponent().getClassName());
        // The viewer takes the resource to show from the "raw_resource_id" extra.
        assertEquals(R.raw.eula, intent.getIntExtra("raw_resource_id", -1));

        // The viewer shows the EULA's one page.
        ActivityController<PdfViewActivity> controller = Robolectric.buildActivity(PdfViewActivity.class, intent).setup();
        RecyclerView pages = controller.get().findViewById(R.id.page_list);
        // RecyclerView creates its rows only when it is laid out, so it is measured and laid out
        // before child 0 is read.
        pages.measure(1080, 1920);
        pages.layout(0, 0, 1080, 1920);
        assertEquals(1, pages.getAdapter().getItemCount());
        assertNotNull(((ImageView) pages.getChildAt(0).findViewById(R.id.pdf_page_image)).getDrawable());
        // Leaving the viewer closes the file.
        controller.pause().stop().destroy();
    }

    @Test
    public void aMissingPdfResourceShowsTheErrorToast() {
        // An id 1000 past the EULA's, which the test expects to have no resource, so opening it
        // must fail.
        Intent intent = new Intent(app, PdfViewActivity.class).putExtra("raw_resource_id", R.raw.eula + 1000);
        Robolectric.buildActivity(PdfViewActivity.class, intent).setup();

        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error reading the PDF file"));
    }

    @Test
    public void manualShowsItsPages() {
        SettingsActivity settings = openSettings();
        click(settings, R.string.label_manual);
        ManualActivity manual = next(settings, ManualActivity.class);

        RecyclerView pages = manual.findViewById(R.id.manual_page_list);
        // The manual has three pages, and the first row's image is set.
        assertEquals(3, pages.getAdapter().getItemCount());
        assertNotNull(((ImageView) pages.getChildAt(0)).getDrawable());
    }

    // The rules beneath the screens: reading the preferences file.

    @Test
    public void fileKeysComeInAnyOrderAndUnknownKeysAreSkipped() throws IOException {
        // The keys come in a different order, and an unknown nested object sits between them.
        // Style 4 is dark.
        write("{\"pref_map_style\":4,\"launcher\":{\"a\":[1,2]},\"pref_user_location\":false,\"pref_units\":2}");
        Preferences.loadFromExternalStorage();

        assertEquals(4, Preferences.getMapStylePreference());
        assertEquals(2, Preferences.getUnitsPreference());
        assertFalse(Preferences.getDisplayUserLocationPreference());
        // Units code 2 selects the nautical formatter.
        assertSame(app.nauticalFormatter, app.unitFormatter);
    }

    @Test
    public void aBrokenFileKeepsWhatWasReadBeforeTheFault() throws IOException {
        // The units are read first and applied, then the string style breaks the read. The style
        // and user location keep the values from setUp, even though "false" comes later in the
        // file.
        write("{\"pref_units\":1,\"pref_map_style\":\"dark\",\"pref_user_location\":false}");
        Preferences.loadFromExternalStorage();

        assertEquals(1, Preferences.getUnitsPreference());
        assertSame(app.imperialFormatter, app.unitFormatter);
        assertEquals(Preferences.MAPBOX_SATELLITE, Preferences.getMapStylePreference());
        assertTrue(Preferences.getDisplayUserLocationPreference());
    }

    @Test
    public void outOfRangeCodesFallBack() throws IOException {
        // Imperial is set first, so the fallback to metric shows as a change.
        Preferences.setUnitsPreference(Preferences.IMPERIAL);
        // 7 and 9 lie outside the known codes: units fall back to metric and the style to
        // satellite.
        write("{\"pref_units\":7,\"pref_map_style\":9}");
        SettingsActivity settings = openSettings();

        assertSame(app.metricFormatter, app.unitFormatter);
        assertEquals("Metric", text(settings, R.id.units_description));
        assertEquals("Satellite", text(settings, R.id.map_style_description));
        assertEquals("mapbox://styles/mapbox/satellite-v9", flyActivityStyle());
    }

    @Test
    public void mapStyleEncoderGivesEachCodesStyleAndTheFallbackOtherwise() {
        // Each style's index in this array is its code, 0 to 5.
        String[] styles = {"satellite-streets-v10", "outdoors-v10", "satellite-v9", "streets-v10", "dark-v9", "light-v9"};
        for (int code = 0; code < styles.length; code++) {
            assertEquals("mapbox://styles/mapbox/" + styles[code], MapStyleEncoder.getMapboxMapStyle(code, "fallback"));
        }
        // Codes just past each end of the range, 6 and −1, give the fallback.
        assertEquals("fallback", MapStyleEncoder.getMapboxMapStyle(6, "fallback"));
        assertEquals("fallback", MapStyleEncoder.getMapboxMapStyle(-1, "fallback"));
    }
}
