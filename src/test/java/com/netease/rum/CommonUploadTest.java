/*
 * Starts RUM against a MonitorServer with two debug switches on, waits for the first upload and
 * opens it. The zip's first entry is the common JSON, which is checked for screen, device id, GL
 * renderer and bundle fields. The test then checks that the local zip is removed after upload,
 * that a copy of the same size sits in the debug folder, and that the debug log file grows.
 */
package com.netease.rum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.util.DisplayMetrics;

import com.netease.messiah.RUM;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipFile;

import stubs.MonitorServer;

/**
 * The common upload with the base info (Device read before it, the channel from the asset), and
 * the debug switches.
 */
@RunWith(RobolectricTestRunner.class)
public class CommonUploadTest {
    @Test
    public void commonZipCarriesTheBaseInfoAndIsDeletedAfterUpload() throws Exception {
        // Rig.device runs before anything reads the device, which is where the device_id checked
        // below comes from.
        Rig.device();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File debug = Rig.debugDir();
        // copy_zip_debug_log makes the library copy each zip into the debug folder, and
        // rum_debug_log makes it write its log to rum_debug_logcat there.
        new File(debug, "copy_zip_debug_log").createNewFile();
        new File(debug, "rum_debug_log").createNewFile();
        MonitorServer server = Rig.startServer(Rig.FAST_CONFIG);
        RUM rum = new RUM(activity);
        // project is set before InitRUM and engine_version after it, yet both reach the upload, so
        // pairs made after init are still carried.
        rum.MakeRUMPair("project", "g37");
        assertTrue(rum.InitRUM());
        rum.MakeRUMPair("engine_version", "2.4.1");

        assertTrue(Rig.await(() -> !server.uploads().isEmpty(), 20000));
        MonitorServer.Upload upload = server.uploads().get(0);
        assertTrue(upload.fileName, upload.fileName.endsWith("_common_android.zip"));
        // The common upload is sent with data_type 0 and the project set above.
        assertEquals("0", upload.dataType);
        assertEquals("g37", upload.project);
        JSONObject common;
        try (ZipFile zip = new ZipFile(upload.file);
                InputStream in = zip.getInputStream(zip.entries().nextElement())) {
            common = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        DisplayMetrics screen = activity.getResources().getDisplayMetrics();
        JSONObject hardware = common.getJSONObject("hardware");
        // The resolution is the width and the height in pixels joined by an x.
        assertEquals(screen.widthPixels + "x" + screen.heightPixels, hardware.getString("screen_resolution"));
        assertEquals("a1b2c3d4e5f60718", hardware.getString("device_id"));
        assertFalse(hardware.getString("gl_renderer").isEmpty());
        JSONObject bundle = common.getJSONObject("bundle");
        assertEquals("com.netease.wyclx", bundle.getString("bundle_id"));
        assertEquals("netease", bundle.getString("channel"));
        assertEquals("1.0.0", bundle.getString("unisdk_version"));
        assertEquals("2.4.1", bundle.getString("engine_version"));

        // after the 200 the local zip is gone, a copy sits in the debug folder, and the log file grew
        File local = new File(activity.getCacheDir(), "rum/" + upload.fileName);
        assertTrue(Rig.await(() -> !local.exists(), 10000));
        File copy = new File(debug, upload.fileName);
        assertTrue(copy.exists());
        // Equal length shows that the copy holds the whole uploaded file.
        assertEquals(upload.file.length(), copy.length());
        File log = new File(debug, "rum_debug_logcat");
        assertTrue(Rig.await(() -> log.length() > 0, 10000));
        server.stop();
    }
}
