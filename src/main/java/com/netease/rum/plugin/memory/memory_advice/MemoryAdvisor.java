/*
 * Keeps one shared instance that holds the system ActivityManager once init has run. getAdvice
 * takes a MemoryInfo snapshot, and getMemoryState grades a snapshot into three levels.
 */
package com.netease.rum.plugin.memory.memory_advice;

import android.app.ActivityManager;
import android.content.Context;

/**
 * Judges how close the system is to running out of memory, from its own memory figures.
 */
public class MemoryAdvisor {
    public enum MemoryState {
        OK, APPROACHING_LIMITS, CRITICAL
    }

    /**
     * Created eagerly, so getInstance never returns null, but the instance needs init before its
     * snapshots hold real figures.
     */
    private static final MemoryAdvisor sMemoryAdvisor = new MemoryAdvisor();
    private ActivityManager mActivityManager = null;

    public static MemoryAdvisor getInstance() {
        return sMemoryAdvisor;
    }

    public void init(Context context) {
        // The application context is taken, so the instance does not hold on to a shorter-lived
        // context such as an Activity.
        mActivityManager = (ActivityManager) context.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
    }

    /**
     * The system's memory figures at this moment; all zero before init.
     */
    public ActivityManager.MemoryInfo getAdvice() {
        ActivityManager.MemoryInfo advice = new ActivityManager.MemoryInfo();
        if (mActivityManager != null) {
            mActivityManager.getMemoryInfo(advice);
        }
        return advice;
    }

    /**
     * CRITICAL when the system reports low memory or available memory is at or below its
     * threshold, APPROACHING_LIMITS within twice the threshold, else OK.
     */
    public static MemoryState getMemoryState(ActivityManager.MemoryInfo advice) {
        if (advice.lowMemory || advice.availMem <= advice.threshold) {
            return MemoryState.CRITICAL;
        }
        // Example: with a threshold of 200 MB, 350 MB available gives APPROACHING_LIMITS and 450
        // MB gives OK. An all-zero snapshot from before init gives CRITICAL, since 0 <= 0.
        if (advice.availMem <= 2 * advice.threshold) {
            return MemoryState.APPROACHING_LIMITS;
        }
        return MemoryState.OK;
    }
}
