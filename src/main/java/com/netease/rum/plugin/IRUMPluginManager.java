/*
 * Routes plugin commands from a caller to the jank-detection and exit-tracking singletons, through
 * one lazily created instance. When pluginName is "LagPlugin", graphPath and parameters pass
 * through unchanged to JankProxy. When it is "UnexpectedCrash", graphPath is read as a command
 * word that selects marking a normal exit, refreshing the start time, or terminal on
 * CheckNormalExitManager. While a debugger is attached, no command is dispatched at all.
 */
package com.netease.rum.plugin;

import android.content.Context;
import android.os.Debug;
import android.util.Log;

import com.netease.rum.plugin.jank.JankProxy;
import com.netease.rum.plugin.unknowcrash.CheckNormalExitManager;
import com.netease.rum.util.LogUtil;

public class IRUMPluginManager {

    private static final String TAG = "RUMPluginManager";

    private static IRUMPluginManager sIRUMPluginManager = null;

    public static final String LAG_PLUGIN = "LagPlugin";
    public static final String LAG_START = "start";
    public static final String LAG_STOP = "stop";

    public static final String UNEXPECTEDCRASH_PLUGIN = "UnexpectedCrash";
    public static final String UNEXPECTEDCRASH_START = "start";
    public static final String UNEXPECTEDCRASH_STOP = "stop";
    public static final String UNEXPECTEDCRASH_EXIT = "exit";

    /**
     * Not assigned anywhere in this class.
     */
    public static Context sContext = null;

    private IRUMPluginManager() {
    }

    /**
     * The first call creates the instance and every later call returns that same object.
     */
    public static IRUMPluginManager sharedPluginManagerInstance() {
        if (sIRUMPluginManager == null) {
            sIRUMPluginManager = new IRUMPluginManager();
        }
        return sIRUMPluginManager;
    }

    public void rum_invoke_plugin(String pluginName, String graphPath, String parameters) {
        Log.i("RUM", "IRUMPluginManager [invoke_plugin] start");
        Log.i("RUM", "IRUMPluginManager [invoke_plugin] pluginName=" + pluginName + ", graphPath=" + graphPath + ", parameters=" + parameters);
        // Returns before any dispatch, so commands sent during a debugging session are dropped,
        // exit marks included.
        if (Debug.isDebuggerConnected()) {
            LogUtil.i("RUM", "debugger connect");
            return;
        }
        // The two plugin checks are separate ifs, but the names are distinct constants, so at most
        // one branch runs per call.
        if (LAG_PLUGIN.equals(pluginName)) {
            Log.i("RUM", "IRUMPluginManager [invoke_plugin] 调用卡顿检测插件");
            JankProxy.getInstance().invokeFunc(graphPath, parameters);
        }
        if (UNEXPECTEDCRASH_PLUGIN.equals(pluginName)) {
            Log.i("RUM", "IRUMPluginManager [invoke_plugin] 调用异常捕获插件");
            // The command words match LAG_START and LAG_STOP in value but are compared only inside
            // this branch, and an unknown word falls to default and does nothing; a null graphPath
            // makes the String switch throw NullPointerException.
            switch (graphPath) {
                case UNEXPECTEDCRASH_EXIT:
                    CheckNormalExitManager.getInstance().setNormalExit();
                    break;
                case UNEXPECTEDCRASH_START:
                    CheckNormalExitManager.getInstance().refreshStartTime();
                    break;
                case UNEXPECTEDCRASH_STOP:
                    CheckNormalExitManager.getInstance().terminal();
                    break;
                default:
                    break;
            }
        }
    }

}
