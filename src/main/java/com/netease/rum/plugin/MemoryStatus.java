/*
 * Holds memory figures: analyze copies the native array into named fields and derives totalPss,
 * while systemTotalPss and systemFreePss are not set here.
 */
package com.netease.rum.plugin;

/**
 * Memory figures of this process and of the system, in kB.
 */
public class MemoryStatus {
    /**
     * Filled by NativeInterface.getFullMemoryStatus, in kB: 0 dalvik heap PSS, 1 native heap PSS,
     * 2 stack PSS, 3 total swap PSS, 4 other PSS.
     */
    public int[] native_status = new int[5];
    public long dalvikHeapPss;
    public long nativeHeapPss;
    public long stack;
    public long totalSwapPss;
    public long totalPss;
    public long systemTotalPss;
    public long systemFreePss;

    /**
     * Reads native_status into the fields; totalPss is the sum of the PSS entries, swap left out.
     */
    public void analyze() {
        dalvikHeapPss = native_status[0];
        nativeHeapPss = native_status[1];
        stack = native_status[2];
        totalSwapPss = native_status[3];
        // Example: entries 1000, 2000, 100, 500 and 300 give a totalPss of 3400, and the 500 of
        // swap is not counted.
        totalPss = dalvikHeapPss + nativeHeapPss + stack + native_status[4];
    }
}
