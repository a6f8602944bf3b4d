/*
 * Routes the SDK's log calls to logcat and, when enabled, to a file. Each level method writes to
 * logcat only while mIsRumLogOpen is set, and copies the message to the shared LogSystem once that
 * system's writer has started. checkIsLogOpen sets both flags from marker files under the app's
 * external files directory. When the rum marker exists, it also replaces the LogSystem so that
 * file logging starts. Both flags start false.
 */
package com.netease.rum.util;

import android.os.Environment;
import android.util.Log;

import com.netease.rum.Rum;

import java.io.File;

public class LogUtil {
    public static final String TAG = "RUM";
    /**
     * Gates logcat output for every level method below; checkIsLogOpen resets and sets it.
     */
    public static boolean mIsRumLogOpen = false;
    /**
     * Reflects whether the jank_debug_log marker file existed at the last checkIsLogOpen call.
     */
    public static boolean mIsJankLogOpen = false;
    /**
     * Shared file sink, replaced each time checkIsLogOpen finds the rum marker.
     */
    private static LogSystem mLogSystem = null;

    /**
     * The single-argument forms log under the default TAG.
     */
    public static void d(String info) {
        d(TAG, info);
    }
    public static void v(String info) {
        v(TAG, info);
    }
    public static void i(String info) {
        i(TAG, info);
    }
    public static void w(String info) {
        w(TAG, info);
    }
    public static void e(String info) {
        e(TAG, info);
    }

    /**
     * TAG is a non-null constant, so logcat output goes under "RUM" whatever tag is passed. The
     * same rule holds for every level method.
     */
    public static void v(String tag, String info) {
        if (mIsRumLogOpen) {
            if (TAG != null) {
                Log.v(TAG, info);
            } else {
                Log.v(tag, info);
            }
        }

        // The file copy does not depend on mIsRumLogOpen and carries only the message text, with
        // no level or tag.
        if (mLogSystem != null && mLogSystem.isStart() == true) {
            mLogSystem.add(info);
        }
    }
    public static void d(String tag, String info) {
        if (mIsRumLogOpen) {
            if (TAG != null) {
                Log.d(TAG, info);
            } else {
                Log.d(tag, info);
            }
        }
        if (mLogSystem != null && mLogSystem.isStart() == true) {
            mLogSystem.add(info);
        }
    }

    public static void i(String tag, String info) {
        if (mIsRumLogOpen) {
            if (TAG != null) {
                Log.i(TAG, info);
            } else {
                Log.i(tag, info);
            }
        }

        if (mLogSystem != null && mLogSystem.isStart() == true) {
            mLogSystem.add(info);
        }
    }

    public static void w(String tag, String info) {
        if (mIsRumLogOpen) {
            if (TAG != null) {
                Log.w(TAG, info);
            } else {
                Log.w(tag, info);
            }
        }

        if (mLogSystem != null && mLogSystem.isStart() == true) {
            mLogSystem.add(info);
        }
    }

    public static void e(String tag, String info) {
        if (mIsRumLogOpen) {
            if (TAG != null) {
                Log.e(TAG, info);
            } else {
                Log.e(tag, info);
            }
        }

        if (mLogSystem != null && mLogSystem.isStart() == true) {
            mLogSystem.add(info);
        }
    }

    public static void checkIsLogOpen() {
        Log.i(TAG, "LogUtils [checkIsDebug] start");
        // Both flags are reset here and set again only while their marker file exists.
        mIsRumLogOpen = false;
        mIsJankLogOpen = false;
        try {
            // Proceeds when shared storage is mounted or not removable; otherwise both flags stay
            // false.
            if (Environment.MEDIA_MOUNTED.equals(Environment
                    .getExternalStorageState()) ||
                    !Environment.isExternalStorageRemovable()) {

                // If getExternalFilesDir returns null, the resulting NullPointerException is
                // caught below, and the flags keep whatever values were already set.
                if (Rum.sContext != null) {
                    String baseDir = Rum.sContext.getExternalFilesDir(
                            null).getAbsolutePath();
                    // Marker path, e.g. <files>/ntUniSDK/base/rum_debug_log. LogSystem writes
                    // beside it to rum_debug_logcat because it appends "cat" to this path.
                    String mRumLogFilePath = baseDir
                            + File.separator
                            + "ntUniSDK"
                            + File.separator
                            + "base"
                            + File.separator
                            + "rum_debug_log";
                    Log.i(TAG, "LogUtils [checkIsDebug] rumLogFilePath = " + mRumLogFilePath);
                    File rumLogFile = new File(mRumLogFilePath);
                    // Only the marker's existence matters; its contents are never read.
                    if (rumLogFile != null && rumLogFile.exists() == true) {
                        Log.i(TAG, "LogUtils [checkIsDebug] exist rumLogFile");
                        mIsRumLogOpen = true;
                        // Each call creates a new LogSystem with its own writer thread, and the
                        // earlier one's thread is finished.
                        if (mLogSystem != null) {
                            mLogSystem.finish();
                        }
                        mLogSystem = new LogSystem();
                        // Lines logged while init runs are not copied to the file, because isStart
                        // is still false until start returns.
                        mLogSystem.init(Rum.sContext, 500, mRumLogFilePath);
                    }
                    String mJankLogFilePath = baseDir
                            + File.separator
                            + "ntUniSDK"
                            + File.separator
                            + "base"
                            + File.separator
                            + "jank_debug_log";
                    Log.i(TAG, "LogUtils [checkIsDebug] jankLogFilePath = " + mJankLogFilePath);
                    File jankLogFile = new File(mJankLogFilePath);
                    // Checked independently of the rum marker, so either flag can be on by itself.
                    if (jankLogFile != null && jankLogFile.exists() == true) {
                        Log.i(TAG, "LogUtils [checkIsDebug] exist jankLogFile");
                        mIsJankLogOpen = true;
                    }

                }
            }
        } catch (Exception e) {
            Log.d(TAG, "LogUtils [checkIsDebug] Exception =" + e.toString());
            e.printStackTrace();
        }
        // Uses Log directly rather than the level methods, so this class's own lines reach logcat
        // and never the file.
        Log.i(TAG, "LogUtils [checkIsDebug] mIsRumLogOpen=" + mIsRumLogOpen + ", mIsJankLogOpen=" + mIsJankLogOpen);
    }
}
