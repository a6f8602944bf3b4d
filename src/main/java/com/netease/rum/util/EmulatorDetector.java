/*
 * Returns true on the first emulator sign it finds, checking cheapest first: Build strings, then
 * the ro.kernel.qemu property read through Device, then known device files, then the network
 * operator name. It returns false only when every check misses.
 */
package com.netease.rum.util;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.io.File;

/**
 * Tells an emulator from a real device by the signs that emulators leave in Build, in system
 * properties, in files and in the telephony operator.
 */
public class EmulatorDetector {
    /**
     * The mere existence of any of these paths counts as a sign, and their contents are never
     * read.
     */
    private static final String[] EMULATOR_FILES = {
            "/dev/socket/qemud", "/dev/qemu_pipe", "/system/lib/libc_malloc_debug_qemu.so",
            "/sys/qemu_trace", "/system/bin/qemu-props", "/dev/socket/genyd", "/dev/socket/baseband_genyd"
    };

    public static boolean detectLocal(Context context) {
        // A single match is enough. BRAND and DEVICE must both start with generic, so one of them
        // alone does not count.
        if (Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.startsWith("unknown")
                || Build.FINGERPRINT.contains("emulator") || Build.FINGERPRINT.contains("vbox")
                || Build.MODEL.contains("google_sdk") || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for") || Build.MODEL.startsWith("sdk_gphone")
                || Build.MANUFACTURER.contains("Genymotion")
                || Build.HARDWARE.contains("goldfish") || Build.HARDWARE.contains("ranchu") || Build.HARDWARE.contains("vbox86")
                || Build.PRODUCT.equals("sdk") || Build.PRODUCT.contains("google_sdk") || Build.PRODUCT.startsWith("sdk_")
                || Build.PRODUCT.contains("vbox86p") || Build.PRODUCT.contains("emulator") || Build.PRODUCT.contains("simulator")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))) {
            return true;
        }
        // Only the exact value 1 counts; a missing property yields the empty default and falls
        // through.
        if ("1".equals(Device.getInstance().getSystemProperty("ro.kernel.qemu", ""))) {
            return true;
        }
        for (String path : EMULATOR_FILES) {
            if (new File(path).exists()) {
                return true;
            }
        }
        // The catch also covers a null telephony service, which fails on dereference. Any failure
        // here is treated as a real device.
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // The comparison ignores case, so ANDROID and android both count.
            return "Android".equalsIgnoreCase(tm.getNetworkOperatorName());
        } catch (Exception e) {
            return false;
        }
    }
}
