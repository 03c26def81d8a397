/*
 * Shows the map style, unit system and user-location settings, reading each from the static
 * Preferences store and writing it back there. onCreate binds the views, fills each description
 * from the stored value and collapses both pickers. Tapping a row expands its radio group: the
 * buttons are synced first, and only then is the listener that saves a choice attached. Collapsing
 * detaches both listeners, so buttons checked by code are never taken as user choices. At most one
 * picker is open at a time, because opening one first collapses both.
 */
package com.garleno.sharedlibrary.preferences;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garleno.sharedlibrary.R;
import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.manual.ManualActivity;

public class SettingsActivity extends AppCompatActivity {
    /**
     * Shared app object: its flag decides whether the map style row is shown, and it opens the
     * privacy policy.
     */
    StaticApp app;
    TextView mapStyle;
    RadioGroup mapStyleRadioGroup;
    RadioButton mapStyleSatelliteStreetsRadioButton;
    RadioButton mapStyleOutdoorsRadioButton;
    RadioButton mapStyleSatelliteRadioButton;
    RadioButton mapStyleStreetsRadioButton;
    RelativeLayout mapStyleChevron;
    RelativeLayout mapStyleMinimizeBar;
    TextView units;
    RadioGroup unitsRadioGroup;
    RadioButton unitsMetricRadioButton;
    RadioButton unitsImperialRadioButton;
    RadioButton unitsNauticalRadioButton;
    RelativeLayout unitsChevron;
    RelativeLayout unitsMinimizeBar;
    CheckBox displayUserLocation;
    RelativeLayout mapStyleRow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        app = StaticApp.getInstance();

        mapStyleRow = findViewById(R.id.map_style);
        // When the flag is set, the whole map style row is removed from layout, but its views are
        // still bound and updated below, so later code works on hidden views.
        if(app.hideMapStylePreference) {
            mapStyleRow.setVisibility(View.GONE);
        }

        mapStyle = findViewById(R.id.map_style_description);
        mapStyleRadioGroup = findViewById(R.id.map_style_radio_group);
        mapStyleSatelliteStreetsRadioButton = findViewById(R.id.map_style_mapbox_satellite_streets_radio_button);
        mapStyleOutdoorsRadioButton = findViewById(R.id.map_style_mapbox_outdoors_radio_button);
        mapStyleSatelliteRadioButton = findViewById(R.id.map_style_mapbox_satellite_radio_button);
        mapStyleStreetsRadioButton = findViewById(R.id.map_style_mapbox_streets_radio_button);
        mapStyleChevron = findViewById(R.id.map_style_chevron);
        mapStyleMinimizeBar = findViewById(R.id.map_style_minimize_bar);
        // Fills the description before any picker is open, so the row shows the stored value on
        // first display.
        updateMapStylePreference();

        units = findViewById(R.id.units_description);
        unitsRadioGroup = findViewById(R.id.units_radio_group);
        unitsMetricRadioButton = findViewById(R.id.units_metric_radio_button);
        unitsImperialRadioButton = findViewById(R.id.units_imperial_radio_button);
        unitsNauticalRadioButton = findViewById(R.id.units_nautical_radio_button);
        unitsChevron = findViewById(R.id.units_chevron);
        unitsMinimizeBar = findViewById(R.id.units_minimize_bar);
        updateUnitsPreference();

        displayUserLocation = findViewById(R.id.display_user_location);
        updateDisplayUserLocationPreference();
        // The initial checked state was set before this listener is attached, so loading the
        // stored value does not write it back.
        displayUserLocation.setOnCheckedChangeListener(displayUserLocationCheckedChangeListener);

        // Needs every view above to be bound first, since it touches both pickers; the screen
        // starts with both collapsed and their listeners detached.
        hideAllEdits();
    }

    /**
     * Collapses both pickers and detaches their listeners. The listeners must be off before any
     * code calls setChecked on the buttons, or that syncing would fire them and store a value the
     * user never picked.
     */
    private void hideAllEdits() {
        mapStyleRadioGroup.setOnCheckedChangeListener(null);
        mapStyleRadioGroup.setVisibility(View.GONE);
        mapStyleChevron.setVisibility(View.VISIBLE);
        mapStyleMinimizeBar.setVisibility(View.GONE);

        unitsRadioGroup.setOnCheckedChangeListener(null);
        unitsRadioGroup.setVisibility(View.GONE);
        unitsChevron.setVisibility(View.VISIBLE);
        unitsMinimizeBar.setVisibility(View.GONE);
    }


    // Map style values: 0 satellite streets, 1 outdoors, 2 satellite, 3 streets, 4 dark, 5 light
    private void updateMapStylePreference() {
        // Each branch re-reads the stored value. Anything outside the six known values falls
        // through to the satellite label without changing storage; for example, a stored 9 shows
        // the satellite text.
        if(Preferences.getMapStylePreference() == Preferences.MAPBOX_SATELLITE_STREETS) {
            mapStyle.setText(R.string.mapbox_satellite_streets);
        } else if(Preferences.getMapStylePreference() == Preferences.MAPBOX_OUTDOORS) {
            mapStyle.setText(R.string.mapbox_outdoors);
        } else if(Preferences.getMapStylePreference() == Preferences.MAPBOX_SATELLITE) {
            mapStyle.setText(R.string.mapbox_satellite);
        } else if(Preferences.getMapStylePreference() == Preferences.MAPBOX_STREETS) {
            mapStyle.setText(R.string.mapbox_streets);
        } else if(Preferences.getMapStylePreference() == Preferences.MAPBOX_DARK) {
            mapStyle.setText(R.string.mapbox_dark);
        } else if(Preferences.getMapStylePreference() == Preferences.MAPBOX_LIGHT) {
            mapStyle.setText(R.string.mapbox_light);
        } else {
            mapStyle.setText(R.string.mapbox_satellite);
        }
    }

    public void onClickMapStyle(View view) {
        // Tapping the row while its picker is open only collapses it; otherwise everything is
        // collapsed, including the units picker, and this one is opened.
        if(mapStyleRadioGroup.getVisibility() == View.VISIBLE) {
            // Toggle display to have mapStyle visible

            hideAllEdits();
        } else {
            // Runs first so that the units picker closes and both listeners are detached before
            // the buttons below are set.
            hideAllEdits();

            // The buttons are synced while the listener is detached. Dark, light or unknown values
            // leave no button checked.
            if(Preferences.getMapStylePreference() == Preferences.MAPBOX_SATELLITE_STREETS) {
                mapStyleSatelliteStreetsRadioButton.setChecked(true);
                mapStyleOutdoorsRadioButton.setChecked(false);
                mapStyleSatelliteRadioButton.setChecked(false);
                mapStyleStreetsRadioButton.setChecked(false);
            } else if(Preferences.getMapStylePreference() == Preferences.MAPBOX_OUTDOORS) {
                mapStyleSatelliteStreetsRadioButton.setChecked(false);
                mapStyleOutdoorsRadioButton.setChecked(true);
                mapStyleSatelliteRadioButton.setChecked(false);
                mapStyleStreetsRadioButton.setChecked(false);
            } else if(Preferences.getMapStylePreference() == Preferences.MAPBOX_SATELLITE) {
                mapStyleSatelliteStreetsRadioButton.setChecked(false);
                mapStyleOutdoorsRadioButton.setChecked(false);
                mapStyleSatelliteRadioButton.setChecked(true);
                mapStyleStreetsRadioButton.setChecked(false);
            } else if(Preferences.getMapStylePreference() == Preferences.MAPBOX_STREETS) {
                mapStyleSatelliteStreetsRadioButton.setChecked(false);
                mapStyleOutdoorsRadioButton.setChecked(false);
                mapStyleSatelliteRadioButton.setChecked(false);
                mapStyleStreetsRadioButton.setChecked(true);
            }  else {
                mapStyleSatelliteStreetsRadioButton.setChecked(false);
                mapStyleOutdoorsRadioButton.setChecked(false);
                mapStyleSatelliteRadioButton.setChecked(false);
                mapStyleStreetsRadioButton.setChecked(false);
            }



            // Attached only after the buttons are synced, so from here on only the user's checks
            // reach storage.
            mapStyleRadioGroup.setOnCheckedChangeListener(mapStyleCheckedChangeListener);
            mapStyleRadioGroup.setVisibility(View.VISIBLE);
            mapStyleChevron.setVisibility(View.GONE);
            mapStyleMinimizeBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Saves the picked style and refreshes the description. An id that matches no button leaves
     * storage unchanged, but the text is still refreshed. Dark and light have no button here, so
     * they cannot be chosen on this screen, only kept.
     */
    private RadioGroup.OnCheckedChangeListener mapStyleCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            if (checkedId == R.id.map_style_mapbox_satellite_streets_radio_button) {
                Preferences.setMapStylePreference(Preferences.MAPBOX_SATELLITE_STREETS);
            } else if (checkedId == R.id.map_style_mapbox_outdoors_radio_button) {
                Preferences.setMapStylePreference(Preferences.MAPBOX_OUTDOORS);
            } else if (checkedId == R.id.map_style_mapbox_satellite_radio_button) {
                Preferences.setMapStylePreference(Preferences.MAPBOX_SATELLITE);
            } else if (checkedId == R.id.map_style_mapbox_streets_radio_button) {
                Preferences.setMapStylePreference(Preferences.MAPBOX_STREETS);
            }

            updateMapStylePreference();
        }
    };

    // Units values: 0 metric, 1 imperial, 2 nautical
    private void updateUnitsPreference() {
        // An unknown stored value shows the metric label without changing storage, the same
        // fallback style the map description uses.
        if(Preferences.getUnitsPreference() == Preferences.METRIC) {
            units.setText(R.string.metric);
        } else if(Preferences.getUnitsPreference() == Preferences.IMPERIAL) {
            units.setText(R.string.imperial);
        } else if(Preferences.getUnitsPreference() == Preferences.NAUTICAL) {
            units.setText(R.string.nautical);
        } else {
            units.setText(R.string.metric);
        }
    }

    public void onClickUnits(View view) {
        // Same toggle as the map style row: an open picker is closed, and a closed one opens after
        // both are collapsed.
        if(unitsRadioGroup.getVisibility() == View.VISIBLE) {
            // Toggle display to have units visible

            hideAllEdits();
        } else {
            hideAllEdits();

            // Synced while the listener is detached, as in the map style picker; an unknown stored
            // value leaves every unit button unchecked.
            if(Preferences.getUnitsPreference() == Preferences.METRIC) {
                unitsMetricRadioButton.setChecked(true);
                unitsImperialRadioButton.setChecked(false);
                unitsNauticalRadioButton.setChecked(false);
            } else if(Preferences.getUnitsPreference() == Preferences.IMPERIAL) {
                unitsMetricRadioButton.setChecked(false);
                unitsImperialRadioButton.setChecked(true);
                unitsNauticalRadioButton.setChecked(false);
            } else if(Preferences.getUnitsPreference() == Preferences.NAUTICAL) {
                unitsMetricRadioButton.setChecked(false);
                unitsImperialRadioButton.setChecked(false);
                unitsNauticalRadioButton.setChecked(true);
            } else {
                unitsMetricRadioButton.setChecked(false);
                unitsImperialRadioButton.setChecked(false);
                unitsNauticalRadioButton.setChecked(false);
            }



            // Attaching last keeps the setChecked calls above from being saved.
            unitsRadioGroup.setOnCheckedChangeListener(unitsCheckedChangeListener);
            unitsRadioGroup.setVisibility(View.VISIBLE);
            unitsChevron.setVisibility(View.GONE);
            unitsMinimizeBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Maps the checked button id back to a unit constant. An id for no button stores nothing, and
     * the label is refreshed in every case.
     */
    private RadioGroup.OnCheckedChangeListener unitsCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            if (checkedId == R.id.units_metric_radio_button) {
                Preferences.setUnitsPreference(Preferences.METRIC);
            } else if (checkedId == R.id.units_imperial_radio_button) {
                Preferences.setUnitsPreference(Preferences.IMPERIAL);
            } else if (checkedId == R.id.units_nautical_radio_button) {
                Preferences.setUnitsPreference(Preferences.NAUTICAL);
            }

            updateUnitsPreference();
        }
    };

    private void updateDisplayUserLocationPreference() {
        displayUserLocation.setChecked(Preferences.getDisplayUserLocationPreference());
    }

    public void onClickDisplayUserLocation(View view) {
        // Flips the stored value, then mirrors it into the box. If that changes the box's checked
        // state, its attached listener fires and stores the same value again.
        Preferences.setDisplayUserLocationPreference(!Preferences.getDisplayUserLocationPreference());
        updateDisplayUserLocationPreference();
    }

    /**
     * Saves each toggle of the box directly; it is attached in onCreate only after the box gets
     * its initial state.
     */
    private CompoundButton.OnCheckedChangeListener displayUserLocationCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            Preferences.setDisplayUserLocationPreference(isChecked);
        }
    };

    /**
     * Delegates to the shared app object, passing this activity.
     */
    public void onClickPrivacyPolicy(View view) {app.viewEula(this);}

    public void onClickManual(View view) {
        // Explicit intent for the manual screen; startActivity leaves this activity on the back
        // stack.
        Intent intent = new Intent(this, ManualActivity.class);
        startActivity(intent);
    }
}
