/*
 * Names the vendor ROM from properties read through Device, falling back to Build.DISPLAY and then
 * to plain Android.
 */
package com.netease.rum.util;

import android.os.Build;
import android.text.TextUtils;

/**
 * Names the vendor ROM from the system properties that each one sets.
 */
public class RomNameUtil {
    /**
     * Order matters: the first row whose property is non-empty wins, so a device that sets several
     * properties is named after the earlier row.
     */
    private static final String[][] ROM_PROPERTIES = {
            {"ro.miui.ui.version.name", "MIUI"},
            {"ro.build.version.emui", "EMUI"},
            {"ro.build.version.opporom", "ColorOS"},
            {"ro.vivo.os.version", "Funtouch"},
            {"ro.build.version.flyme", "Flyme"},
            {"ro.smartisan.version", "SmartisanOS"},
    };

    /**
     * The first ROM whose property is set, Flyme also from Build.DISPLAY, else "Android".
     */
    public static String getRomName() {
        for (String[] rom : ROM_PROPERTIES) {
            if (!TextUtils.isEmpty(Device.getInstance().getSystemProperty(rom[0], ""))) {
                return rom[1];
            }
        }
        // Catches Flyme builds that lack the property. Lower-casing makes the match ignore case,
        // so a display string like Flyme 8.0.5 matches.
        if (Build.DISPLAY != null && Build.DISPLAY.toLowerCase().contains("flyme")) {
            return "Flyme";
        }
        return "Android";
    }
}
