/*
 * Runs the whole launcher for about 20 seconds and prints what happened. ShadowLog.stream sends
 * android.util.Log output to standard out, and afterwards every config request and upload that the
 * MonitorServer received is printed. It asserts nothing.
 */
package com.netease.messiah;

import com.netease.rum.Rig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

import stubs.MonitorServer;

/**
 * The README's start command: runs the launcher against the stand-in monitoring server for about
 * 20 seconds and prints the app's log and what the server received.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        Rig.device();
        // the library's own debug switch: its whole log goes to logcat
        File base = Rig.debugDir();
        // With rum_debug_log present, the library's full log also shows in the printed output.
        new File(base, "rum_debug_log").createNewFile();
        MonitorServer server = Rig.startServer(Rig.FAST_CONFIG);
        Robolectric.buildActivity(LauncherActivity.class).setup();
        // The condition is never true, so this always waits the full 20 seconds, and its result is
        // ignored.
        Rig.await(() -> false, 20000);
        for (String body : server.configRequests()) {
            System.out.println("server: config request " + body);
        }
        for (MonitorServer.Upload upload : server.uploads()) {
            System.out.println("server: upload " + upload.fileName + " data_type=" + upload.dataType
                    + " (" + upload.file.length() + " bytes)");
        }
        server.stop();
    }
}
