/*
 * Checks the metric, imperial and nautical UnitFormatter objects of the StaticApp singleton
 * against fixed strings, covering rounding, unit conversion, switching to a larger area unit and
 * the "?" placeholders for unknown values.
 */
package com.garleno.sharedlibrary.units;

import com.garleno.sharedlibrary.StaticApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class FlyScreenUnitsTest {
    StaticApp app = StaticApp.getInstance();

    @Test
    public void metricShowsMetresAndHectares() {
        UnitFormatter f = app.metricFormatter;
        assertEquals("4.3 m/s", f.formatSpeed(4.26));
        // -0.04 rounds to zero and prints without a minus sign, while -1.5 keeps it.
        assertEquals("0.0 m/s", f.formatSpeed(-0.04));
        assertEquals("-1.5 m/s", f.formatSpeed(-1.5));
        assertEquals("100 m", f.formatDistance(99.6));
        assertEquals("0 m", f.formatDistance(-0.4));
        assertEquals("21 °C", f.formatTemperature(21.2));
        assertEquals("25.0 ha", f.formatArea(250000));
        assertEquals("3.5 km²", f.formatArea(3500000));
        assertEquals("? m/s", f.formatUnknownSpeed());
        assertEquals("? m", f.formatUnknownDistance());
        assertEquals("? °C", f.formatUnknownTemperature());
    }

    @Test
    public void imperialAndNauticalConvert() {
        UnitFormatter f = app.imperialFormatter;
        // 10 m/s is about 22.37 mph, 100 m about 328.08 ft, 1000000 m² about 247.1 acres and
        // 5000000 m² about 1.93 mi².
        assertEquals("22.4 mph", f.formatSpeed(10));
        assertEquals("328 ft", f.formatDistance(100));
        assertEquals("68 °F", f.formatTemperature(20));
        assertEquals("-4 °F", f.formatTemperature(-20));
        assertEquals("247.1 acres", f.formatArea(1000000));
        assertEquals("1.9 mi²", f.formatArea(5000000));
        assertEquals("? ft", f.formatUnknownDistance());
        assertEquals("? °F", f.formatUnknownTemperature());
        f = app.nauticalFormatter;
        // 10 m/s is about 19.44 kn; distances stay in feet.
        assertEquals("19.4 kn", f.formatSpeed(10));
        assertEquals("? kn", f.formatUnknownSpeed());
        assertEquals("328 ft", f.formatDistance(100));
    }

    @Test
    public void timeShowsMinutesAndSeconds() {
        UnitFormatter f = app.metricFormatter;
        // Seconds are cut, not rounded: 125.7 s gives 125 s, which is 2 min 5 s, and 59.9 s gives
        // 59 s.
        assertEquals("2 min 5 s", f.formatTime(125.7));
        assertEquals("59 s", f.formatTime(59.9));
        assertEquals("? s", f.formatTime(Double.NaN));
        assertEquals("∞ s", f.formatTime(Double.POSITIVE_INFINITY));
    }
}
