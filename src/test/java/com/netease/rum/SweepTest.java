/*
 * Checks the upload sweep under wifi_only, and the oversea switch of the URLs. First is_oversea is
 * flipped, before any server is set, since the switch rewrites Const.URL. Then a zip older than
 * the expiry is planted and the run starts off Wi-Fi: only the common zip may be sent, and the old
 * zip must stay. Once the shadow network turns to Wi-Fi, the next sweep must send the waiting
 * context zip and delete the expired one without sending it.
 */
package com.netease.rum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.netease.messiah.RUM;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import stubs.MonitorServer;

/** The upload sweep under wifi_only, expired zips, and the oversea URLs. */
@RunWith(RobolectricTestRunner.class)
public class SweepTest {
    @Test
    public void wifiOnlyHoldsZipsBackUntilWifiAndExpiredZipsAreDeleted() throws Exception {
        Rig.device();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RUM rum = new RUM(activity);
        // before anything runs, so that the library never reaches the real hosts
        String config = Const.URL.CONFIG_URL;
        String upload = Const.URL.UPLOAD_URL;
        rum.MakeRUMPair("is_oversea", "1");
        assertEquals(config.replace("inland", "oversea"), Const.URL.CONFIG_URL);
        assertEquals(upload.replace("inland", "oversea"), Const.URL.UPLOAD_URL);
        rum.MakeRUMPair("is_oversea", "0");
        assertEquals(config, Const.URL.CONFIG_URL);
        assertEquals(upload, Const.URL.UPLOAD_URL);

        ConnectivityManager network =
                (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Robolectric's default active network is not Wi-Fi, which the off-Wi-Fi phase relies on.
        assertNotEquals(ConnectivityManager.TYPE_WIFI, network.getActiveNetworkInfo().getType());
        File uploadDir = new File(activity.getCacheDir(), "rum");
        uploadDir.mkdirs();
        File expired = new File(uploadDir, "x_android.zip");
        // The bytes start with the letters PK of a zip header; the content does not matter, since
        // the file must be deleted, not sent.
        Files.write(expired.toPath(), new byte[] {'P', 'K', 5, 6});
        // expire is 30 days by default
        expired.setLastModified(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(31));
        MonitorServer server = Rig.startServer(
                "{\"epi\":{\"wifi_only\":true,\"probe_interval\":3,\"upload_period\":3}}");
        assertTrue(rum.InitRUM());

        // off wifi the sweep after the first period zip sends nothing and scans nothing (the
        // common zip goes out on its own, not through the sweep)
        assertTrue(Rig.await(() -> uploadDir.list((dir, name) -> name.endsWith("_context_android.zip")).length > 0,
                20000));
        // One more second for any sweep triggered by that zip to act before the checks.
        Rig.await(() -> false, 1000);
        assertFalse(server.uploads().stream().anyMatch(u -> !u.fileName.endsWith("_common_android.zip")));
        assertTrue(expired.exists());

        // on wifi the next sweep sends the zips that waited and deletes the expired one
        shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED));
        assertTrue(Rig.await(() -> server.uploads().stream()
                .anyMatch(u -> u.fileName.endsWith("_context_android.zip")), 20000));
        assertFalse(expired.exists());
        // The expired zip is deleted without ever being sent.
        assertFalse(server.uploads().stream().anyMatch(u -> u.fileName.equals(expired.getName())));
        server.stop();
    }
}
