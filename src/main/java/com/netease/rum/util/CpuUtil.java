/*
 * Samples this process's CPU load from /proc and watches the samples for sustained high load.
 * getCpuUsage turns the change in user plus system clock ticks since its previous call into a
 * per-core percentage, keeping the last tick total and time in static fields. countCpu takes each
 * sample in turn and tracks the lowest and highest values seen. When two successive samples reach
 * the boundary and the current one is near the peak, it raises a sleep or stop flag through
 * NativeInterface, at most once a minute. All state is static and shared by every caller.
 */
package com.netease.rum.util;

import android.os.SystemClock;

import com.netease.rum.nativeInterface.NativeInterface;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

public class CpuUtil {
    private static double mLowCpu = 1000D;
    private static double mHighCpu = -1D;
    private static double mPreCpu = -1D;
    /**
     * Load percentage that both the previous and the current sample must reach before a lag is
     * considered.
     */
    private static double CPU_BOUNDARY = 25D; // 25
    private static int mSleepCount = 0;
    private static long mPreTime = 0L;

    /**
     * Assumed ticks per second for the stat fields; it converts elapsed milliseconds into ticks.
     */
    private static int CLK_TCK = 100; // clock ticks per second
    private static long lastUsedCPUTime = 0; // last cpu time slice
    private static long lastRecordCPUTime = SystemClock.uptimeMillis(); // last record time
    private static final File pidStatFile = new File("/proc/" + android.os.Process.myPid() + "/stat");

    /** current pid cpu usage */
    public static float getCpuUsage() {
        float cpuUsage = 0;
        try {
            FileInputStream in = new FileInputStream(pidStatFile);
            InputStreamReader inw = new InputStreamReader(in);
            BufferedReader bn = new BufferedReader(inw);

            String line = bn.readLine();
            bn.close();
            String[] res = line.split(" ");

            //时间计算 (utime + stime)
            long totalTime = Long.parseLong(res[13]) + Long.parseLong(res[14]);
            long usedCPUTime = totalTime - lastUsedCPUTime;  //与上次得到的cpu时间片相减
            long now = SystemClock.uptimeMillis();
            // Elapsed wall time in ticks: 1000 ms gives 100. If 50 ticks were used in that second,
            // usage is 50 / 100 * 100 = 50%, and on 4 cores the per-core division turns that into
            // 12.5. On the first call the baselines are 0 ticks and class-load time, so the whole
            // process lifetime counts as used.
            float cpuTime = (now - lastRecordCPUTime) / 1000f * CLK_TCK;
            lastUsedCPUTime = totalTime;
            lastRecordCPUTime = now;

            cpuUsage = usedCPUTime / cpuTime * 100f;

            cpuUsage = cpuUsage / Runtime.getRuntime().availableProcessors();
            // Results above 100 are reported as 0 rather than clamped to 100.
            if (cpuUsage > 100f) {
                cpuUsage = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any read, index or parse failure also yields 0, and the baselines keep their
            // previous values.
            cpuUsage = 0;
        }
        return cpuUsage;
    }

    public static void countCpu(double cpu) {
        // Both extremes are updated before the checks, so checkTooHigh compares against a peak
        // that already includes this sample.
        LogUtil.i("RUM", "CpuUtil [countCpu] cpu=" + cpu
                + ", mLowCpu=" + mLowCpu
                + ", mHighCpu=" + mHighCpu
                + ", CPU_BOUNDARY=" + CPU_BOUNDARY);
        // 记录CPU最高和最低值
        if (cpu < mLowCpu) {
            // mLowCpu starts at 1000 and mHighCpu at -1, so the first sample sets both.
            mLowCpu = cpu;
        }
        if (cpu > mHighCpu) {
            mHighCpu = cpu;
        }
        // CPU卡顿判断
        if(CpuUtil.checkCpu(cpu)){
            // mPreTime starts at 0, so the first qualifying sample always passes this window
            // check.
            if(CpuUtil.checkValidTime()){ // 1分钟内只处理一次
                // With a peak of 50, a sample of 45 exceeds 40 and is counted; a sample of 35 is
                // not, and instead lowers a nonzero count by one.
                if(CpuUtil.checkTooHigh(cpu)){
                    mSleepCount++;
                    handleLag();
                } else{
                    if (mSleepCount != 0) {
                        mSleepCount--;
                    }
                }
            }
        }
        // Stored last so that the next call's checkCpu compares against this sample; it stays -1
        // until the first call.
        mPreCpu = cpu;
    }

    // 判断cpu是否卡顿
    private static boolean checkCpu(double cpu){
        // Needs two consecutive samples: the previous strictly above 25 and the current at least
        // 25. For example, 30 then 25 qualifies, but 25 then 30 does not.
        return cpu >= CPU_BOUNDARY && mPreCpu != -1 && mPreCpu > CPU_BOUNDARY;
    }

    /**
     * 判断cpu增长过快
     * */
    private static boolean checkGrowTooFast(double cpu){
        return cpu > 2 * mPreCpu;
    }

    // cpu使用率过高
    private static boolean checkTooHigh(double cpu){
        return cpu > mHighCpu * 0.8;
    }

    // 停止使用
    private static boolean checkStop(){
        // After five net counted lags, handleLag reports stop instead of sleep.
        return mSleepCount >= 5;
    }

    // 处理卡顿操作
    private static void handleLag(){
        if (checkValidTime()) {
            if (checkStop()) {
                LogUtil.i("RUM", "CpuUtil [handleLag] 卡顿模块停止");
                NativeInterface.getInstance().setInfoB("cpu_high_lag_stop", true);
            } else {
                LogUtil.i("RUM", "CpuUtil [handleLag] 卡顿模块休眠");
                NativeInterface.getInstance().setInfoB("cpu_high_lag_sleep", true);
            }
        }
        // Reset on every call, which starts a new one-minute quiet window from now.
        mPreTime = System.currentTimeMillis();
    }

    // 1分钟内只处理一次
    private static boolean checkValidTime(){
        return System.currentTimeMillis() - mPreTime > 1000 * 60;
    }

}
