/*
 * Checks that a config answer with epi switched off leaves the library idle after init. The test
 * clears the native state file, fills in the device, serves the config and starts through the
 * engine facade RUM. It waits until ConfigProxy reports epi off, drives one scene, then waits out
 * the time in which an enabled run would act. Last, it looks for traces on the server, in the
 * cache folder and in the native state file.
 */
package com.netease.rum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.netease.messiah.RUM;
import com.netease.rum.config.ConfigProxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Properties;

import stubs.MonitorServer;

/** A config that disables epi starts no module, and scene calls record nothing. */
@RunWith(RobolectricTestRunner.class)
public class EpiDisabledTest {
    @Test
    public void disabledEpiStartsNothingAndScenesRecordNothing() throws Exception {
        // Deleting the state file first means any key read later was written by this run, not by
        // an earlier test.
        Rig.NATIVE_STATE.delete();
        Rig.device();
        MonitorServer server = Rig.startServer(
                "{\"epi\":{\"enabled\":false,\"probe_interval\":3,\"upload_period\":3}}");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RUM rum = new RUM(activity);
        assertTrue(rum.InitRUM());
        // isEpiEnabled turning false shows the config answer has been parsed; without this wait
        // the scene calls could race the parse.
        assertTrue(Rig.await(() -> !ConfigProxy.sConfigData.isEpiEnabled(), 20000));

        rum.EnterScene("lobby");
        rum.LoadedScene("lobby");
        rum.LeaveScene("lobby");
        // enabled, a period dir would exist at once and the common zip would go out after 1 s
        Rig.await(() -> false, 5000);

        // Exactly one request: a received config, even one that disables epi, is not asked for
        // again.
        assertEquals(1, server.configRequests().size());
        assertTrue(server.uploads().isEmpty());
        String[] left = new File(activity.getCacheDir(), "rum").list();
        // list returns null when the rum folder was never made; that counts as empty and passes.
        for (String name : left == null ? new String[0] : left) {
            assertFalse(name, name.startsWith("rum_context_") || name.endsWith(".zip"));
        }
        // the base info reached the native side, but neither the scene nor the lag module's settings
        Properties state = Rig.nativeState();
        assertTrue(state.containsKey("transid"));
        assertNull(state.getProperty("scene"));
        assertNull(state.getProperty("ftime_enable"));
        server.stop();
    }
}
