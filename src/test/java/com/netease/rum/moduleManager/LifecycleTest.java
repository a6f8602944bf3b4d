/*
 * Runs Rum.init_rum on a started Activity and checks the effects of two modules. deviceInfo must
 * fill GlobalParams.transid and unisdkDeviceId. The applicationLifecycle module must write
 * foreground changes to the isAppForeground field of RumCheckNormalExit.txt. Driving the
 * controller through pause and stop, then start and resume, flips that field each way.
 */
package com.netease.rum.moduleManager;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.netease.rum.GlobalParams;
import com.netease.rum.Rig;
import com.netease.rum.Rum;
import com.netease.rum.util.Util;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.MonitorServer;

/**
 * Through Rum.init_rum, the applicationLifecycle module's foreground events reach the
 * exit record, and the deviceInfo module gives the ids.
 */
@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {
    @Test
    public void exitRecordFollowsTheForeground() throws Exception {
        Rig.device();
        MonitorServer server = Rig.startServer(Rig.FAST_CONFIG);
        // init_rum's thread registers the module after the Activity has started, as on a device
        // where onStart follows the onCreate that called init_rum at once
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        assertTrue(Rum.sharedInstance().init_rum(controller.get()));
        // the config request follows the module registration
        assertTrue(Rig.await(() -> !server.configRequests().isEmpty(), 20000));
        assertFalse(GlobalParams.transid.isEmpty());
        assertFalse(GlobalParams.unisdkDeviceId.isEmpty());

        String files = controller.get().getFilesDir().getAbsolutePath();
        assertTrue(isAppForeground(files));
        // Checked right after the calls, without await, so the record must be written within the
        // lifecycle callbacks themselves.
        controller.pause().stop();
        assertFalse(isAppForeground(files));
        controller.start().resume();
        assertTrue(isAppForeground(files));
        server.stop();
    }

    private static boolean isAppForeground(String files) throws Exception {
        // Reads the file again on every call, so each check sees what is on disk at that moment.
        return new JSONObject(Util.file2Str(files, "RumCheckNormalExit.txt")).getBoolean("isAppForeground");
    }
}
