/*
 * Keeps the Activity handed to the constructor in a static field and uses it for permission
 * checks, permission requests and the exit dialog. Every static method dereferences that field, so
 * a NationSpecial must be constructed first, as LauncherActivity.onCreate does.
 */
package com.netease.messiah;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;

import com.netease.wyclx.R;

/**
 * Permission requests and the exit dialog for the Activity that the start hands in.
 */
public class NationSpecial {
    /**
     * Shared by all static methods, and each new instance replaces it, so the Activity handed in
     * last is the one used.
     */
    private static Activity m_activity = null;

    public NationSpecial(Activity activity) {
        m_activity = activity;
    }

    public static boolean queryPermission(String permission) {
        // The check uses this process's own pid and uid, so the answer is about the app itself.
        return m_activity.checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The answer arrives at the Activity's onRequestPermissionsResult with requestCode. Before
     * Android 6 permissions are granted at install, so there is nothing to ask.
     */
    public static void requestPermission(String permission, int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            m_activity.requestPermissions(new String[]{permission}, requestCode);
        }
    }

    /**
     * Shows the exit dialog: confirming finishes the Activity, cancel runs the given listener.
     */
    public static AlertDialog onBackPressed(DialogInterface.OnClickListener cancel) {
        AlertDialog dialog = new AlertDialog.Builder(m_activity)
                .setTitle(R.string.messiah_exit_title)
                .setMessage(R.string.messiah_exit_message)
                .setPositiveButton(R.string.messiah_exit_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // This finishes the stored Activity, which is the one last handed to the
                        // constructor, not necessarily the one showing the dialog.
                        m_activity.finish();
                    }
                })
                .setNegativeButton(R.string.messiah_cancel, cancel)
                .create();
        dialog.show();
        // The dialog is returned already shown, so the caller can keep it or dismiss it.
        return dialog;
    }
}
