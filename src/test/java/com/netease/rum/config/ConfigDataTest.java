/*
 * Unit tests of ConfigData.parseConfigInfo on one object reused across calls, so each assertion
 * also shows what a value keeps when a later JSON leaves it out or puts it out of range.
 */
package com.netease.rum.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The clamping rules of ConfigData.parseConfigInfo. */
@RunWith(RobolectricTestRunner.class)
public class ConfigDataTest {
    @Test
    public void epiValuesAreClamped() {
        ConfigData config = new ConfigData();
        // in range expire is taken; probe_interval below 3 becomes 3; upload_period below it follows it
        config.parseConfigInfo("{\"epi\":{\"expire\":7,\"probe_interval\":2,\"upload_period\":1}}");
        assertEquals(7, config.getExpire());
        assertEquals(3, config.getEpiProbeInterval());
        assertEquals(3, config.getEpiProbeTimesPerFile());
        // an upload_period up to 600 is taken
        config.parseConfigInfo("{\"epi\":{\"upload_period\":600}}");
        assertEquals(600, config.getEpiProbeTimesPerFile());
        // out of range: expire keeps its value, probe_interval and upload_period fall back to 30
        config.parseConfigInfo("{\"epi\":{\"expire\":121,\"probe_interval\":121,\"upload_period\":601}}");
        assertEquals(7, config.getExpire());
        assertEquals(30, config.getEpiProbeInterval());
        assertEquals(30, config.getEpiProbeTimesPerFile());
    }

    @Test
    public void lagValuesOutOfRangeAreIgnoredAndCrashNeedsEnabled() {
        ConfigData config = new ConfigData();
        // An unexpected_crash block without an enabled key leaves the crash config disabled.
        config.parseConfigInfo("{\"lag\":{\"lazy_interval\":0,\"jank_time\":1000,\"catch_limit\":100},"
                + "\"unexpected_crash\":{}}");
        assertEquals(0, config.getLagLazyInterval());
        assertEquals(1000, config.getLagJankTime());
        assertEquals(100, config.getLagCatchLimit());
        assertFalse(config.getUnknownCrashConfig().enable);
        // -1, 9 and 19 each fall below their range, so the earlier 0, 1000 and 100 remain.
        config.parseConfigInfo("{\"lag\":{\"lazy_interval\":-1,\"jank_time\":9,\"catch_limit\":19}}");
        assertEquals(0, config.getLagLazyInterval());
        assertEquals(1000, config.getLagJankTime());
        assertEquals(100, config.getLagCatchLimit());
    }
}
