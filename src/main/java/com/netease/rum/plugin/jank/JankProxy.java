/*
 * Routes jank monitoring commands to the native layer and holds the switches that decide whether
 * the native lag monitor may start. Commands arrive as strings through invokeFunc, which
 * dispatches to start, stop, sleep, wakeup or a native test call. setEnable stores the remote
 * collection switch and retries a start that was requested earlier. startLagMonitor pushes
 * configuration to NativeInterface and starts native monitoring only when collection is enabled,
 * the monitor is not already open, and the device is API 23 or later, 64-bit and not an emulator.
 * stopLagMonitor clears the open flag so a later start runs in full again.
 */
package com.netease.rum.plugin.jank;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.netease.rum.GlobalParams;
import com.netease.rum.Rum;
import com.netease.rum.config.ConfigProxy;
import com.netease.rum.nativeInterface.NativeInterface;
import com.netease.rum.plugin.common.CommonDataProxy;
import com.netease.rum.util.Device;
import com.netease.rum.util.EmulatorDetector;
import com.netease.rum.util.LogUtil;
import com.netease.rum.util.Util;

import org.json.JSONObject;

/**
 * 卡顿监控功能接口，隔离native层接口
 */
public class JankProxy {

    private static final String TAG = "JankProxy";

    /**
     * Eagerly created single instance; the private constructor keeps getInstance the only way to
     * reach it.
     */
    private static final JankProxy sJankProxy = new JankProxy();

    /**
     * 静态方法
     */
    public static JankProxy getInstance() {
        return sJankProxy;
    }

    /*************************************开关***********************************/
    /**
     * 卡顿监控是否已启动
     */
    private boolean mIsOpenJank = false;
    /**
     * 采集开关-卡顿监控
     */
    private volatile boolean mEnable = false;

    /**
     * Remembers that a start was requested, even while collection was disabled, so setEnable can
     * retry the start later; nothing shown sets it back to false, stopLagMonitor included.
     */
    private boolean isUse = false;

    private JankProxy() {

    }

    /**
     * 端监控平台接口调用
     */
    private String START_FUNC = "start";
    private String STOP_FUNC = "stop";
    private String SLEEP_FUNC = "sleep";
    private String WAKEUP_FUNC = "wakeup";
    private String JANK_FUNC = "jankMethod";

    /**
     * graphPath is a command name compared against the five constants above, and anything else is
     * only logged; the start command uses Rum.sContext rather than a caller-supplied context.
     */
    public void invokeFunc(String graphPath, String parameters) {

        Log.i("RUM", "JankProxy [invokeFunc] graphPath=" + graphPath + ", parameters=" + parameters);
        if (TextUtils.isEmpty(graphPath)) {
            return;
        }

        if (START_FUNC.equals(graphPath)) {
            startLagMonitor(Rum.sContext);
        } else if (STOP_FUNC.equals(graphPath)) {
            stopLagMonitor();
        } else if (SLEEP_FUNC.equals(graphPath)) {
            sleepLagMonitor();
        } else if (WAKEUP_FUNC.equals(graphPath)) {
            wakeupLagMonitor();
        } else if (JANK_FUNC.equals(graphPath)) {
            // The test call defaults to 40000 cycles; a cycleCount value is read as a string and
            // parsed, so {"cycleCount":"500"} gives 500, while bad JSON or {"cycleCount":"abc"}
            // throws before the assignment and leaves 40000.
            long count = 40000l;
            try {
                if (!TextUtils.isEmpty(parameters)) {
                    JSONObject infoJson = new JSONObject(parameters);
                    if (infoJson.has("cycleCount")) {
                        String countS = infoJson.optString("cycleCount");
                        count = Long.parseLong(countS);
                    }
                }
            } catch (Exception ex) {
                Log.w("RUM", "JankProxy [invokeFunc] Exception=" + ex.toString());
                ex.printStackTrace();
            }
            Log.w("RUM", "JankProxy [invokeFunc] JANK_FUNC count=" + count);
            NativeInterface.getInstance().testFunc(count);
        } else {
            Log.i("RUM", "JankProxy [invokeFunc] 未能识别 graphPath");
        }
    }

    /*************************************大开关*********************************/
    public synchronized void setEnable(boolean enable, Context context) {
        // Storing false does not stop an open monitor, because startLagMonitor only returns early
        // when disabled; storing true starts monitoring only if a start was requested before.
        mEnable = enable;
        //响应动态配置
        LogUtil.i("RUM", "JankProxy [autoHandleLagMonitor] isUse_isEnable" + isUse + "_" + mEnable);
        if (isUse) {
            startLagMonitor(context);
        }
    }

    /**
     * 启动卡顿监控
     */
    public synchronized void startLagMonitor(Context context) {
        LogUtil.i("RUM", "JankProxy [startLagMonitor] start");
        // Set before the enable check so that a start made while disabled is still recorded for
        // setEnable.
        isUse = true;
        if (!mEnable) {
            LogUtil.i("RUM", "JankProxy [startLagMonitor] mEnable" + mEnable);
            return;
        }
        LogUtil.i("RUM", "JankProxy [startLagMonitor] lagEnable=" + ", mIsOpenJank=" + mIsOpenJank);
        // Guards against pushing the configuration and calling the native start a second time
        // while the monitor is open.
        if (mIsOpenJank) {
            //已经启动卡顿sdk，无需重新启动
            LogUtil.i("RUM", "JankProxy [startLagMonitor] 已经启动卡顿sdk，无需重新启动");
            return;
        }
        //动态设置
        int arch = Device.getInstance().getArchType(context);
        boolean is_emulator = EmulatorDetector.detectLocal(context);
        // All three conditions must hold; on the start path setArchType therefore always reports
        // unwind_type 64. Every setInfo value is pushed before the native start is called, and
        // lag_threshold is the configured jank time multiplied by 1000, so a configured 2 is sent
        // as 2000.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !is_emulator && arch == 64) {
            LogUtil.i("RUM", "JankProxy [startLagMonitor] 启动卡顿sdk");
            //开通能力
            mIsOpenJank = true;
            // script_stack_enabled
            NativeInterface.getInstance().setInfoB("script_stack_enabled", ConfigProxy.sConfigData.isScriptStackEnabled());
            //transid
            NativeInterface.getInstance().setInfo("transid", GlobalParams.transid);
            // engine_version
            NativeInterface.getInstance().setInfo("engine_version", CommonDataProxy.getInstance().getCommonData().getStringKey("engine_version"));
            //resource_version
            NativeInterface.getInstance().setInfo("resource_version", CommonDataProxy.getInstance().getCommonData().getStringKey("resource_version"));
            // open_log
            NativeInterface.getInstance().setInfoI("open_log", LogUtil.mIsJankLogOpen ? 1 : 0);
            // unwind_type
            setArchType(context);
            // lazy_interval
            NativeInterface.getInstance().setInfoI("lazy_interval", ConfigProxy.sConfigData.getLagLazyInterval());
            // lag_threshold
            NativeInterface.getInstance().setInfoL("lag_threshold", ConfigProxy.sConfigData.getLagJankTime() * 1000);
            // catch_limit
            NativeInterface.getInstance().setInfoI("catch_limit", ConfigProxy.sConfigData.getLagCatchLimit());

            LogUtil.i("RUM", "JankProxy [startLagMonitor] sUploadDirAbsolutePath=" + Rum.sUploadDirAbsolutePath);
            // Called after the configuration values are pushed and just before the native start.
            Util.readDebugConfig();
            NativeInterface.getInstance().startLagMonitor();
        } else {
            //不符合条件
            LogUtil.i("RUM", "JankProxy [startLagMonitor] archType=" + arch + ", is_emulator=" + is_emulator + ", SDK_INT=" + Build.VERSION.SDK_INT + ", 不符合启动条件，无需开启卡顿监控");
        }
    }

    /***
     * 停止卡顿监控
     */
    public void stopLagMonitor() {
        LogUtil.i("RUM", "JankProxy [stopLagMonitor] start");
        LogUtil.i("RUM", "JankProxy [stopLagMonitor] mIsOpenJank=" + mIsOpenJank);
        // Resetting the flag lets a later startLagMonitor push the configuration again and restart
        // the native monitor.
        if (mIsOpenJank) {
            mIsOpenJank = false;
            NativeInterface.getInstance().stopLagMonitor();
        } else {
            //已经关闭卡顿sdk，无需重新关闭
            LogUtil.i("RUM", "JankProxy [stopLagMonitor] 已经关闭卡顿sdk，无需重新关闭");
        }
    }

    /***
     * 暂停卡顿监控，可以恢复
     */
    public void sleepLagMonitor() {
        LogUtil.i("RUM", "JankProxy [sleepLagMonitor] start");
        // Sleep and wakeup check neither mEnable nor mIsOpenJank; each call is forwarded to the
        // native layer as it is.
        NativeInterface.getInstance().sleepLagMonitor();
    }


    /***
     * 恢复卡顿监控
     */
    public void wakeupLagMonitor() {
        LogUtil.i("RUM", "JankProxy [wakeupLagMonitor] start");
        NativeInterface.getInstance().wakeupLagMonitor();
    }

    /**
     * 设置cpu栈回溯模式
     *
     * @param context
     */
    public void setArchType(Context context) {
        LogUtil.i("RUM", "JankProxy [setArchType] start");
        try {
            // Arch and emulator state are computed again here, so a direct caller on a 32-bit
            // device or an emulator gets unwind_type 32; any exception is logged and no
            // unwind_type is set.
            int arch = Device.getInstance().getArchType(context);
            boolean is_emulator = EmulatorDetector.detectLocal(context);
            LogUtil.i("RUM", "JankProxy [setArchType] archType = " + arch + ", is_emulator=" + is_emulator);
            if (64 == arch && !is_emulator) {
                LogUtil.i("RUM", "JankProxy [setArchType] libunwind skipping");
                NativeInterface.getInstance().setInfoI("unwind_type", 64);
            } else {
                LogUtil.i("RUM", "JankProxy [setArchType] libunwind standard");
                NativeInterface.getInstance().setInfoI("unwind_type", 32);
            }
        } catch (Exception ex) {
            LogUtil.i("RUM", "JankProxy [setArchType] Exception = " + ex.toString());
            ex.printStackTrace();
        }
    }

}
