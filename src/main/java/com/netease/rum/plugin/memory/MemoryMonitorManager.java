/*
 * Gathers memory figures for this process and the device, and decides whether memory is low while
 * the app is in the foreground. Every figure is kept in one shared MemoryStatus: getPssMemory and
 * getFullStatus fill totalPss from native figures plus graphics, getSystemTotalMemory fills
 * systemTotalPss once, and getFreeMem fills systemFreePss. isMemoryWarn prefers the advice state
 * from CheckNormalExitManager and falls back to percentages of those cached figures only when no
 * advice exists. init must run first, since the ActivityManager queries use mContext. The thread
 * started by startMonitor only sleeps in a loop.
 */
package com.netease.rum.plugin.memory;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Debug;

import com.netease.rum.Rum;
import com.netease.rum.nativeInterface.NativeInterface;
import com.netease.rum.plugin.AppLifeCallback;
import com.netease.rum.plugin.MemoryStatus;
import com.netease.rum.plugin.memory.memory_advice.MemoryAdvisor;
import com.netease.rum.plugin.unknowcrash.CheckNormalExitManager;
import com.netease.rum.util.LogUtil;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class MemoryMonitorManager extends Thread implements AppLifeCallback {
    private final String TAG = "[MemoryMonitorManager] ";
    private Context mContext;
    /**
     * Nothing shown sets this to false, so the run loop keeps going for the life of the process.
     */
    private boolean mRunning = true;
    private MemoryStatus status = new MemoryStatus();
    private boolean isAppForeground = false;

    private static MemoryMonitorManager MANAGER = new MemoryMonitorManager();

    public MemoryMonitorManager() {
    }

    public static MemoryMonitorManager getInstance() {
        return MANAGER;
    }

    public void init(Context context) {
        // Keeps the application context so that the singleton does not hold an Activity.
        mContext = context.getApplicationContext();
        // Fills systemTotalPss up front so that later percentage checks have a divisor.
        getSystemTotalMemory();
    }

    public void startMonitor() {
        start();
    }

    /**
     * The graphics figure of this process's memory summary. getMemoryStat needs API 23, so older
     * versions give 0; a null or non-numeric stat also counts as 0, and the caller's native
     * refresh still runs.
     */
    private int getGraphicsPss() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            int processId = android.os.Process.myPid();
            ActivityManager mActivityManager = (ActivityManager)mContext.getSystemService(Context.ACTIVITY_SERVICE);
            int[] pids = new int[] { processId };  //选择进程ID
            Debug.MemoryInfo[] memInfo = mActivityManager.getProcessMemoryInfo(pids);
            String pss = memInfo[0].getMemoryStat("summary.graphics");
            try {
                return Integer.parseInt(pss);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    public MemoryStatus getFullStatus() {
        try{
            int totalPss = getGraphicsPss();
            // The graphics figure is read before the native call fills status.native_status and
            // added to totalPss only after analyze; any Throwable is logged and the status as it
            // last stood is returned.
            NativeInterface.getFullMemoryStatus(status.native_status);
            status.analyze();
            status.totalPss += totalPss;
            LogUtil.d(TAG + "getFullStatus======" + status.totalPss);
        }catch (Throwable e) {
            e.printStackTrace();
        }
        return status;
    }

    public MemoryStatus getStatus() {
        return status;
    }

    public long getPssMemory() {
        try{
            // Replaces totalPss with graphics plus the native PSS rather than adding to it.
            status.totalPss = getGraphicsPss() + NativeInterface.getPssMemory();
            LogUtil.d(TAG + "getPssMemory======" + status.totalPss);
        }catch (Throwable e) {
            e.printStackTrace();
        }
        return status.totalPss;
    }


    public long getSystemTotalMemory() {
        try {
            // Computed only once, when no positive value is cached and init has set mContext.
            // totalMem is in bytes and is divided by 1024 to get KB, so 8589934592 gives 8388608;
            // if it is not positive, /proc/meminfo supplies the figure, already in KB. threshold
            // is reported in MB.
            if (status.systemTotalPss <= 0 && null != mContext) {
                ActivityManager am = (ActivityManager) mContext.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
                ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
                am.getMemoryInfo(mi);
                if (mi.totalMem <= 0) {
                    status.systemTotalPss = getTotalMemory();
                } else {
                    status.systemTotalPss = mi.totalMem / 1024;
                }
                Rum.sharedInstance().make_rum_pair("threshold_mem", mi.threshold / 1024 / 1024);
                LogUtil.d(TAG + "getSystemTotalMemory======" + status.systemTotalPss + "=======" + mi.threshold);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return status.systemTotalPss;
    }

    public long getFreeMem() {
        // Stays -1 when availMem is not positive; otherwise it is availMem in KB, the same unit as
        // systemTotalPss.
        long free = -1;
        try {
            ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo outInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(outInfo);
            if (outInfo.availMem > 0) {
                free = outInfo.availMem / 1024;
            }

            LogUtil.d(TAG + "getFreeMem======" + free / 1024 + "_" + (double)free/status.systemTotalPss + "_" + outInfo.threshold / 1024 / 1024 + "_" + outInfo.lowMemory);
            status.systemFreePss = free;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return status.systemFreePss;
    }

    public boolean isMemoryWarn() {
        // Outside the foreground no warning is ever raised, whatever the figures say.
        if (!isAppForeground) {
            return false;
        }
        MemoryAdvisor.MemoryState memoryState = CheckNormalExitManager.getInstance().getMemoryAdvice();
        if (null == memoryState) {
            boolean islow = false;
            if (status.systemTotalPss <= 0) {
                getSystemTotalMemory();
            }
            getFreeMem();
            // Example: totalPss 3000000 of systemTotalPss 4000000 KB gives 75%, which is not over
            // 80, but free memory of 300000 KB gives 7.5%, which is under 10, so the result is
            // low.
            double use = (double)status.totalPss / status.systemTotalPss * 100;
            if (use > 80){
                islow = true;
            }

            double free = ((double)status.systemFreePss / status.systemTotalPss) * 100;
            if (free < 10){
                islow = true;
            }

            LogUtil.d(TAG + "isLowMemory======use:" + use + "% islow:" + islow + " free:" + free + "%");
            return islow;
        } else {
            // When advice is available, only the CRITICAL state counts as a warning.
            return memoryState.equals(MemoryAdvisor.MemoryState.CRITICAL);
        }

    }


    private long getTotalMemory() {
        LogUtil.i("RUMDiInfo [getTotalMemory] start");
        long initial_memory = 0l;
        String memPath = "/proc/meminfo";
        try {
            FileReader fileReader = new FileReader(memPath);
            BufferedReader reader = new BufferedReader(fileReader, 8192);
            String firstLine = reader.readLine();
            reader.close();
            // A /proc/meminfo line such as "MemTotal:  8000000 kB" splits on runs of whitespace
            // into label, number and unit.
            String[] fields = firstLine.split("\\s+");
            // Only the first line is read, and field 1 is its number in KB, the unit of
            // systemTotalPss. The number must fit in an int. Any failure returns 0.
            initial_memory = Integer.valueOf(fields[1]).intValue();
        } catch (IOException e) {
            LogUtil.w(TAG + "DiInfo [getTotalMemory] IOException=" + e.toString());
        } catch (Exception ex) {
            LogUtil.w(TAG + "DiInfo [getTotalMemory] Exception=" + ex.toString());
        }
        return initial_memory;
    }

    @Override
    public void run() {
        // Each pass sleeps for one second; an interrupt is logged and the loop continues.
        super.run();
        while (mRunning) {
            try {
                sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onActivityCreate() {

    }

    @Override
    public void onActivityStart() {

    }

    @Override
    public void onActivityStop() {

    }

    @Override
    public void onActivityDestroy() {

    }

    @Override
    public void isAppForeground(boolean isForeground) {
        // Set through the app lifecycle callback and read by isMemoryWarn to gate its warnings.
        isAppForeground = isForeground;
    }
}
