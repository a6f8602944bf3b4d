/*
 * Checks the device rules. EmulatorDetector.detectLocal is tested against the Build fingerprint
 * and a qemu property, and RomNameUtil.getRomName against a vendor ROM property. MemoryAdvisor's
 * state is tested against memory figures, and MemoryMonitorManager's warning against the
 * foreground flag. state writes the ActivityManager memory info, re-inits the advisor and converts
 * its advice, so each call reflects only the figures it was given. The warning test relies on
 * CheckNormalExitManager picking up the new figures on its own while await moves time.
 */
package com.netease.rum.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import com.netease.rum.Rig;
import com.netease.rum.plugin.memory.MemoryMonitorManager;
import com.netease.rum.plugin.memory.memory_advice.MemoryAdvisor;
import com.netease.rum.plugin.memory.memory_advice.MemoryAdvisor.MemoryState;
import com.netease.rum.plugin.unknowcrash.CheckNormalExitManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSystemProperties;

/**
 * The device rules the monitoring rests on: emulator or device, the ROM name, the
 * memory states and the memory warning.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void emulatorVersusDevice() {
        // Saved so the fingerprint can be restored, making the last true come from the qemu
        // property alone.
        String device = Build.FINGERPRINT;
        assertFalse(EmulatorDetector.detectLocal(context));
        ShadowBuild.setFingerprint("generic/sdk_gphone_x86/generic_x86:11/RSR1.201013.001/6903271:userdebug/dev-keys");
        assertTrue(EmulatorDetector.detectLocal(context));
        ShadowBuild.setFingerprint(device);
        ShadowSystemProperties.override("ro.kernel.qemu", "1");
        assertTrue(EmulatorDetector.detectLocal(context));
    }

    @Test
    public void romName() {
        // Without vendor properties the name is the plain platform one; once a vendor version
        // property is set, the vendor's name is returned.
        assertEquals("Android", RomNameUtil.getRomName());
        ShadowSystemProperties.override("ro.miui.ui.version.name", "V14");
        assertEquals("MIUI", RomNameUtil.getRomName());
    }

    @Test
    public void memoryStates() {
        // Worked cases with a 256 MiB threshold: lowMemory true is CRITICAL even with 4 GiB free,
        // and free equal to the threshold is CRITICAL. Twice the threshold is APPROACHING_LIMITS,
        // and one byte more is OK, so OK begins strictly above twice the threshold.
        long threshold = 256L << 20;
        assertEquals(MemoryState.CRITICAL, state(4L << 30, threshold, true));
        assertEquals(MemoryState.CRITICAL, state(threshold, threshold, false));
        assertEquals(MemoryState.APPROACHING_LIMITS, state(2 * threshold, threshold, false));
        assertEquals(MemoryState.OK, state(2 * threshold + 1, threshold, false));
    }

    @Test
    public void memoryWarnOnlyWhenCriticalInTheForeground() throws Exception {
        Rig.device();
        CheckNormalExitManager manager = CheckNormalExitManager.getInstance();
        manager.init(context);
        manager.setEnable(true);
        manager.refreshStartTime();
        MemoryMonitorManager memory = MemoryMonitorManager.getInstance();
        memory.init(context);
        memory.isAppForeground(true);
        // Rig.device left 2 GiB free against 256 MiB, which is OK, so no warning is raised.
        assertTrue(Rig.await(() -> manager.getMemoryAdvice() == MemoryState.OK, 10000));
        assertFalse(memory.isMemoryWarn());

        // 100 MiB free is below the 256 MiB threshold; the return value is ignored, since what
        // matters is the new figures, which the manager picks up while await runs.
        state(100L << 20, 256L << 20, false);
        assertTrue(Rig.await(() -> manager.getMemoryAdvice() == MemoryState.CRITICAL, 10000));
        assertTrue(memory.isMemoryWarn());
        // The warning also needs the foreground: going to the background clears it at once.
        memory.isAppForeground(false);
        assertFalse(memory.isMemoryWarn());
        // terminal stops the manager's thread so it does not outlive the test.
        manager.terminal();
    }

    /** Sets the system's memory figures and returns the state of the advice taken from them. */
    private MemoryState state(long availMem, long threshold, boolean lowMemory) {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        info.totalMem = 4L << 30;
        info.availMem = availMem;
        info.threshold = threshold;
        info.lowMemory = lowMemory;
        Shadows.shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
        // init runs again each time, so the advisor reads the figures just set.
        MemoryAdvisor.getInstance().init(context);
        return MemoryAdvisor.getMemoryState(MemoryAdvisor.getInstance().getAdvice());
    }
}
