/*
 * Checks the startup handshake. Pairs set through the engine facade before InitRUM must appear in
 * the config request body, and init_rum must refuse a null context and a second start. After a 503
 * and after an answer without data the config is asked for again. An answer with data then starts
 * the modules, and the upload that follows carries the project.
 */
package com.netease.rum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.netease.messiah.RUM;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.MonitorServer;

/** init_rum, the config request and its retry. */
@RunWith(RobolectricTestRunner.class)
public class InitConfigTest {
    @Test
    public void configRequestCarriesThePairsAndAFailedAnswerOrOneWithoutDataIsAskedAgain() throws Exception {
        Rig.device();
        MonitorServer server = Rig.startServer(Rig.FAST_CONFIG);
        // The first answer fails with 503, so the first request is counted but leads to a retry.
        server.answerStatus(503);
        RUM rum = new RUM(Robolectric.buildActivity(Activity.class).setup().get());
        // the engine names its project before it starts the monitor
        rum.MakeRUMPair("project", "g37");
        rum.MakeRUMPair("app_key", "key-37");

        // Called before InitRUM, so refusing a null context does not use up the one start; the
        // second InitRUM then shows that a repeat start returns false.
        assertFalse(Rum.sharedInstance().init_rum(null));
        assertTrue(rum.InitRUM());
        assertFalse(rum.InitRUM());

        assertTrue(Rig.await(() -> server.configRequests().size() == 1, 20000));
        JSONObject body = new JSONObject(server.configRequests().get(0));
        assertEquals("g37", body.getString("project"));
        assertEquals("key-37", body.getString("app_key"));
        assertEquals("android", body.getString("os_type"));
        // channel is not set by any pair here, so this value comes from the library itself.
        assertEquals("netease", body.getString("channel"));

        // each retry comes 10 s later; with data in the answer the modules start and upload
        server.answerWithoutData();
        assertTrue(Rig.await(() -> server.configRequests().size() == 2, 25000));
        server.answerWithData();
        assertTrue(Rig.await(() -> server.configRequests().size() == 3, 25000));
        assertTrue(Rig.await(() -> !server.uploads().isEmpty(), 20000));
        assertEquals("g37", server.uploads().get(0).project);
        // Still three after the upload arrived, so an answer with data ends the retries.
        assertEquals(3, server.configRequests().size());
        server.stop();
    }
}
