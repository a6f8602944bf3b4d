/*
 * Simulates successive launches of one app. Each test writes or produces RumCheckNormalExit.txt,
 * and optionally error_mark.temp, in the files folder. nextLaunch then builds a fresh
 * CheckNormalExitManager through its private constructor. It reads the verdict from the RUM log
 * line just before the "[checkLastTimeExit] start===" line. kill stops a live manager's heartbeat
 * by clearing its private mRunning flag once a new heartbeat is stored, so the record looks like
 * that of a process that died.
 */
package com.netease.rum.plugin.unknowcrash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.netease.messiah.RUM;
import com.netease.rum.Rig;
import com.netease.rum.Rum;
import com.netease.rum.util.LogUtil;
import com.netease.rum.util.Util;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/**
 * The next launch classifies how the last one ended from its exit record and
 * the marks that the native crash handler leaves. Each launch is a new CheckNormalExitManager.
 */
@RunWith(RobolectricTestRunner.class)
public class ExitClassificationTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private File files;

    @Before
    public void setUp() {
        // Without logging on, ShadowLog holds nothing under the RUM tag and nextLaunch returns
        // null.
        LogUtil.mIsRumLogOpen = true;
        files = context.getFilesDir();
        // Exc records are written under this folder, and excFiles reads the same path.
        Rum.sUploadDirAbsolutePath = context.getCacheDir() + "/rum";
    }

    @Test
    public void normalExitThroughTheEngine() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The singleton, the instance the engine's plugin calls reach; the other tests use
        // newManager so no state is shared with it.
        CheckNormalExitManager manager = CheckNormalExitManager.getInstance();
        manager.init(activity);
        manager.setEnable(true);
        manager.isAppForeground(true);
        RUM rum = new RUM(activity);
        // start then exit through the plugin interface record a user exit before the heartbeat is
        // stopped.
        rum.InvokePlugin("UnexpectedCrash", "start", "");
        rum.InvokePlugin("UnexpectedCrash", "exit", "");
        kill(manager);
        assertEquals("user_exit", nextLaunch());
    }

    @Test
    public void shutdownBroadcast() throws Exception {
        CheckNormalExitManager manager = newManager();
        manager.init(context);
        manager.setEnable(true);
        manager.refreshStartTime();
        manager.isAppForeground(true);
        // sendBroadcast only queues; idleMainLooper delivers ACTION_SHUTDOWN to the manager's
        // receiver before the kill.
        context.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        ShadowLooper.idleMainLooper();
        kill(manager);
        assertEquals("reboot_exit_unknown", nextLaunch());
    }

    @Test
    public void stoppedMonitoringIsNotStartedAgain() throws Exception {
        CheckNormalExitManager manager = newManager();
        manager.init(context);
        manager.setEnable(true);
        manager.refreshStartTime();
        // terminal then join waits for the thread to end; a later setEnable(true) must not start
        // it again, as isAlive false shows.
        manager.terminal();
        manager.join(5000);
        manager.setEnable(true);
        assertFalse(manager.isAlive());
    }

    @Test
    public void crashAndAnrMarks() throws Exception {
        long now = System.currentTimeMillis();
        record(true, now, false);
        // Mark format is kind_time: kind 2 at the time of the last heartbeat gives java_crash.
        mark("2_" + now);
        assertEquals("java_crash", nextLaunch());
        record(true, now, false);
        // An ANR 1 s before the heartbeat lies inside the 20 s window.
        mark("3_" + (now - 1000));
        assertEquals("anr", nextLaunch());
        // an ANR more than 20 s before the last heartbeat is not what ended the run
        record(true, now, false);
        // 30 s before the heartbeat is outside the window, so the foreground exit stays
        // unexplained.
        mark("3_" + (now - 30000));
        assertEquals("UNCAUGHT_EXCEPTION", nextLaunch());
        // With the memory warning flag set, the verdict is MEMORY_WARN_TYPE.
        record(true, now, true);
        assertEquals("MEMORY_WARN_TYPE", nextLaunch());
    }

    @Test
    public void unknownForegroundExitWritesTheExcRecord() throws Exception {
        record(false, System.currentTimeMillis(), false);
        // A background exit is classified back_ground and writes no exc record.
        assertEquals("back_ground", nextLaunch());
        assertEquals(0, excFiles().length);

        record(true, System.currentTimeMillis(), false);
        assertEquals("UNCAUGHT_EXCEPTION", nextLaunch());
        File[] exc = excFiles();
        assertEquals(1, exc.length);
        JSONObject json = new JSONObject(Files.readString(exc[0].toPath()));
        assertEquals("UNCAUGHT_EXCEPTION", json.getString("error_type"));
        // The exc record's transid comes from the transId field of the exit record.
        assertEquals("last-transid", json.getString("transid"));
    }

    /** The record a run leaves when it ends without a word: started, last heartbeat at lastTime. */
    private void record(boolean foreground, long lastTime, boolean memoryWarn) throws Exception {
        // lasttime is the last heartbeat; memoryWarnTime is set one second before it.
        JSONObject record = new JSONObject().put("startTime", "2024-05-01 10:00:00 +0800")
                .put("isAppForeground", foreground).put("lasttime", lastTime).put("power", 0.8)
                .put("transId", "last-transid").put("isMemoryWarn", memoryWarn).put("memoryWarnTime", lastTime - 1000);
        Files.write(new File(files, "RumCheckNormalExit.txt").toPath(), record.toString().getBytes(StandardCharsets.UTF_8));
    }

    private long storedLastTime() {
        try {
            // Returns 0 when the text does not parse, so kill keeps waiting.
            return new JSONObject(Util.file2Str(files.getPath(), "RumCheckNormalExit.txt")).optLong("lasttime");
        } catch (JSONException e) {
            return 0;
        }
    }

    /** What the native crash handler leaves: kind "1" native, "2" Java, "3" ANR, then a time. */
    private void mark(String mark) throws Exception {
        Files.write(new File(files, "error_mark.temp").toPath(), mark.getBytes(StandardCharsets.UTF_8));
    }

    private File[] excFiles() {
        File[] exc = new File(Rum.sUploadDirAbsolutePath).listFiles((dir, name) -> name.endsWith("_unexpected_crash_android.exc"));
        // listFiles gives null when the folder does not exist; that becomes an empty array.
        return exc == null ? new File[0] : exc;
    }

    /** A launch of the app: a new manager whose init classifies the last exit; returns what it logged. */
    private String nextLaunch() throws Exception {
        ShadowLog.clear();
        newManager().init(context);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("RUM");
        // The loop starts at 1 because the verdict is the line before the match; the first match
        // wins, and null is returned if there is none.
        for (int i = 1; i < logs.size(); i++) {
            if (logs.get(i).msg.startsWith("CheckNormalExitManager [checkLastTimeExit] start===")) {
                return logs.get(i - 1).msg;
            }
        }
        return null;
    }

    private static CheckNormalExitManager newManager() throws Exception {
        // The private constructor bypasses getInstance, so each launch gets a manager with no
        // state from the one before.
        Constructor<CheckNormalExitManager> constructor = CheckNormalExitManager.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }

    /**
     * The process ends a heartbeat later (so the record holds what came before), and the heartbeat
     * stops without its record being touched.
     */
    private void kill(CheckNormalExitManager manager) throws Exception {
        long now = System.currentTimeMillis();
        // Waiting for a heartbeat later than now makes the record hold everything done before the
        // kill; then mRunning is cleared and the thread is joined for up to 5 s, so it ends
        // without rewriting the record.
        assertTrue(Rig.await(() -> storedLastTime() > now, 5000));
        Field running = CheckNormalExitManager.class.getDeclaredField("mRunning");
        running.setAccessible(true);
        running.set(manager, false);
        manager.join(5000);
    }
}
