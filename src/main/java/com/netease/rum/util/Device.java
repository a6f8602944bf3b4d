/*
 * Gathers device, app and process facts for the monitoring code through one lazily created Device
 * that keeps the Context given to init. init must run first: it stores the Context, looks up the
 * process UID, caches channel data from an asset and reads GPU strings once from a throwaway EGL
 * context. Until then the Context-based getters return fallbacks such as "unknown", -1 or null.
 * Memory figures take two steps: a refresh call fills a shared map, and the getSummary methods
 * then read keys from it. Other methods read /proc, /sys, system properties, battery broadcasts
 * and storage stats on every call, and getProcessCpuRate starts a background thread that reports
 * CPU usage at a configured interval.
 */
package com.netease.rum.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.opengl.GLSurfaceView;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.ViewGroup;

import com.netease.rum.Rum;
import com.netease.rum.config.ConfigProxy;
import com.netease.rum.plugin.MemoryStatus;
import com.netease.rum.plugin.memory.MemoryMonitorManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

import org.json.JSONObject;

/**
 * 设备基本信息类
 */
public class Device {
    private static final String TAG = "Device";

    /**
     * Created on the first getInstance call and reused afterwards, so every caller shares one
     * Context, one memory map and the cached GPU and channel data.
     */
    private static Device sDevice = null;              //静态实例变量

    /**
     * Set by init and read by most instance methods; while it is null those methods log and return
     * their fallback value instead of querying the system.
     */
    public Context mContext = null;                    //保存当前的 Context 信息

    /**
     * Stays -1 until getRunningProcessUid finds a running process whose name equals the app's
     * process name.
     */
    private int mRunningProcessUid = -1;                //当前运行进程 UID

    /**
     * Holds nine memory figures as strings (java_heap, native_heap, code, stack, graphics,
     * private_other, system, total_pss, total_swap), written by freshMeminfo or
     * freshMeminfoBySmap; the getSummary methods read it, so they see whichever refresh ran last.
     */
    private HashMap<String, String> mMemInfoMap = new HashMap<>();

    //OpenGLSurfaceView
    private GLSurfaceView mGlView = null;
    //ViewGroup
    private ViewGroup mViewGroup = null;

    //通道信息 json 对象
    private JSONObject mChannelInfosJson = null;

    //Renderer
    private String mGlRenderer = null;
    //Vendor
    private String mGlVendor = null;
    //Version
    private String mGlVersion = null;

    //阶段最高 CPU
    private double mTopCPU = 0;
    //阶段最高内存
    private double mTopVSS = 0;

    //之前上行流量总量。单位：Byte
    private long mPreTx = 0;
    //之前下行流量总量。单位：Byte
    private long mPreRx = 0;

    //标记是否已启动 CPU 采集线程
    private boolean mExecTop = false;
    /**
     * Base sysfs directory: getNumberOfCPUCores lists its cpuN children and getCPUFreqKHz builds
     * cpuN/cpufreq paths under it.
     */
    private static final String SYM_DEVICES_SYSTEM_CPU = "/sys/devices/system/cpu/";  //CPU 系统目录

    /**
     * 注册静态实例
     *
     * @return
     */
    public static Device getInstance() {
        // The first caller creates the instance; init must still be called on it before the
        // Context-dependent methods return real data.
        if (sDevice == null) {
            sDevice = new Device();
        }
        return sDevice;
    }

    /**
     * 私有构造函数
     */
    private Device() {
    }

    /**
     * 初始化操作
     *
     * @param context
     */
    public void init(Context context) {
        LogUtil.i("RUM", "Device [init] start");

        // The Context is stored before the lookups below because each of them reads mContext and
        // would otherwise log and fall back at once.
        mContext = context;

        getRunningProcessUid();

        // Called for its side effect: it parses the channel asset and caches the chosen entry in
        // mChannelInfosJson for getChannel and getChannelVersion; the GPU probe that follows fills
        // the renderer, vendor and version strings once.
        getChannelInfos();

        //获取 GPU 信息
        initGPUInfo();
    }

    /**
     * 当前运行进程 UID
     */
    public void getRunningProcessUid() {
        // Scans the running app processes for the one whose name matches this app's process name
        // and stores its uid; on no match or any exception the field keeps its previous value, -1
        // at first.
        LogUtil.i("RUM", "Device [getRunningProcessUid] start");
        if (mContext == null) {
            LogUtil.i("RUM", "Device [getRunningProcessUid] mContext is null");
            return;
        }
        try {
            List<ActivityManager.RunningAppProcessInfo> run = null;
            ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);//得到活动管理器
            if (am != null) {
                run = am.getRunningAppProcesses();//获取运行进程信息
                // getRunningAppProcesses can give null or an empty list, in which case nothing is
                // stored.
                if (run != null && run.size() > 0) {
                    ApplicationInfo appinfo = mContext.getApplicationInfo();
                    for (ActivityManager.RunningAppProcessInfo runningProcess : run) {
                        // Entries without a name are skipped so the equals call below cannot throw
                        // on them.
                        if (runningProcess.processName == null) {
                            continue;
                        }
                        if (runningProcess.processName.equals(appinfo.processName)) //筛选出自己的进程
                        {
                            mRunningProcessUid = runningProcess.uid;
                            // The first match wins; later entries with the same name are not
                            // examined.
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            LogUtil.i("RUM", "Device [getRunningProcessUid] Exception=" + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * 获取网络流量信息::发送的总 Byte 流量
     *
     * @return
     */
    public long getTxBytes() {
        return 0;
    }

    /**
     * 获取网络流量信息::接收的总 Byte 流量
     *
     * @return
     */
    public long getRxBytes() {
        long tNowRx = 0;
        LogUtil.i("RUM", "Device [getRxBytes] 阶段下载的总流量=" + tNowRx + " Byte");
        return tNowRx;
    }

    /**
     * 根据广播接收者获取电池温度
     */
    public double getTemperature() {
        // Returns degrees Celsius, or -1 when there is no Context or the sticky battery broadcast
        // cannot be read.
        LogUtil.i("RUM", "Device [setBatteryInfo] start");
        double temperature = -1;
        if (mContext == null) {
            LogUtil.w("RUM", "Device [setBatteryInfo] context error");
        } else {
            synchronized (this) {
                try {
                    // Registering a null receiver subscribes to nothing; it only returns the last
                    // sticky battery broadcast, so no unregister call is needed.
                    Intent intent = mContext.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                    int temp = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
                    // The extra is in tenths of a degree: a raw 312 gives 31.2. A broadcast
                    // without the extra yields the default 0 and so 0.0.
                    temperature = temp / 10.0;
                } catch (Exception e) {
                    LogUtil.w("RUM", "Device [setBatteryInfo] Exception=" + e.toString());
                    e.printStackTrace();
                }
            }
        }
        return temperature;
    }

    /**
     * 根据电池广播值获取电池电量
     */
    public double getBatteryLevelInfo() {
        // Returns a fraction from 0 to 1 rather than a percent; a missing Context or broadcast
        // throws a NullPointerException that is caught, leaving 0.
        double doubleBatteryLevel = 0;
        try {
            Intent batteryIntent = mContext.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            double current = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            double total = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, 1);

            // Both extras are held as doubles so the division keeps the fraction: level 45 over
            // scale 100 gives 0.45 instead of integer 0.
            doubleBatteryLevel = current / total;
        } catch (Exception e) {
            LogUtil.i("RUM", "Device [getBatteryLevelInfo] Exception=" + e.toString());
            e.printStackTrace();
        }
        return doubleBatteryLevel;
    }

    /**
     * 获取当前手机是否处于充电状态
     *
     * @return
     */
    public boolean getBatteryIsCharge() {
        boolean charging = false;
        try {
            Intent batteryIntent = mContext.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            // A missing status defaults to -1, which matches neither state below, so it counts as
            // not charging.
            int status = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);

            // A full battery that is still reported is counted as charging too.
            if (status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL) {
                charging = true;
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        return charging;
    }

    /**
     * 获取更新 MemoryInfo
     */
    @TargetApi(23)
    public void freshMeminfoBySmap() {
        // Follows the same lookups as freshMeminfo up to the Debug.MemoryInfo entry; it differs
        // only in where five of the nine keys take their values, as set out inside the version
        // check.
        LogUtil.i("RUM", "Device [freshMeminfoBySmap] start");
        if (mContext == null) {
            LogUtil.w("RUM", "Device [freshMeminfoBySmap] mContext error");
        } else if (mMemInfoMap == null) {
            LogUtil.w("RUM", "Device [freshMeminfoBySmap] mMemInfoMap error");
        } else {
            try {
                // One pid is requested, so index 0 of the returned array is this process's entry.
                int pid = android.os.Process.myPid();

                ActivityManager mActivityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
                if (mActivityManager == null) {
                    LogUtil.w("RUM", "Device [freshMeminfoBySmap] mActivityManager error");
                } else {
                    Debug.MemoryInfo[] memoryInfoArray = mActivityManager.getProcessMemoryInfo(new int[]{pid});
                    if (memoryInfoArray == null || memoryInfoArray.length <= 0) {
                        LogUtil.w("RUM", "Device [freshMeminfoBySmap] memoryInfoArray error");
                    } else {
                        Debug.MemoryInfo mMemoryInfo = memoryInfoArray[0];
                        if (mMemoryInfo == null) {
                            LogUtil.w("RUM", "Device [freshMeminfoBySmap] mMemoryInfo error");
                        } else {
                            // Its fields are turned into strings with String.valueOf, so those
                            // keys hold the memory monitor's own numbers, while the other keys
                            // hold the summary strings exactly as the system returns them.
                            MemoryStatus memoryStatus = MemoryMonitorManager.getInstance().getFullStatus();
                            // getMemoryStat exists only from API 23, the release after
                            // LOLLIPOP_MR1; on older releases the map is left unchanged and the
                            // getters keep returning earlier values or null.
                            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                                //java_heap、native_heap、stack、total_pss、total_swap 取自内存监控的完整状态
                                // Code, graphics, private_other and system come from the system
                                // summary.
                                mMemInfoMap.put("java_heap", String.valueOf(memoryStatus.dalvikHeapPss));

                                mMemInfoMap.put("native_heap", String.valueOf(memoryStatus.nativeHeapPss));

                                String summary_code = mMemoryInfo.getMemoryStat("summary.code");
                                mMemInfoMap.put("code", summary_code);

                                mMemInfoMap.put("stack", String.valueOf(memoryStatus.stack));

                                String summary_graphics = mMemoryInfo.getMemoryStat("summary.graphics");
                                mMemInfoMap.put("graphics", summary_graphics);

                                String summary_private_other = mMemoryInfo.getMemoryStat("summary.private-other");
                                mMemInfoMap.put("private_other", summary_private_other);

                                String summary_system = mMemoryInfo.getMemoryStat("summary.system");
                                mMemInfoMap.put("system", summary_system);

                                mMemInfoMap.put("total_pss", String.valueOf(memoryStatus.totalPss));

                                mMemInfoMap.put("total_swap", String.valueOf(memoryStatus.totalSwapPss));
                            }
                        }
                    }
                }
            } catch (Exception e) {
                LogUtil.w("RUM", "Device [freshMeminfo] Exception=" + e.toString());
                e.printStackTrace();
            }
        }
    }

    /**
     * 获取更新 MemoryInfo
     */
    public void freshMeminfo() {
        // Reads all nine summary figures from this process's Debug.MemoryInfo and stores them as
        // strings; on API 22 and lower nothing is written, and an exception partway through keeps
        // the keys already written.
        LogUtil.i("RUM", "Device [freshMeminfo] start");
        if (mContext == null) {
            LogUtil.w("RUM", "Device [freshMeminfo] mContext error");
        } else if (mMemInfoMap == null) {
            LogUtil.w("RUM", "Device [freshMeminfo] mMemInfoMap error");
        } else {
            try {
                int pid = android.os.Process.myPid();
                ActivityManager mActivityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
                if (mActivityManager == null) {
                    LogUtil.w("RUM", "Device [freshMeminfo] mActivityManager error");
                } else {
                    Debug.MemoryInfo[] memoryInfoArray = mActivityManager.getProcessMemoryInfo(new int[]{pid});
                    if (memoryInfoArray == null || memoryInfoArray.length <= 0) {
                        LogUtil.w("RUM", "Device [freshMeminfo] memoryInfoArray error");
                    } else {
                        Debug.MemoryInfo mMemoryInfo = memoryInfoArray[0];
                        if (mMemoryInfo == null) {
                            LogUtil.w("RUM", "Device [freshMeminfo] mMemoryInfo error");
                        } else {
                            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                                // Each figure is read under its hyphenated system name and stored
                                // under the underscore key the getters use, e.g. summary.java-heap
                                // goes under java_heap.
                                String summary_java_heap = mMemoryInfo.getMemoryStat("summary.java-heap");
                                mMemInfoMap.put("java_heap", summary_java_heap);

                                String summary_native_heap = mMemoryInfo.getMemoryStat("summary.native-heap");
                                mMemInfoMap.put("native_heap", summary_native_heap);

                                String summary_code = mMemoryInfo.getMemoryStat("summary.code");
                                mMemInfoMap.put("code", summary_code);

                                String summary_stack = mMemoryInfo.getMemoryStat("summary.stack");
                                mMemInfoMap.put("stack", summary_stack);

                                String summary_graphics = mMemoryInfo.getMemoryStat("summary.graphics");
                                mMemInfoMap.put("graphics", summary_graphics);

                                String summary_private_other = mMemoryInfo.getMemoryStat("summary.private-other");
                                mMemInfoMap.put("private_other", summary_private_other);

                                String summary_system = mMemoryInfo.getMemoryStat("summary.system");
                                mMemInfoMap.put("system", summary_system);

                                String summary_total_pss = mMemoryInfo.getMemoryStat("summary.total-pss");
                                mMemInfoMap.put("total_pss", summary_total_pss);

                                String summary_total_swap = mMemoryInfo.getMemoryStat("summary.total-swap");
                                mMemInfoMap.put("total_swap", summary_total_swap);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                LogUtil.w("RUM", "Device [freshMeminfo] Exception=" + e.toString());
                e.printStackTrace();
            }
        }
    }

    /**
     * 获取 java_heap 信息
     *
     * @return
     */
    public String getSummaryJavaHeap() {
        // Unlike the other getters it checks for the key, so before any refresh, or on API 22 and
        // lower, it returns "unknown" instead of null.
        String summaryJavaHeap = "unknown";
        if (mMemInfoMap == null) {
            LogUtil.i("RUM", "Device [getSummaryJavaHeap] mMemInfoMap error");
        } else if (!mMemInfoMap.containsKey("java_heap")) {
            LogUtil.i("RUM", "Device [getSummaryJavaHeap] 不包含 key：java_heap");
        } else {
            summaryJavaHeap = mMemInfoMap.get("java_heap");
        }
        return summaryJavaHeap;
    }

    /**
     * 获取 native_heap 信息
     *
     * @return
     */
    public String getSummaryNativeHeap() {
        // Returns the stored string, or null when no refresh has stored native_heap yet.
        String summaryNativeHeap = "unknown";
        if (mMemInfoMap == null) {
            LogUtil.i("RUM", "Device [getSummaryNativeHeap] mMemInfoMap error");
        } else {
            summaryNativeHeap = mMemInfoMap.get("native_heap");
        }
        return summaryNativeHeap;
    }

    /**
     * 获取 code 信息
     *
     * @return
     */
    public String getSummaryCode() {
        // Returns the stored code figure, or null when no refresh has stored it yet.
        String summaryCode = "unknown";
        if (mMemInfoMap == null) {
            LogUtil.i("RUM", "Device [getSummaryCode] mMemInfoMap error");
        } else {
            summaryCode = mMemInfoMap.get("code");
            LogUtil.i("RUM", "Device [getSummaryCode] summaryCode=" + summaryCode);
        }
        return summaryCode;
    }

    /**
     * 获取 stack 信息
     *
     * @return
     */
    public String getSummaryStack() {
        // Returns null if no refresh has stored stack yet.
        String summaryStack = mMemInfoMap.get("stack");
        LogUtil.i("RUM", "Device [getSummaryStack] summaryStack=" + summaryStack);
        return summaryStack;
    }

    /**
     * 获取 graphics 信息
     *
     * @return
     */
    public String getSummaryGraphics() {
        // Returns the stored graphics figure, or null before a refresh on API 23 or later.
        String summaryGraphics = "unknown";
        if (mMemInfoMap == null) {
            LogUtil.i("RUM", "Device [getSummaryGraphics] mMemInfoMap error");
        } else {
            summaryGraphics = mMemInfoMap.get("graphics");
        }
        return summaryGraphics;
    }

    /**
     * 获取 private_other 信息
     *
     * @return
     */
    public String getSummaryPrivateOther() {
        // Returns the stored private_other figure, or null before a refresh has written it.
        String summaryPrivateOther = "unknown";
        if (mMemInfoMap == null) {
            LogUtil.i("RUM", "Device [getSummaryPrivateOther] mMemInfoMap error");
        } else {
            summaryPrivateOther = mMemInfoMap.get("private_other");
        }
        return summaryPrivateOther;
    }

    /**
     * 获取 system 信息
     *
     * @return
     */
    public String getSummarySystem() {
        // Returns the stored system figure, or null before a refresh has written it.
        String summarySystem = "unknown";
        if (mMemInfoMap == null) {
            LogUtil.i("RUM", "Device [getSummarySystem] mMemInfoMap error");
        } else {
            summarySystem = mMemInfoMap.get("system");
            LogUtil.i("RUM", "Device [getSummarySystem] summarySystem=" + summarySystem);
        }
        return summarySystem;
    }

    /**
     * 获取 total-pss 信息
     *
     * @return
     */
    public String getSummaryTotalPss() {
        // Returns the stored total_pss figure, or null before a refresh has written it.
        String summaryTotalPss = "unknown";
        if (mMemInfoMap == null) {
            LogUtil.i("RUM", "Device [getSummaryTotalPss] mMemInfoMap error");
        } else {
            summaryTotalPss = mMemInfoMap.get("total_pss");
            LogUtil.i("RUM", "Device [getSummaryTotalPss] summaryTotalPss=" + summaryTotalPss);
        }
        return summaryTotalPss;
    }

    /**
     * 获取 total-swap 信息
     *
     * @return
     */
    public String getSummaryTotalSwap() {
        // Returns the stored total_swap figure, or null before a refresh has written it.
        String summaryTotalSwap = "unknown";
        if (mMemInfoMap == null) {
            LogUtil.i("RUM", "Device [getSummaryTotalSwap] mMemInfoMap error");
        } else {
            summaryTotalSwap = mMemInfoMap.get("total_swap");
            LogUtil.i("RUM", "Device [getSummaryTotalSwap] summaryTotalSwap=" + summaryTotalSwap);
        }
        return summaryTotalSwap;
    }

    /**
     * 获取 CPU 核心数量
     *
     * @return
     */
    public int getNumberOfCPUCores() {
        // Returns 1 on API 10 and lower without touching the file system, the count of cpuN
        // entries otherwise, or -1 if the directory cannot be listed.
        LogUtil.i("RUM", "Device [getNumberOfCPUCores] start");
        int cores = -1;
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1)
        {
            cores = 1;
        }
        else
        {
            // listFiles returns null when the path is not a readable directory; the
            // NullPointerException that follows is caught below and cores stays -1. Example:
            // entries cpu0 to cpu7 plus cpufreq and cpuidle count as 8.
            try
            {
                //统计 cpu 目录下名为 cpuN 的核心目录
                cores = new File(SYM_DEVICES_SYSTEM_CPU).listFiles(CPU_FILTER).length;
            }
            catch (SecurityException e)
            {
                LogUtil.w("RUM", "Device [getNumberOfCPUCores] SecurityException=" + e.toString());
                e.printStackTrace();
            }
            catch (NullPointerException e)
            {
                LogUtil.w("RUM", "Device [getNumberOfCPUCores] NullPointerException=" + e.toString());
                e.printStackTrace();
            }
            catch (Exception e)
            {
                LogUtil.w("RUM", "Device [getNumberOfCPUCores] Exception=" + e.toString());
                e.printStackTrace();
            }
        }

        return cores;
    }

    /**
     * 以“cpu”开头后跟一串数字则是CPU核心
     */
    private FileFilter CPU_FILTER = new FileFilter()
    {
        @Override
        public boolean accept(File file)
        {
            if (null == file || !file.exists()) {
                return false;
            }

            // Accepts names made of "cpu" followed only by digits: cpu0 and cpu12 pass, cpufreq
            // and cpuidle fail at their fourth character. A name that is exactly "cpu" passes too,
            // since the digit loop then has nothing to check.
            boolean bPass = true;
            String path = file.getName();
            if (TextUtils.isEmpty(path) || !path.startsWith("cpu")) {
                return false;
            }
            for (int tIndex = 3; tIndex < path.length(); tIndex++) {
                if (!(path.charAt(tIndex) >= '0' && path.charAt(tIndex) <= '9')) {
                    bPass = false;
                    break;
                }
            }
            return bPass;
        }
    };

    /**
     * 获取显卡 GPU 信息
     */
    private void initGPUInfo() {
        // Opens the default EGL display, picks an RGBA8888 config with no depth or stencil,
        // creates an OpenGL ES 2 context on a 100x100 pbuffer, makes it current on the calling
        // thread and reads three GL strings. Any failed step logs and returns, leaving the strings
        // null.
        LogUtil.i("RUM", "Device [initGPUInfo] start");

        int[] attribList = {
                EGL10.EGL_WIDTH, 100,
                EGL10.EGL_HEIGHT, 100,
                EGL10.EGL_NONE
        };

        int[] t_attribList = {
                EGL10.EGL_DEPTH_SIZE, 0,
                EGL10.EGL_STENCIL_SIZE, 0,
                EGL10.EGL_RED_SIZE, 8,
                EGL10.EGL_GREEN_SIZE, 8,
                EGL10.EGL_BLUE_SIZE, 8,
                EGL10.EGL_ALPHA_SIZE, 8,
                EGL10.EGL_NONE
        };

        try {
            // The display must be initialized by eglInitialize before configs can be chosen from
            // it.
            EGL10 mEGL = (EGL10) EGLContext.getEGL();
            EGLDisplay mEGLDisplay = mEGL.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
            if (mEGLDisplay == EGL10.EGL_NO_DISPLAY) {
                LogUtil.i("RUM", "Device [initGPUInfo] eglGetDisplay failed");
                return;
            }

            int[] version = new int[2];
            if (!mEGL.eglInitialize(mEGLDisplay, version)) {
                LogUtil.i("RUM", "Device [initGPUInfo] eglInitialize failed");
                return;
            }

            int[] num_config = new int[1];

            // This first call passes no array and only fills num_config with the number of
            // matching configs; the second call below fills an array of that size.
            if (!mEGL.eglChooseConfig(mEGLDisplay, t_attribList, null, 0, num_config)) {
                LogUtil.i("RUM", "Device [initGPUInfo] eglChooseConfig failed");
                return;
            }

            int configSize = num_config[0];
            // No matching config leaves the GPU strings null.
            if (configSize <= 0) {
                return;
            }
            EGLConfig[] mEGLConfigs = new EGLConfig[configSize];

            if (!mEGL.eglChooseConfig(mEGLDisplay, t_attribList, mEGLConfigs, configSize, num_config)) {
                LogUtil.i("RUM", "Device [initGPUInfo] eglChooseConfig#2 failed");
                return;
            }

            // The first returned config is used; t_attribList only sets the minimum sizes it must
            // meet.
            EGLConfig mEGLConfig = mEGLConfigs[0];

            int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
            // Asks eglCreateContext for client version 2, so the context is OpenGL ES 2.
            int[] attrib_list = {EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE};
            EGLContext mEGLContext = mEGL.eglCreateContext(mEGLDisplay, mEGLConfig, EGL10.EGL_NO_CONTEXT, attrib_list);
            // A pbuffer is an offscreen surface, so no window or view is needed; attribList sizes
            // it 100 by 100.
            EGLSurface mEGLSurface = mEGL.eglCreatePbufferSurface(mEGLDisplay, mEGLConfig, attribList);
            if (mEGLSurface == EGL10.EGL_NO_SURFACE) {
                mEGL.eglDestroyContext(mEGLDisplay, mEGLContext);
                LogUtil.i("RUM", "Device [initGPUInfo] mEGLSurface=" + EGL10.EGL_NO_SURFACE + ", call eglDestroyContext");
                return;
            }

            // GL calls need a current context on the calling thread, so this must succeed before
            // the strings are read.
            if (!mEGL.eglMakeCurrent(mEGLDisplay, mEGLSurface, mEGLSurface, mEGLContext)) {
                LogUtil.i("RUM", "Device [initGPUInfo] egl error=" + mEGL.eglGetError());
                return;
            }

            GL10 mGL = (GL10) mEGLContext.getGL();
            mGlRenderer = mGL.glGetString(GL10.GL_RENDERER);
            mGlVendor = mGL.glGetString(GL10.GL_VENDOR);
            mGlVersion = mGL.glGetString(GL10.GL_VERSION);
            LogUtil.i("RUM", "Device [initGPUInfo] mGlRenderer=" + mGlRenderer + ", mGlVendor=" + mGlVendor + ", mGlVersion=" + mGlVersion);
        } catch (Exception e) {
            LogUtil.w("RUM", "Device [initGPUInfo] Exception=" + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * 获取 GPU 渲染器
     *
     * @return
     */
    public String getGlRenderer() {
        // Null until init's GPU probe succeeds.
        return mGlRenderer;
    }

    /**
     * 获取 GPU 厂商
     *
     * @return
     */
    public String getGlVendor() {
        return mGlVendor;
    }

    /**
     * 获取 GPU 渲染版本
     *
     * @return
     */
    public String getGlVersion() {
        return mGlVersion;
    }

    /**
     * 判断是否 ROOT
     */
    public boolean isRooted() {
        // True when an su binary exists at either of two fixed system paths; no other location is
        // checked.
        LogUtil.i("RUM", "Device [isRooted] start");
        boolean isRooted = false;
        try {
            if ((!(new File("/system/bin/su").exists())) && (!(new File("/system/xbin/su").exists()))) {
                isRooted = false;
            } else {
                isRooted = true;
            }
        } catch (Exception e) {
            LogUtil.w("RUM", "Device [isRooted] Exceptio=" + e.toString());
            e.printStackTrace();
        }
        return isRooted;
    }

    /**
     * 获取当前应用的版本名(versionName)
     *
     * @return
     */
    public static String getBundleVersion(Context context) {
        // Returns the app's versionName, or "unknown" for a null context, a missing name or any
        // lookup failure.
        LogUtil.i("RUM", "Device [getBundleVersion] start");
        String bundleVersion = "unknown";
        try {
            if (context == null) {
                LogUtil.i("RUM", "Device [getBundleVersion] context error");
            } else {
                PackageManager pm = context.getPackageManager();
                // The GET_ACTIVITIES flag makes the lookup also load the activity list, which this
                // method does not read.
                PackageInfo pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
                if (pi != null && pi.versionName != null) {
                    bundleVersion = pi.versionName;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.w("RUM", "DiInfo [getBundleVersion] NameNotFoundException=" + e.toString());
            e.printStackTrace();
        } catch (Exception e) {
            LogUtil.w("RUM", "DiInfo [getBundleVersion] Exception=" + e.toString());
            e.printStackTrace();
        }
        return bundleVersion;
    }

    /**
     * 返回当前程序包名
     */
    public String getBundleIdentifier() {
        // Returns the package name, or "unknown" before init.
        LogUtil.i("RUM", "Device [getBundleIdentifier] start");
        String bundleIdentifier = "unknown";
        if (mContext == null) {
            LogUtil.i("RUM", "Device [getBundleIdentifier] context error");
        } else {
            bundleIdentifier = mContext.getPackageName();
        }
        return bundleIdentifier;
    }

    /**
     * 游戏渠道信息
     */
    public JSONObject getChannelInfos() {
        // Parses the channel asset once and caches the chosen entry, so later calls return the
        // cache. A null result is not cached, so the asset is read and parsed again on the next
        // call.
        LogUtil.i("RUM", "Device [getChannelInfos] start");
        if (mContext == null) {
            LogUtil.w("RUM", "Device [getChannelInfos] mContext error");
            return mChannelInfosJson;
        } else {
            if (mChannelInfosJson == null) {
                try {
                    //1. 通过 getAssetFileContent 获取渠道信息文本
                    String channelInfos = Util.getAssetFileContent(mContext, "channel_infos_data");
                    LogUtil.i("RUM", "Device [getChannelInfos] channelInfos =" + channelInfos);
                    if (!TextUtils.isEmpty(channelInfos)) {
                        //2. 转换为 JSON 格式
                        JSONObject channelInfosJson = new JSONObject(channelInfos);
                        if (channelInfosJson != null && channelInfosJson.has("main_channel")) {
                            JSONObject mainChannelJson = channelInfosJson.optJSONObject("main_channel");
                            //3. 获取 main_channel 节点下的 key 对应的值
                            if (mainChannelJson != null && mainChannelJson.length() > 0) {
                                Iterator<String> headerkeys = mainChannelJson.keys();
                                while (headerkeys.hasNext()) {
                                    String headerkey = headerkeys.next();
                                    // Each key overwrites the field, so it ends with the object
                                    // under whichever key the iterator yields last, or null if
                                    // that value is not an object. Example:
                                    // {"main_channel":{"k":{"channel_id":"a","version":"1.0"}}}
                                    // stores {"channel_id":"a","version":"1.0"}.
                                    mChannelInfosJson = mainChannelJson.optJSONObject(headerkey);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    LogUtil.i("RUM", "Device [getChannelInfos] Exception=" + e.toString());
                    e.printStackTrace();
                }
            }
        }
        if (mChannelInfosJson != null) {
            LogUtil.i("RUM", "Device [getChannelInfos] mChannelInfosJson=" + mChannelInfosJson.toString());
        }
        return mChannelInfosJson;
    }

    /**
     * 版本信息
     *
     * @return
     */
    public String getChannelVersion() {
        // Reads version from the cached entry; "unknown" when getChannelInfos found none.
        String channelVersion = "unknown";
        if (mChannelInfosJson != null && mChannelInfosJson.has("version")) {
            channelVersion = mChannelInfosJson.optString("version", "unknown");
        }
        return channelVersion;
    }

    /**
     * 渠道信息
     *
     * @return
     */
    public String getChannel() {
        // Reads channel_id from the cached entry, with the same "unknown" fallback; e.g. the entry
        // above gives "a".
        String channelId = "unknown";
        if (mChannelInfosJson != null && mChannelInfosJson.has("channel_id")) {
            channelId = mChannelInfosJson.optString("channel_id", "unknown");
        }
        return channelId;
    }

    /**
     * 获取当前手机的屏幕分辨率
     *
     * @return
     */
    public String getScreenResolution() {
        // Uses the Context's current display metrics, so width and height follow the present
        // orientation; 1080 by 2340 pixels gives "1080x2340".
        LogUtil.i("RUM", "Device [getScreenResolution] start");
        String deviceInfoScreenResolution = "unknown";
        if (mContext == null) {
            LogUtil.w("RUM", "Device [getScreenResolution] mContext error");
        } else {
            DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
            if (dm != null) {
                int screenWidth = dm.widthPixels;
                int screenHeight = dm.heightPixels;
                deviceInfoScreenResolution = screenWidth + "x" + screenHeight;
            }
        }
        return deviceInfoScreenResolution;
    }

    /**
     * 获取总共内存大小
     *
     * @return
     */
    public double getTotalMemory() {
        // Returns total RAM in MB from the first /proc/meminfo line, or 0 if the file cannot be
        // read or parsed.
        LogUtil.i("RUM", "Device [getTotalMemory] start");
        String memPath = "/proc/meminfo";
        long initial_memory = 0;
        try
        {
            FileReader fileReader = new FileReader(memPath);
            BufferedReader reader = new BufferedReader(fileReader, 8192);
            // The first line looks like "MemTotal:   3891234 kB"; splitting on whitespace puts the
            // kB number at index 1, and dividing by 1024 gives 3800 MB with integer truncation.
            initial_memory = Integer.valueOf(reader.readLine().split("\\s+")[1]).longValue() / 1024;//获得系统总内存
            reader.close();
        }
        catch (IOException e)
        {
            LogUtil.w("RUM", "Device [getTotalMemory] IOException=" + e.toString());
        }
        catch (Exception e)
        {
            LogUtil.w("RUM", "Device [getTotalMemory] Exception=" + e.toString());
        }
        return initial_memory;
    }

    /**
     * 获取当前手机的ROM总容量
     *
     * @return
     */
    @SuppressLint("WrongConstant")
    public int getTotalSize()
    {
        // Returns external storage size in whole MB, or -1 when it is not mounted or StatFs fails.
        LogUtil.i("RUM", "Device [getTotalSize] start");
        int totalSize = -1;
        try
        {
            File path_ExternalStorage = Environment.getExternalStorageDirectory();
            // The StatFs is built before the mounted check, so a failure here also ends in -1
            // through the catch.
            StatFs statFs_ExternalStorage = new StatFs(path_ExternalStorage.getAbsolutePath());
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
            {
                long blockSize = 0;
                long totalSize_ExternalStorage = 0;
                // The long-returning StatFs getters exist from API 18; API 17 and lower use the
                // int versions.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1)
                {
                    blockSize = statFs_ExternalStorage.getBlockSize();
                    totalSize_ExternalStorage = statFs_ExternalStorage.getBlockCount();
                }
                else
                {
                    blockSize = statFs_ExternalStorage.getBlockSizeLong();
                    totalSize_ExternalStorage = statFs_ExternalStorage.getBlockCountLong();
                }
                // The block product is computed in long before the double divisions. Example:
                // 4096-byte blocks times 1,000,000 blocks is 4,096,000,000 bytes, / 1024 / 1024 =
                // 3906.25, truncated to 3906.
                totalSize = (int) (blockSize * totalSize_ExternalStorage / 1024.0 / 1024.0);/*mb*/
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            LogUtil.i("RUM", "Device [getTotalSize] Exception=" + ex.toString());
        }
        return totalSize;
    }


    /**
     * 获取当前手机的ROM可用容量
     *
     * @return
     */
    @SuppressLint("WrongConstant")
    public double getAvailableSize()
    {
        // Same computation as getTotalSize but over available blocks; the int MB result is widened
        // on return, so 3906 becomes 3906.0 and -1 becomes -1.0.
        LogUtil.i("RUM", "DiInfo [getAvailableSize] start");
        int availableSize = -1;
        try
        {
            File path_ExternalStorage = Environment.getExternalStorageDirectory();
            StatFs statFs_ExternalStorage = new StatFs(path_ExternalStorage.getAbsolutePath());
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
            {
                long blockSize = 0;
                long remainingBlock_ExternalStorage = 0;
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1)
                {
                    blockSize = statFs_ExternalStorage.getBlockSize();
                    remainingBlock_ExternalStorage = statFs_ExternalStorage.getAvailableBlocks();
                }
                else
                {
                    blockSize = statFs_ExternalStorage.getBlockSizeLong();
                    remainingBlock_ExternalStorage = statFs_ExternalStorage.getAvailableBlocksLong();
                }
                availableSize = (int) (blockSize * remainingBlock_ExternalStorage / 1024.0 / 1024.0);/*mb*/
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            LogUtil.i("RUM", "Device [getAvailableSize] Exception=" + ex.toString());
        }
        return availableSize;
    }

    /**
     * 获取 CPU 频率
     *
     * @return
     */
    public int getCPUFreqKHz() {
        // Returns the highest current frequency in kHz across cores, read from each core's
        // scaling_cur_freq, or -1 when no core's file gives a number.
        LogUtil.i("RUM", "Device [getCPUFreqKHz] start");
        int frequencyKHz = -1;
        try {
            int cores = getNumberOfCPUCores();
            if (cores > 0) {
                for (int i = 0; i < cores; i++) {
                    // Cores are numbered 0 to cores-1; a core without this file is skipped.
                    String filename = SYM_DEVICES_SYSTEM_CPU + "cpu" + i + "/cpufreq/scaling_cur_freq";
                    File cpuInfoMaxFreqFile = new File(filename);
                    if (cpuInfoMaxFreqFile.exists()) {
                        byte[] buffer = new byte[128];
                        FileInputStream stream = new FileInputStream(cpuInfoMaxFreqFile);
                        try {
                            stream.read(buffer);
                            // Only the leading digits are kept: "1804800\n" stops at the newline,
                            // giving 1804800 kHz. A parse error for one core is caught here, so
                            // the loop moves on to the next core.
                            int endIndex = 0;
                            //Trim the first number out of the bytes and return it as an Integer
                            while (buffer[endIndex] >= '0' && buffer[endIndex] <= '9'
                                    && endIndex < buffer.length) endIndex++;

                            String str = new String(buffer, 0, endIndex);
                            Integer freqBound = Integer.parseInt(str);
                            // Keeps the maximum: cores at 1804800 and 2419200 give 2419200.
                            if (freqBound > frequencyKHz) {
                                frequencyKHz = freqBound;
                            }
                        } catch (NumberFormatException e) {
                            LogUtil.w("RUM", "Device [getCPUMaxFreqKHz] NumberFormatException=" + e.toString());
                            e.printStackTrace();
                        } catch (Exception e) {
                            LogUtil.w("RUM", "Device [getCPUMaxFreqKHz] Exception=" + e.toString());
                            e.printStackTrace();
                        } finally {
                            // close can throw IOException, which leaves this inner try and is
                            // caught by the outer one, setting the whole result to -1.
                            stream.close();
                        }
                    }
                }
            }
        } catch (IOException e) {
            LogUtil.w("RUM", "Device [getCPUMaxFreqKHz] IOException=" + e.toString());
            e.printStackTrace();
            frequencyKHz = -1;
        } catch (Exception e) {
            LogUtil.w("RUM", "Device [getCPUMaxFreqKHz] Exception2=" + e.toString());
            e.printStackTrace();
            frequencyKHz = -1;
        }
        return frequencyKHz;
    }

    /**
     * 获取芯片平台
     *
     * @return
     */
    public String getPlatform() {
        // Reads the hidden ro.board.platform system property by reflection, null if that fails;
        // the static get ignores the receiver argument.
        LogUtil.i("RUM", "Device [getPlatform] start");
        String deviceInfoPlatform = null;
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Object platformObj = c.getMethod("get", String.class).invoke(c, "ro.board.platform");
            if (platformObj != null) {
                deviceInfoPlatform = (String) platformObj;
            }
        } catch (Exception e) {
            LogUtil.w("RUM", "Device [getPlatform] Exception=" + e.toString());
            e.printStackTrace();
        }

        // For "mtk" or "mrvl" the board value is replaced by Build.HARDWARE.
        if ("mtk".equals(deviceInfoPlatform) || "mrvl".equals(deviceInfoPlatform)) {
            deviceInfoPlatform = Build.HARDWARE;
        } else if (deviceInfoPlatform != null && deviceInfoPlatform.contains("exynos")) {
            // When the board value mentions "exynos" and Build.HARDWARE does too, the result
            // becomes HARDWARE from "exynos" onward, dropping any prefix; otherwise the board
            // value is kept.
            String tInfo = Build.HARDWARE;
            if (!TextUtils.isEmpty(tInfo) && tInfo.contains("exynos")) {
                int index = tInfo.indexOf("exynos");
                if (index < tInfo.length()) {
                    deviceInfoPlatform = tInfo.substring(index, tInfo.length());
                }
            }
        }
        return deviceInfoPlatform;
    }

    /**
     * 启动线程，按探测间隔定期采集 CPU 使用率
     */
    public void getProcessCpuRate() {
        // Starts at most one sampler thread per Device, guarded by mExecTop; later calls only log.
        // The thread loops forever.
        LogUtil.i("RUM", "Device [getProcessCpuRate] start");
        if (!mExecTop) {
            LogUtil.i("RUM", "Device [getProcessCpuRate] 创建新线程");
            mExecTop = true;
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (true) {
                        // Each round samples usage, reports it under app_cpu_usage and passes it
                        // to CpuUtil.countCpu, then sleeps.
                        float cpuUsage = CpuUtil.getCpuUsage();
                        Rum.sharedInstance().make_rum_pair("app_cpu_usage", cpuUsage);
                        CpuUtil.countCpu(cpuUsage);
                        try {
                            // The interval is read again every round in seconds, so a config
                            // change applies to the next sleep; 5 sleeps 5000 ms. Only this read
                            // and the sleep are inside the try, so an exception from them is
                            // logged and the loop goes on.
                            int probeInterval = ConfigProxy.sConfigData.getEpiProbeInterval();
                            LogUtil.i("RUM", "Device [getProcessCpuRate] probeInterval=" + probeInterval);
                            Thread.sleep(probeInterval * 1000);
                        } catch (Exception ex) {
                            LogUtil.i("RUM", "Device [getProcessCpuRate] Exception2=" + ex.toString());
                            ex.printStackTrace();
                        }
                    }
                }
            });
            thread.setName("execTop");
            thread.start();
        }
    }

    // 获取系统属性
    public String getSystemProperty(String key, String defaultValue) {

        // Calls the hidden SystemProperties.get(key, default) by reflection; the default comes
        // back both when the property is unset and when reflection fails.
        String value = defaultValue;

        try {

            Class<?> clz = Class.forName("android.os.SystemProperties");

            Method get = clz.getMethod("get", String.class, String.class);

            value = (String) get.invoke(clz, key, defaultValue);

        } catch (Exception e) {
            LogUtil.w("RUM", "Device [getSystemProperty] Exception=" + e.toString());
            e.printStackTrace();
        }

        LogUtil.w("RUM", "Device [getSystemProperty] " + key + " = " + value);

        return value;

    }

    // 判断 CPU 类型（ARM 或 x86）
    public String getCPUType() {
        // Any ABI string containing x86, such as x86_64, gives "x86"; anything else, including a
        // failed lookup, gives "ARM".
        String result = "ARM";

        String m_CPUAbi = getSystemProperty("ro.product.cpu.abi","ARM");
        if(m_CPUAbi.contains("x86")){
            result = "x86";
        }
        return result;
    }

    /**
     * ELF identification layout per the ELF standard: the first 16 bytes of the file, where index
     * 4 holds the class and class 2 marks 64-bit objects.
     */
    private static final int EI_CLASS = 4;

    private static final int ELF_HEADER_LENGTH = 16;

    private static final int ELFCLASS64 = 2;

    /**
     * Returns exactly the first 16 bytes of the file, or null when it is missing, shorter or
     * unreadable, so callers can index position 4 safely. A single read call is used, so a short
     * read also gives null.
     */
    private byte[] readELFHeadrIndentArray(File libFile) {
        if (libFile == null || !libFile.exists()) {
            return null;
        }
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(libFile);
            if (fis != null) {
                byte[] elfIndent = new byte[ELF_HEADER_LENGTH];
                int readLen = fis.read(elfIndent, 0, ELF_HEADER_LENGTH);
                if (readLen != ELF_HEADER_LENGTH) {
                    LogUtil.e("Device", "Device [readELFHeadrIndentArray] Error: e_indent lenght should be " + ELF_HEADER_LENGTH + ", but actual is " + readLen);
                    return null;
                } else {
                    return elfIndent;
                }
            }
        } catch (Throwable throwable) {
            LogUtil.w("Device", "Device [readELFHeadrIndentArray] Throwable=" + throwable.toString());
            throwable.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception ex) {
                    LogUtil.w("Device", "Device [readELFHeadrIndentArray] Exception=" + ex.toString());
                    ex.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Returns 64 as soon as one of three checks succeeds, in this order: a non-empty abilist64
     * property, an arch64 first line in /proc/cpuinfo, a 64-bit libc; otherwise 32. The context is
     * only checked for null, which gives -1.
     */
    public int getArchType(Context context) {
        if (context == null) {
            return -1;
        }
        int CPU_ARCHITECTURE_TYPE_64 = 64;
        int CPU_ARCHITECTURE_TYPE_32 = 32;
        String CPU_ARCHITECTURE_KEY_64 = "ro.product.cpu.abilist64";
        // The empty default makes a missing property count as length 0, that is, not 64-bit.
        if (getSystemProperty(CPU_ARCHITECTURE_KEY_64, "").length() > 0) {
            LogUtil.i("RUM", "Device [getArchType] CPU arch is 64bit");
            return CPU_ARCHITECTURE_TYPE_64;
        }

        if (isCPUInfo64()) {
            LogUtil.i("RUM", "Device [getArchType] CPU arch isCPUInfo64");
            return CPU_ARCHITECTURE_TYPE_64;
        }

        if (isLibc64()) {
            LogUtil.i("RUM", "Device [getArchType] CPU arch isLibc64");
            return CPU_ARCHITECTURE_TYPE_64;
        }
        LogUtil.i("RUM", "Device [getArchType] return cpu DEFAULT 32bit!");
        return CPU_ARCHITECTURE_TYPE_32;
    }

    /**
     * Checks the ELF class of /system/lib/libc.so first and then /system/lib64/libc.so; true when
     * either is 64-bit.
     */
    private boolean isLibc64() {
        String SYSTEM_LIB_C_PATH = "/system/lib/libc.so";
        String SYSTEM_LIB_C_PATH_64 = "/system/lib64/libc.so";
        File libcFile = new File(SYSTEM_LIB_C_PATH);
        if (libcFile != null && libcFile.exists() == true) {
            byte[] indent = readELFHeadrIndentArray(libcFile);
            if (indent != null && indent[EI_CLASS] == ELFCLASS64) {
                LogUtil.i("RUM", "Device [isLibc64] " + SYSTEM_LIB_C_PATH + " is 64bit");
                return true;
            }
        }
        libcFile = new File(SYSTEM_LIB_C_PATH_64);
        if (libcFile != null && libcFile.exists() == true) {
            byte[] indent = readELFHeadrIndentArray(libcFile);
            if (indent != null && indent.length > EI_CLASS && indent[EI_CLASS] == ELFCLASS64) {
                LogUtil.i("RUM", "Device [isLibc64] " + SYSTEM_LIB_C_PATH_64 + " is 64bit");
                return true;
            }
        }
        return false;
    }

    /**
     * Reads only the first line of /proc/cpuinfo; lowercasing lets "AArch64" match "arch64". Any
     * read error gives false.
     */
    private boolean isCPUInfo64() {
        boolean isBit64 = false;
        final File cpuinfo = new File("/proc/cpuinfo");
        if (cpuinfo != null && cpuinfo.exists()) {
            InputStream inputStream = null;
            BufferedReader inputStreamReader = null;
            try {
                inputStream = new FileInputStream(cpuinfo);
                inputStreamReader = new BufferedReader(new InputStreamReader(inputStream), 512);
                String line = inputStreamReader.readLine();
                if (!TextUtils.isEmpty(line) && line.toLowerCase(Locale.US).contains("arch64")) {
                    isBit64 = true;
                    LogUtil.i("RUM", "Device [isCPUInfo64] /proc/cpuinfo contains is arch64");
                } else {
                    LogUtil.i("RUM", "Device [isCPUInfo64] /proc/cpuinfo is not arch64");
                }
            } catch (Throwable throwable) {
                LogUtil.w("Device", "Device [isCPUInfo64] /proc/cpuinfo error = " + throwable.toString());
                throwable.printStackTrace();
                isBit64 = false;
            } finally {
                if (inputStreamReader != null) {
                    try {
                        inputStreamReader.close();
                    } catch (Exception ex) {
                        LogUtil.w("Device", "Device [isCPUInfo64] Exception = " + ex.toString());
                        ex.printStackTrace();
                    }
                }
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Exception ex) {
                        LogUtil.w("Device", "Device [isCPUInfo64] Exception2 = " + ex.toString());
                        ex.printStackTrace();
                    }
                }
            }
        }
        return isBit64;
    }

    /**
     * Returns the text after the first colon on the first /proc/cpuinfo line containing
     * "Hardware", leading space included, e.g. "Hardware\t: abc" gives " abc"; "" when no such
     * line exists or the file cannot be read.
     */
    public String getCpuHardware(){
        LogUtil.i("Device [getCpuInfo] start");
        BufferedReader reader;
        //定义读取文件的路径
        String filePath = "/proc/cpuinfo";
        List<String> cpuInfo = new ArrayList<String>();    //定义数组来存放结果
        try {
            FileReader fr = new FileReader(filePath);
            //按行读取文件内容
            reader = new BufferedReader(fr, 8192);
            String lineTxt = null;
            while ((lineTxt = reader.readLine()) != null) {
                //循环写入每行内容在数组中
                cpuInfo.add(lineTxt);
            }
            reader.close(); //关闭阅读器
        } catch (IOException e) {
            LogUtil.w("Device [getCpuInfo] IOException=" + e.toString());
            e.printStackTrace();
        } catch (Exception e) {
            LogUtil.w("Device [getCpuInfo] Exception=" + e.toString());
            e.printStackTrace();
        }
        for (String string : cpuInfo) {
            if (!string.contains("Hardware")) {
                continue;
            }
            // If the value itself holds colons, only the part between the first and second colon
            // is returned.
            String[] infos = string.split(":");
            if (infos.length >= 2) {
                return infos[1];
            }
        }
        return  "";
    }

    /**
     * 获取基础 SDK 版本
     */
    public String getBaseVersion() {
        // Calls a static getBaseVersion on a class looked up by name; if the class is absent or
        // the call fails, "unknown" is returned.
        LogUtil.i("Device [getBaseVersion] start");
        String baseVersion = "unknown";
        try {
            Class<?> loaderClass = Class.forName("com.netease.ntunisdk.base.SdkMgr");
            Method mMethod = loaderClass.getDeclaredMethod("getBaseVersion");
            baseVersion = (String) mMethod.invoke(loaderClass);
            LogUtil.i("Device [startCrashHandle] baseVersion =" + baseVersion);
        } catch (ClassNotFoundException e) {
            LogUtil.w("Device [setBaseVersion] ClassNotFoundException=" + e);
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            LogUtil.w("Device [setBaseVersion] NoSuchMethodException=" + e);
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            LogUtil.w("Device [setBaseVersion] IllegalArgumentException=" + e);
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            LogUtil.w("Device [setBaseVersion] IllegalAccessException=" + e);
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            LogUtil.w("Device [setBaseVersion] InvocationTargetException=" + e);
            e.printStackTrace();
        } catch (Exception e) {
            LogUtil.w("Device [setBaseVersion] Exception=" + e);
            e.printStackTrace();
        }
        return baseVersion;
    }

    public String isContainSD() {
        // Returns the mounted state of external storage as the string "true" or "false", not a
        // boolean.
        LogUtil.i("Device [isContainSD] start");
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return "true";
        } else {
            return "false";
        }

    }

    /**
     * 获取版本信息
     *
     * @return
     */
    public String getVersionCode(Context context) {
        // Returns the app's integer versionCode as a string, 42 as "42", or "unknown" on a null
        // context or failed lookup.
        LogUtil.i("Device [getVersionCode] start");
        String versionCodeInfo = "unknown";
        if (context == null) {
            LogUtil.i("Device [getVersionCode] context error");
        } else {
            PackageManager pm = context.getPackageManager();
            try {
                PackageInfo pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
                versionCodeInfo = "" + pi.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                LogUtil.w("Device [getVersionCode] NameNotFoundException=" + e.toString());
                e.printStackTrace();
            } catch (Exception e) {
                LogUtil.w("Device [getVersionCode] NameNotFoundException=" + e.toString());
                e.printStackTrace();
            }
        }
        return versionCodeInfo;
    }

    public String getNetType() {
        // Returns "" only when there is no Context; otherwise "WIFI", "RADIO" for mobile data, or
        // "UNKNOWN" for other types, no active network or an exception.
        LogUtil.i("Device [getNetType] start");
        String netType = "";
        if (mContext == null) {
            LogUtil.i("Device [getNetType] context error");
        } else {
            try {
                ConnectivityManager connMgr = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
                if (networkInfo != null) {
                    if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                        netType = "WIFI";
                    } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                        netType = "RADIO";
                    } else {
                        netType = "UNKNOWN";
                    }
                } else {
                    netType = "UNKNOWN";
                }
            } catch (Exception e) {
                LogUtil.w("Device [getNetType] Exception=" + e.toString());
                e.printStackTrace();
                netType = "UNKNOWN";
            }
        }

        return netType;
    }

    /**
     * 获取指定存储的总容量（GB，保留三位小数）
     *
     * @return
     */
    @SuppressLint("WrongConstant")
    public double getTotalSize(StatFs statFs, String state, boolean isContainSD) {
        // Works on a caller-supplied StatFs and state: the size is computed when the state is
        // mounted or isContainSD is true, else -1. The result is in GB, rounded half-up to three
        // decimals.
        LogUtil.i("Device [getTotalSize] start");
        double totalSize = -1;
        if (Environment.MEDIA_MOUNTED.equals(state) || isContainSD) {
            long blockSize = 0;
            long totalSize_ExternalStorage = 0;
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                blockSize = statFs.getBlockSize();
                totalSize_ExternalStorage = statFs.getBlockCount();
            } else {
                blockSize = statFs.getBlockSizeLong();
                totalSize_ExternalStorage = statFs.getBlockCountLong();
            }
            // Example: 4096-byte blocks times 15,000,000 blocks is 61,440,000,000 bytes, divided
            // by 1024 three times is about 57.2205, rounded to 57.22.
            totalSize = (blockSize * totalSize_ExternalStorage / 1024.0 / 1024.0 / 1024.0);/*G*/
            // new BigDecimal(double) keeps the exact binary value, so setScale rounds that value
            // rather than its printed form.
            BigDecimal tBigDecimal = new BigDecimal(totalSize);
            totalSize = tBigDecimal.setScale(3, BigDecimal.ROUND_HALF_UP).doubleValue();
        }
        return totalSize;
    }

    /**
     * 获取指定存储的可用容量（GB，保留三位小数）
     *
     * @return
     */
    @SuppressLint("WrongConstant")
    public double getAvailableSize(StatFs statFs, String state, boolean notCheckSD) {
        // Same as the total variant but over available blocks; notCheckSD true skips the mounted
        // requirement, otherwise an unmounted state gives -1.
        LogUtil.i("Device [getAvailableSize] start");
        double availableSize = -1;
        if (Environment.MEDIA_MOUNTED.equals(state) || notCheckSD) {
            long blockSize = 0;
            long remainingBlock_ExternalStorage = 0;
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                blockSize = statFs.getBlockSize();
                remainingBlock_ExternalStorage = statFs.getAvailableBlocks();
            } else {
                blockSize = statFs.getBlockSizeLong();
                remainingBlock_ExternalStorage = statFs.getAvailableBlocksLong();
            }
            availableSize = (blockSize * remainingBlock_ExternalStorage / 1024.0 / 1024.0 / 1024.0);/*G*/
            BigDecimal tBigDecimal = new BigDecimal(availableSize);
            availableSize = tBigDecimal.setScale(3, BigDecimal.ROUND_HALF_UP).doubleValue();
        }
        return availableSize;
    }
}
