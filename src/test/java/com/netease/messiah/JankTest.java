/*
 * Drives the lag plugin end to end. InitRUM fetches its config from a MonitorServer, InvokePlugin
 * starts or stops the monitor or runs jankMethod, and the test reads the resulting native state
 * back through Rig.nativeState. One test shows that start depends on the device and merges
 * debug-folder files with the server config, and that a busy thread triggers the CPU sleep. The
 * last test reads process memory through MemoryMonitorManager.
 */
package com.netease.messiah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.netease.rum.Rig;
import com.netease.rum.plugin.MemoryStatus;
import com.netease.rum.plugin.memory.MemoryMonitorManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import stubs.MonitorServer;

/**
 * The lag plugin as the engine calls it (RUM.InvokePlugin("LagPlugin", ...)), seen through the
 * state file that the native lag monitor stand-in writes (RUM_STUB_STATE), and the memory figures.
 */
@RunWith(RobolectricTestRunner.class)
public class JankTest {
    @Test
    public void startRunsTheMonitorOnlyOnA64BitDeviceWithTheConfigAndDebugSettings() throws Exception {
        // Cleared first so that no key left by an earlier run can satisfy the awaits below.
        Rig.NATIVE_STATE.delete();
        Rig.device();
        Rig.device64Bit();
        // This fingerprint starts with generic, one of EmulatorDetector's signs, and it is the
        // only setting changed before the second start.
        ShadowBuild.setFingerprint("generic/sdk_gphone64_arm64/emu64a:15/AE3A.240806.019/1:user/release-keys");
        // the debug switches: open_log and the native settings of debug_config
        File base = Rig.debugDir();
        new File(base, "jank_debug_log").createNewFile();
        Files.write(new File(base, "debug_config").toPath(), "{\"lag_interval\":2,\"sleep_time\":5}".getBytes());
        MonitorServer server = Rig.startServer("{\"epi\":{\"probe_interval\":3},\"lag\":{\"jank_time\":100,\"catch_limit\":30,"
                + "\"lazy_interval\":3,\"script_stack_enabled\":false}}");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RUM rum = new RUM(activity);
        assertTrue(rum.InitRUM());
        // the config callback enables the lag config (on by default) and hands on the transid
        assertTrue(Rig.await(() -> Rig.nativeState().containsKey("ftime_enable"), 20000));

        rum.InvokePlugin("LagPlugin", "start", "");
        assertEquals("stopped", Rig.nativeState().getProperty("state"));
        // No threshold was written, so the refused start passed nothing on.
        assertNull(Rig.nativeState().getProperty("lag_threshold"));

        ShadowBuild.setFingerprint("google/oriole/oriole:15/AP4A.250105.002/1:user/release-keys");
        rum.InvokePlugin("LagPlugin", "start", "");
        Properties state = Rig.nativeState();
        assertEquals("running", state.getProperty("state"));
        // jank_time 100 arrives as 100000 and lag_interval 2 from debug_config arrives as 2000.
        // catch_limit, lazy_interval and sleep_time pass through unchanged.
        assertEquals("100000", state.getProperty("lag_threshold"));
        assertEquals("30", state.getProperty("catch_limit"));
        assertEquals("3", state.getProperty("lazy_interval"));
        // The 64 follows from Rig.device64Bit above.
        assertEquals("64", state.getProperty("unwind_type"));
        assertEquals("false", state.getProperty("script_stack_enabled"));
        // This is set because jank_debug_log exists in the debug folder.
        assertEquals("1", state.getProperty("open_log"));
        assertEquals("2000", state.getProperty("lag_interval"));
        assertEquals("5", state.getProperty("sleep_time"));
        assertNull(state.getProperty("rum_enable"));

        // two CPU samples in a row at 25% or more put the monitor to sleep
        Thread busy = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                Math.sqrt(Math.random());
            }
        });
        busy.start();
        assertTrue(Rig.await(() -> "true".equals(Rig.nativeState().getProperty("cpu_high_lag_sleep")), 20000));
        // Interrupting ends the spin loop so the thread stops loading the CPU once the sleep has
        // been seen.
        busy.interrupt();

        rum.InvokePlugin("LagPlugin", "stop", "");
        assertEquals("stopped", Rig.nativeState().getProperty("state"));
        server.stop();
    }

    @Test
    public void jankMethodSpinsTheAskedCyclesOrTheDefault() {
        RUM rum = new RUM(Robolectric.buildActivity(Activity.class).setup().get());
        rum.InvokePlugin("LagPlugin", "jankMethod", "{\"cycleCount\":\"1234\"}");
        assertEquals("1234", Rig.nativeState().getProperty("testFunc"));
        rum.InvokePlugin("LagPlugin", "jankMethod", "not json");
        // Input that is not JSON falls back to the default of 40000.
        assertEquals("40000", Rig.nativeState().getProperty("testFunc"));
        // Setting 1234 again first shows that a non-numeric count gives the default rather than
        // keeping the last value.
        rum.InvokePlugin("LagPlugin", "jankMethod", "{\"cycleCount\":\"1234\"}");
        rum.InvokePlugin("LagPlugin", "jankMethod", "{\"cycleCount\":\"many\"}");
        assertEquals("40000", Rig.nativeState().getProperty("testFunc"));
    }

    @Test
    public void fullMemoryStatusReadsTheProcess() {
        Rig.device();
        // Rig.device runs first, as in the other tests. A totalPss above zero shows that the PSS
        // sum in MemoryStatus.analyze was filled from the process.
        MemoryMonitorManager.getInstance().init(RuntimeEnvironment.getApplication());
        MemoryStatus status = MemoryMonitorManager.getInstance().getFullStatus();
        assertTrue(status.totalPss > 0);
    }
}
