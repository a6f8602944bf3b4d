/*
 * Shared helpers for the Robolectric tests. startServer starts MonitorServer and rewrites the
 * library's static Const.URL fields to point at it, so it must run before the library makes any
 * request. device fills in the Android services the library reads. await is how the tests let time
 * pass, moving the main looper with the wall clock. entry and nativeState read back what the
 * library produced. All of this is static, so a value set for one test stays until another call
 * overwrites it.
 */
package com.netease.rum;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Environment;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import stubs.MonitorServer;

/**
 * What the tests share: the stand-in monitoring server that the library is pointed at, the
 * device settings, and reading what arrived.
 */
public final class Rig {
    /** Short periods so that a run sees samples and zips within seconds. */
    public static final String FAST_CONFIG = "{\"epi\":{\"probe_interval\":3,\"upload_period\":3}}";

    /** The state file that the native lag monitor stand-in rewrites on every change. */
    public static final File NATIVE_STATE = new File(System.getenv("RUM_STUB_STATE"));

    private Rig() {
    }

    /** What reached the native side, or an empty table before the first change. */
    public static Properties nativeState() {
        Properties state = new Properties();
        // A missing or unreadable file leaves the Properties empty, so getProperty returns null
        // and containsKey returns false.
        try (Reader in = new FileReader(NATIVE_STATE)) {
            state.load(in);
        } catch (IOException e) {
            // not written yet
        }
        return state;
    }

    /** Starts the stand-in server answering with the config and points both URLs at it. */
    public static MonitorServer startServer(String config) throws IOException {
        // Each server keeps received files in a new temp folder, so uploads from earlier tests
        // never mix in.
        MonitorServer server = new MonitorServer(Files.createTempDirectory("received").toFile());
        server.setConfig(config);
        server.start();
        // The Const.URL fields are static and never reset here; the next startServer overwrites
        // them.
        Const.URL.CONFIG_URL = server.configUrl();
        Const.URL.UPLOAD_URL = server.uploadUrl();
        return server;
    }

    /**
     * Gives the Robolectric device what a phone has and Robolectric leaves out: this process's
     * real pid (for /proc), a device id, memory figures, a battery report and mounted storage.
     */
    public static void device() {
        Context context = RuntimeEnvironment.getApplication();
        // The JVM's real pid lets reads under /proc find a live process.
        ShadowProcess.setPid((int) ProcessHandle.current().pid());
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 4 GiB total and 2 GiB available against a 256 MiB threshold: available is eight times
        // the threshold, above the twice-threshold line that DeviceRulesTest shows gives the OK
        // state.
        memory.totalMem = 4L << 30;
        memory.availMem = 2L << 30;
        memory.threshold = 256L << 20;
        Shadows.shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        // Sticky, so a receiver registered later still gets this battery state: level 80 of scale
        // 100, temperature 312 in tenths of a degree, i.e. 31.2 degrees.
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 312));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** The folder of the library's debug switches (rum_debug_log and the like), made. */
    public static File debugDir() {
        // mkdirs makes sure the folder exists, so tests can drop switch files into it at once.
        File dir = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "ntUniSDK/base");
        dir.mkdirs();
        return dir;
    }

    /** A 64-bit device, as Device.getArchType reads it. */
    public static void device64Bit() {
        // The override stays for the rest of the test's system properties.
        ShadowSystemProperties.override("ro.product.cpu.abilist64", "arm64-v8a");
    }

    /** The text of one entry of a received zip, or null when it has none. */
    public static String entry(File zip, String name) throws IOException {
        try (ZipFile file = new ZipFile(zip)) {
            ZipEntry entry = file.getEntry(name);
            // A missing entry gives null rather than an exception.
            if (entry == null) {
                return null;
            }
            try (InputStream in = file.getInputStream(entry)) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                in.transferTo(out);
                return out.toString(StandardCharsets.UTF_8.name());
            }
        }
    }

    /**
     * Lets the time pass, moving Robolectric's clock with the real one so that the library's
     * delayed messages and SystemClock readings keep pace with its threads and timers. Call it
     * from the test's (main) thread; it stops early once the condition holds.
     */
    public static boolean await(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        // The deadline is wall-clock time. Each round sleeps 100 ms and then idles the main looper
        // 100 ms, so a 5000 ms timeout gives about 50 rounds. The condition is checked before the
        // deadline, so a condition true at the last check still returns true. A condition that is
        // always false returns false after timeoutMs, which the tests use as a fixed wait.
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        return true;
    }
}
