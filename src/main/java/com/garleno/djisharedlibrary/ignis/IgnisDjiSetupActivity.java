/*
 * Control and status screen for an Ignis reached through the drone. Each periodic render greys or
 * restores the start button's text by the arming state and rebuilds a multi-line status text from
 * the app's shared ignis object. Every button handler passes straight through to one ignis
 * command. onCreate sets the views and colours that render reads.
 */
package com.garleno.djisharedlibrary.ignis;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garleno.djisharedlibrary.DjiStaticApp;
import com.garleno.djisharedlibrary.R;
import com.garleno.sharedlibrary.PeriodicRenderingActivity;

public class IgnisDjiSetupActivity extends PeriodicRenderingActivity {
    DjiStaticApp app;
    Button startButton;
    int defaultColor;
    int disabledColor;
    TextView statusTextView;
    StringBuilder statusStringBuilder = new StringBuilder();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = DjiStaticApp.getInstance();
        setContentView(R.layout.activity_ignis_dji_setup);
        startButton = (Button)findViewById(R.id.ignis_start);
        // Keeps the theme's own text colour so it can be restored when the Ignis becomes armed
        // again.
        defaultColor = startButton.getCurrentTextColor();
        disabledColor = getResources().getColor(R.color.grey);
        statusTextView = (TextView)findViewById(R.id.ignis_status_text);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void render() {
        // Only the colour changes; the button stays clickable, so onClickStartDropping still calls
        // dropGroup while not armed.
        if (app.ignis.isArmed()) {
            startButton.setTextColor(defaultColor);
        } else {
            startButton.setTextColor(disabledColor);
        }

        // One builder is reused and emptied each frame instead of making a new one per render.
        statusStringBuilder.setLength(0);
        // Without a connected drone only the first line changes; the lines after it still show the
        // last values held by ignis.
        if (app.djiApi != null && app.djiApi.isConnected()) {
            statusStringBuilder.append(app.ignis.getStatus());
            statusStringBuilder.append("\n");
        } else {
            statusStringBuilder.append(DjiStaticApp.getStr(R.string.ignis_disconnected));
            statusStringBuilder.append("\n");
        }
        statusStringBuilder.append(DjiStaticApp.getStr(R.string.ignis_spheres_dropped, app.ignis.getDropCount()));
        statusStringBuilder.append("\n");
        statusStringBuilder.append(DjiStaticApp.getStr(R.string.ignis_battery_voltage_format, DjiStaticApp.getStr(R.string.format_volts, app.ignis.getBatteryVoltage())));
        statusStringBuilder.append("\n");
        // Both raw amounts are divided by 100 as doubles, e.g. 150 is passed to the format as 1.5.
        statusStringBuilder.append(DjiStaticApp.getStr(R.string.ignis_injection_amount, app.ignis.getInjectionAmountA() / 100., app.ignis.getInjectionAmountB() / 100.));
        statusStringBuilder.append("\n");
        // When the temperature is not known, the formatter's placeholder fills the same line, so
        // the line count stays the same.
        if (app.ignis.knowsTemperature()) {
            statusStringBuilder.append(DjiStaticApp.getStr(R.string.ignis_temperature, app.unitFormatter.formatTemperature(app.ignis.getTemperatureCelsius())));
            statusStringBuilder.append("\n");
        } else {
            statusStringBuilder.append(DjiStaticApp.getStr(R.string.ignis_temperature, app.unitFormatter.formatUnknownTemperature()));
            statusStringBuilder.append("\n");
        }
        statusStringBuilder.append(DjiStaticApp.getStr(R.string.ignis_puncture_heartbeat_rate, app.ignis.getPunctureHz()));
        statusStringBuilder.append("\n");
        statusStringBuilder.append(DjiStaticApp.getStr(R.string.ignis_fluid_a_heartbeat_rate, app.ignis.getFluidAHz()));
        statusStringBuilder.append("\n");
        statusStringBuilder.append(DjiStaticApp.getStr(R.string.ignis_fluid_b_heartbeat_rate, app.ignis.getFluidBHz()));
        statusStringBuilder.append("\n");

        statusTextView.setText(statusStringBuilder.toString());
    }

    public void onClickStartDropping(View view) {
        app.ignis.dropGroup();
    }
    public void onClickStopDropping(View view) {
        app.ignis.stopDropping();
    }
    public void onClickEmptyA(View view) {
        app.ignis.emptyA();
    }
    public void onClickEmptyB(View view) {
        app.ignis.emptyB();
    }
    public void onClickFillA(View view) {
        app.ignis.fillA();
    }
    public void onClickFillB(View view) {
        app.ignis.fillB();
    }
    public void onClickPurgeA(View view) {
        app.ignis.purgeA();
    }
    public void onClickPurgeB(View view) {
        app.ignis.purgeB();
    }
    public void onClickAgitate(View view) {
        app.ignis.agitate();
    }
    public void onClickInjectMore(View view) {
        // Passes a step of +10 to increaseInjectionAmount; the Less button below reuses the same
        // method with -10.
        app.ignis.increaseInjectionAmount(10);
    }
    public void onClickInjectLess(View view) {
        app.ignis.increaseInjectionAmount(-10);
    }
}
