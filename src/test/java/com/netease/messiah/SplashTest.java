/*
 * Tests SplashDialog through a launched LauncherActivity, whose onCreate shows the patch layout
 * because it passes false to showSplash. The static calls are checked to reach the current dialog,
 * including after a landscape configuration change, when SplashDialog rebuilds it. The back key is
 * checked to raise the exit dialog, whose buttons either cancel or finish the launcher. Passing
 * true instead gives the logo layout, which has no patch views.
 */
package com.netease.messiah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.netease.rum.Rig;
import com.netease.wyclx.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;

import stubs.MonitorServer;

/**
 * The splash as the launcher shows it, the test playing the engine (SplashDialog's static calls)
 * and the user (rotation, back key, the exit dialog's buttons).
 */
@RunWith(RobolectricTestRunner.class)
public class SplashTest {
    private MonitorServer server;
    private ActivityController<LauncherActivity> launcher;

    @Before
    public void setUp() throws IOException {
        Rig.device();
        // Started before launch, because LauncherActivity.onCreate also initializes RUM.
        server = Rig.startServer(Rig.FAST_CONFIG);
        launcher = Robolectric.buildActivity(LauncherActivity.class).setup();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static String text(Dialog dialog, int id) {
        // Throws if the id is missing from the shown layout or is not a TextView, so it only suits
        // the patch layout's text views.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static void assertPatchTexts(Dialog splash) {
        assertEquals("Downloading patch", text(splash, R.id.patchtip));
        assertEquals("42%", text(splash, R.id.patchprogress));
        assertEquals("Repair the client", text(splash, R.id.patchrepair));
    }

    @Test
    public void patchLayoutShowsTextsAndPanelsAndKeepsThemAcrossARebuild() {
        Dialog splash = ShadowDialog.getLatestDialog();
        assertTrue(splash.isShowing());
        SplashDialog.showPatcherHint("Downloading patch", "42%");
        SplashDialog.showPatcherRepair("Repair the client");
        assertPatchTexts(splash);

        View scanner = splash.findViewById(R.id.codescanner);
        // The scanner stays hidden until showCodeScanner is called.
        assertEquals(View.GONE, scanner.getVisibility());
        SplashDialog.showCodeScanner();
        assertEquals(View.VISIBLE, scanner.getVisibility());

        SplashDialog.showSwitchPatchUI(launcher.get(), true);
        // showSwitchPatchUI shows and hides the image's parent, not the image itself.
        View panel = (View) splash.findViewById(R.id.img_patch_select_bg).getParent();
        assertEquals(View.VISIBLE, panel.getVisibility());
        SplashDialog.showSwitchPatchUI(launcher.get(), false);
        assertEquals(View.GONE, panel.getVisibility());

        RuntimeEnvironment.setQualifiers("+land");
        // LauncherActivity.onConfigurationChanged hands this change to SplashDialog, which
        // replaces its dialog.
        launcher.configurationChange();
        Dialog rebuilt = ShadowDialog.getLatestDialog();
        assertNotSame(splash, rebuilt);
        assertFalse(splash.isShowing());
        assertTrue(rebuilt.isShowing());
        // The patch texts set before the change carry over to the new dialog.
        assertPatchTexts(rebuilt);
        // The panel state is not checked across the rebuild. Calling again shows that the static
        // calls now reach the new dialog.
        SplashDialog.showSwitchPatchUI(launcher.get(), true);
        View rebuiltPanel = (View) rebuilt.findViewById(R.id.img_patch_select_bg).getParent();
        assertEquals(View.VISIBLE, rebuiltPanel.getVisibility());
    }

    @Test
    public void backPressAsksBeforeLeavingAndTheLogoLayoutShows() {
        Dialog splash = ShadowDialog.getLatestDialog();
        // Back on the splash raises the exit dialog instead of closing anything.
        splash.onBackPressed();
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(exit.isShowing());
        exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling runs the click's posted work before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(exit.isShowing());
        // Cancel only closes the exit dialog, and the launcher keeps running.
        assertFalse(launcher.get().isFinishing());

        splash.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming calls finish on the launcher.
        assertTrue(launcher.get().isFinishing());

        // Hides the current splash before a new one is shown with the other layout.
        SplashDialog.removeSpalsh();
        assertFalse(splash.isShowing());
        // true selects the logo layout, which holds an image with the splash drawable and none of
        // the patch views.
        SplashDialog.showSplash(launcher.get(), R.drawable.splash, true);
        Dialog logo = ShadowDialog.getLatestDialog();
        assertTrue(logo.isShowing());
        assertNotNull(((ImageView) logo.findViewById(R.id.img_splash)).getDrawable());
        assertNull(logo.findViewById(R.id.patchtip));
    }
}
