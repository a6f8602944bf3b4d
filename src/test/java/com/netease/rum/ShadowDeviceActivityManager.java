/*
 * A Robolectric shadow of ActivityManager that answers getProcessMemoryInfo with one empty
 * Debug.MemoryInfo per pid, in the order given, so callers that index the result by pid position
 * always get a non-null object.
 */
package com.netease.rum;

import android.app.ActivityManager;
import android.os.Debug;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

/**
 * Plays the device's part that Robolectric leaves out: a memory report for each process asked
 * for (empty figures; the library's own figures come from the native stand-in).
 */
@Implements(ActivityManager.class)
public class ShadowDeviceActivityManager extends ShadowActivityManager {
    @Implementation
    protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
        // An empty pids array gives an empty result.
        Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
        for (int i = 0; i < pids.length; i++) {
            infos[i] = new Debug.MemoryInfo();
        }
        return infos;
    }
}
