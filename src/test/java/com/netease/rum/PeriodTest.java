/*
 * Lays out what an earlier run left on disk: a period folder never zipped, and an exit record of a
 * foreground run whose last heartbeat is a minute old. It then starts the library, sets pairs and
 * drives one scene. The uploads are read back in arrival order, and the indexes 0 and 1 rely on
 * that order. The first context zip must be the leftover. The second must be this run's first
 * period, holding the epi samples tagged with the pairs, the scene with ordered times, and the
 * crash record derived from the earlier exit record.
 */
package com.netease.rum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.netease.messiah.RUM;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import stubs.MonitorServer;

/**
 * The leftover of an earlier run is zipped at start, then the first period's zip holds the
 * samples, the scenes and the exit record written at init.
 */
@RunWith(RobolectricTestRunner.class)
public class PeriodTest {
    @Test
    public void contextZipsCarryLeftoverSamplesScenesAndExitRecord() throws Exception {
        Rig.device();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // what an earlier run left: a period dir never zipped, and the record of a foreground run
        // that ended without a trace
        File leftover = new File(activity.getCacheDir(), "rum/rum_context_000000001_1700000000000");
        leftover.mkdirs();
        Files.write(new File(leftover, "app.perf").toPath(),
                "{\"transid\":\"earlier-run\"}".getBytes(StandardCharsets.UTF_8));
        // A foreground record with no crash mark is what the next launch classifies as
        // UNCAUGHT_EXCEPTION, writing an exc record that is checked at the end.
        Files.write(new File(activity.getFilesDir(), "RumCheckNormalExit.txt").toPath(),
                ("{\"startTime\":\"2026-12-01 10:00:00 +0000\",\"isAppForeground\":true,\"exitType\":0,"
                        + "\"lasttime\":" + (System.currentTimeMillis() - 60000) + ",\"power\":1,\"isCharge\":false,"
                        + "\"transId\":\"earlier-run\",\"pid\":1}").getBytes(StandardCharsets.UTF_8));
        MonitorServer server = Rig.startServer(Rig.FAST_CONFIG);
        RUM rum = new RUM(activity);
        // Pairs are set before InitRUM; every sample must carry uid under user_info and map_id
        // under game_info.
        rum.MakeRUMPair("uid", "u42");
        rum.MakeScenePair("map_id", "m7");
        assertTrue(rum.InitRUM());
        // scenes count once the first period of this run has begun
        File uploadDir = leftover.getParentFile();
        // The filter excludes the leftover's name, so a match is the folder of this run's first
        // period.
        assertTrue(Rig.await(() -> uploadDir.list((dir, name) -> name.startsWith("rum_context_")
                && !name.equals(leftover.getName())).length > 0, 20000));
        rum.EnterScene("lobby");
        // The 200 ms gaps keep the start, loaded and end times strictly apart, which the ordering
        // checks on the scene require.
        Rig.await(() -> false, 200);
        rum.LoadedScene("lobby");
        Rig.await(() -> false, 200);
        rum.LeaveScene("lobby");

        // the leftover goes 5 s after the start, the first period 5 s after its end (3 s)
        assertTrue(Rig.await(() -> contextZips(server).size() >= 2, 30000));
        File leftoverZip = contextZips(server).get(0);
        File periodZip = contextZips(server).get(1);
        assertEquals("earlier-run", new JSONObject(Rig.entry(leftoverZip, "app.perf")).getString("transid"));

        JSONArray samples = new JSONObject(Rig.entry(periodZip, "app.perf")).getJSONArray("epi_infos");
        double cpu = 0;
        // Every sample must carry the pairs and a positive pss; the CPU figure only has to be
        // positive in one sample, hence the running max.
        for (int i = 0; i < samples.length(); i++) {
            JSONObject sample = samples.getJSONObject(i);
            assertEquals("m7", sample.getJSONObject("game_info").getString("map_id"));
            assertEquals("u42", sample.getJSONObject("user_info").getString("uid"));
            assertTrue(sample.getJSONObject("device_info").getDouble("pss_memory") > 0);
            cpu = Math.max(cpu, sample.getJSONObject("device_info").getDouble("app_cpu_usage"));
        }
        assertTrue(cpu > 0);

        String scenes = Rig.entry(periodZip, "scenes.cxt");
        JSONObject scene = new JSONObject(scenes).getJSONArray("scenes").getJSONObject(0);
        assertEquals("lobby", scene.getString("name"));
        assertTrue(scenes, scene.getLong("start_time") < scene.getLong("loaded_time"));
        assertTrue(scenes, scene.getLong("loaded_time") < scene.getLong("end_time"));

        String exc = null;
        // The exc entry's name has an unknown prefix, so the entries are scanned for the suffix;
        // if none matches, exc stays null and the JSON parse below fails the test.
        try (ZipFile zip = new ZipFile(periodZip)) {
            for (ZipEntry entry : Collections.list(zip.entries())) {
                if (entry.getName().endsWith("_unexpected_crash_android.exc")) {
                    exc = Rig.entry(periodZip, entry.getName());
                }
            }
        }
        assertEquals("UNCAUGHT_EXCEPTION", new JSONObject(exc).getString("error_type"));
        assertEquals("earlier-run", new JSONObject(exc).getString("transid"));
        server.stop();
    }

    /** The context zips received so far, in order of arrival. */
    private static List<File> contextZips(MonitorServer server) {
        List<File> zips = new ArrayList<>();
        for (MonitorServer.Upload upload : server.uploads()) {
            if (upload.fileName.endsWith("_context_android.zip")) {
                // Every context zip must be sent with data type "4".
                assertEquals("4", upload.dataType);
                zips.add(upload.file);
            }
        }
        return zips;
    }
}
