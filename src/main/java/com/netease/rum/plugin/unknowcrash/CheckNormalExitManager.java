/*
 * Works out how the app's previous process ended, and keeps a record of the current run so that
 * the next launch can do the same. init reads the JSON record saved in the files directory and
 * classifies the earlier exit with checkLastTimeExit, using crash mark files, system exit reasons,
 * memory pressure and battery state. Unknown and memory-related exits are uploaded, and then the
 * record is reset for this run. Once init, refreshStartTime and setEnable(true) have all run, this
 * singleton Thread stamps a start time and writes a heartbeat once per second. Foreground changes,
 * normal exit, shutdown broadcasts and terminal all update the same shared mStatus record.
 */
package com.netease.rum.plugin.unknowcrash;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Debug;
import android.os.SystemClock;
import android.text.TextUtils;

import com.netease.rum.GlobalParams;
import com.netease.rum.Rum;
import com.netease.rum.nativeInterface.NativeInterface;
import com.netease.rum.plugin.AppLifeCallback;
import com.netease.rum.plugin.PeriodLifeProxy;
import com.netease.rum.plugin.memory.memory_advice.MemoryAdvisor;
import com.netease.rum.util.Device;
import com.netease.rum.util.EmulatorDetector;
import com.netease.rum.util.LogUtil;
import com.netease.rum.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * 异常退出检测逻辑
 */
public class CheckNormalExitManager extends Thread implements AppLifeCallback {
    /**
     * Tag placed in upload file names, which take the form
     * "<millis>_unexpected_crash_android.exc".
     */
    public static final String FILETAG = "unexpected_crash";
    /**
     * The singleton is created eagerly, so there is only one Thread object per process and it can
     * be started at most once.
     */
    private static final CheckNormalExitManager MANAGER = new CheckNormalExitManager();
    private final String FILENAME = "RumCheckNormalExit.txt";
    /**
     * Record of the current run. Every writeInfo call rewrites the file from this object, while
     * the previous run is loaded into a separate model by initData.
     */
    private CheckNormalExitModel mStatus = new CheckNormalExitModel();
    private Context mContext;
    private String mPath;
    private boolean mRunning;
    /**
     * Memory advice is polled on every second loop iteration, which is about every 2 s given the 1
     * s sleep in run.
     */
    private final int mCheckMemoryInterval = 2;
    private final int mBackgroundInterval = 10;
    /**
     * Set only after init gets past the debug and emulator check; nearly every public method is a
     * no-op while it is false.
     */
    private boolean isInit;
    private boolean isEnable = false;
    /**
     * Records that refreshStartTime was asked for, so a later setEnable(true) can start
     * monitoring.
     */
    private boolean isUse = false;
    /**
     * Last state polled by run; it stays null until the first poll.
     */
    private MemoryAdvisor.MemoryState memoryState;

    private CheckNormalExitManager() {}

    public static CheckNormalExitManager getInstance() {
        return MANAGER;
    }

    /**
     * 仅调用一次，配置当前状态
     */
    public void init(Context context) {
        // Repeated calls do nothing once init has succeeded. An early return for a debug build or
        // an emulator leaves isInit false, so monitoring never starts in that process.
        if(!isInit) {
            // mContext must be assigned before isDebugModel, which reads it.
            mContext = context.getApplicationContext();
            mPath = context.getFilesDir().getAbsolutePath();
            boolean isDebugModel = isDebugModel();
            boolean isEmulator = EmulatorDetector.detectLocal(mContext);
            LogUtil.i("RUM", "CheckNormalExitManager [init] isDebug or isEmulator:" + isDebugModel +"_"+ isEmulator);
            if(isEmulator || isDebugModel){
                return;
            }
            File infoFile = new File(mPath, FILENAME);

            if (infoFile.exists()) {
                String info = Util.file2Str(mPath, FILENAME);
                LogUtil.i("RUM", "CheckNormalExitManager [init] info:" + info);
                if (!TextUtils.isEmpty(info)) {
                    try {
                        JSONObject infoJson = new JSONObject(info);
                        CheckNormalExitModel checkNormalExitModel = initData(infoJson);
                        // The previous run must be classified before getReadyThisTime overwrites
                        // the same file with this run's record.
                        checkLastTimeExit(checkNormalExitModel);
                        getReadyThisTime();
                    } catch (Throwable e) {
                        //防止文件写入中断
                        firstInit();
                        e.printStackTrace();
                        LogUtil.i("RUM", "CheckNormalExitManager [str2File] Exception=" + e.toString());
                    }
                } else {
                    // An empty file is treated like a missing record: nothing is classified and
                    // nothing is written yet.
                    firstInit();
                }
            } else {
                // With no earlier record there is nothing to classify. The empty file created here
                // sends the next launch down the read path.
                firstInit();
                try {
                    infoFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // run polls MemoryAdvisor, so it is initialised here before monitoring can start.
            MemoryAdvisor.getInstance().init(context);

            ShutdownBroadcastReceiver shutdownBroadcastReceiver = new ShutdownBroadcastReceiver();
            // Registered on the application context, so the receiver lives for the rest of the
            // process.
            mContext.registerReceiver(shutdownBroadcastReceiver, new IntentFilter(Intent.ACTION_SHUTDOWN));

            isInit = true;
            LogUtil.i("RUM", "CheckNormalExitManager [init] finish");
        }
    }

    private void getReadyThisTime() {
        // exitType goes back to 0 so the next launch's rules start unclassified. startTime stays
        // empty until refreshStartTime fills it, so a run that never starts monitoring is not
        // classified.
        mStatus.exitType = 0;
        mStatus.lastTime = System.currentTimeMillis();
        mStatus.startTime = "";
        mStatus.transId = GlobalParams.transid;
        LogUtil.i("RUM", "CheckNormalExitManager [getReadyThisTime] finish");
        writeInfo();
    }

    /**
     * The opt getters return defaults for missing keys (0, false, "", and NaN for optDouble), so a
     * partial record still loads without throwing.
     */
    private CheckNormalExitModel initData(JSONObject json) {
        CheckNormalExitModel status = new CheckNormalExitModel();
        try {
            LogUtil.i("RUM", "CheckNormalExitManager [initData] start");
            status.systemLaunchTime = json.optLong("systemLaunchTime");
            status.startTime = json.optString("startTime");
            status.isAppForeground = json.optBoolean("isAppForeground");
            status.isRecentKill = json.optBoolean("isRecentKill");
            status.exitTime = json.optString("exitTime");
            status.exitType = json.optInt("exitType");
            status.curMemory = json.optLong("curMemory");
            status.systemTotalMemory = json.optLong("systemTotalMemory");
            status.freeMemory = json.optLong("freeMemory");
            // The key is "lasttime" in lower case, and it must match the key writeInfo uses.
            status.lastTime = json.optLong("lasttime");
            status.isCharge = json.optBoolean("isCharge");
            status.power = json.optDouble("power");
            status.transId = json.optString("transId");
            status.memoryWarnTime = json.optLong("memoryWarnTime");
            status.isMemoryWarn = json.optBoolean("isMemoryWarn");
            status.pid = json.optLong("pid");
            LogUtil.i("RUM", "CheckNormalExitManager [initData] finish");
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return status;
    }

    /**
     * Returns true if the manifest debuggable flag is set or a debugger is attached. If the
     * PackageManager lookup fails, only the debugger check counts.
     */
    private boolean isDebugModel() {
        boolean debuggable = false;
        PackageManager pm = mContext.getPackageManager();
        try {
            ApplicationInfo appinfo = pm.getApplicationInfo(mContext.getPackageName(), 0);
            debuggable = (0 != (appinfo.flags & ApplicationInfo.FLAG_DEBUGGABLE));
        } catch (Throwable e) {
            e.printStackTrace();
        }
        boolean isdebug = Debug.isDebuggerConnected();
        return debuggable || isdebug;
    }

    /**
     * Unlike getReadyThisTime, this neither writes the file nor resets exitType.
     */
    private void firstInit() {
        mStatus.startTime = "";
        mStatus.lastTime = System.currentTimeMillis();
        mStatus.transId = GlobalParams.transid;
        LogUtil.i("RUM", "CheckNormalExitManager [firstInit] " + mStatus.toString());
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
        // Nothing is recorded here; the exit state changes only through the other callbacks and
        // methods.
        LogUtil.e("CheckNormalExitManager [onActivityDestroy ]");
    }

    @Override
    public void run() {
        long interval = 0;
        // terminal sets mRunning to false before interrupting. An interrupt during sleep is caught
        // below, which clears the flag, so mRunning is what actually ends the loop.
        while (mRunning && !interrupted()) {
            interval++;

            // Heartbeat that is at most about 1 s stale when the process dies; the ANR and memory
            // checks on the next launch measure against it.
            mStatus.lastTime = System.currentTimeMillis();

            mStatus.power = Device.getInstance().getBatteryLevelInfo();
            mStatus.isCharge = Device.getInstance().getBatteryIsCharge();

            if (interval % mCheckMemoryInterval == 0) {
                //查询内存告警
                memoryState = MemoryAdvisor.getMemoryState(MemoryAdvisor.getInstance().getAdvice());
                LogUtil.d("CheckNormalExitManager [getMemoryAdvice] " + memoryState.toString());
                // Only CRITICAL counts as a warning. memoryWarnTime is refreshed on each poll
                // while the state is critical and reset to 0 otherwise.
                mStatus.isMemoryWarn = memoryState.equals(MemoryAdvisor.MemoryState.CRITICAL);
                if (mStatus.isMemoryWarn) {
                    mStatus.memoryWarnTime = System.currentTimeMillis();
                } else {
                    mStatus.memoryWarnTime = 0L;
                }
            }
            // The whole record is rewritten every second, so the file reflects the last heartbeat.
            writeInfo();
            try {
                sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns null until run has completed its first memory poll.
     */
    public MemoryAdvisor.MemoryState getMemoryAdvice() {
        if (memoryState == null) {
            return null;
        }
        LogUtil.d("CheckNormalExitManager [getMemoryAdvice] " + memoryState.toString());
        return memoryState;
    }

    public void setNormalExit() {
        if (!isInit) {
            return;
        }

        long exit_time = System.currentTimeMillis();
        // exitTime is text such as "yyyy-MM-dd HH:mm:ss" followed by the zone offset, for example
        // "+0800".
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        Date exit_date = new Date(exit_time);
        String time = formatter.format(exit_date);

        DateFormat dateFormat = new SimpleDateFormat("Z", Locale.ENGLISH);
        String timeZone = dateFormat.format(new Date());

        mStatus.exitTime = time + " " + timeZone;
        // startTime is kept, so the next launch still classifies this exit; USER_EXIT_TYPE stops the
        // ANR, memory, power and unknown rules, but a crash mark can still override it.
        mStatus.exitType = CheckNormalExitModel.USER_EXIT_TYPE;
        LogUtil.i("CheckNormalExitManager [refreshStartTime ] app normal exit");
        writeInfo();
    }

    /**
     * Synchronised with refreshStartTime and terminal. If a start was already requested, enabling
     * starts monitoring at once.
     */
    public synchronized void setEnable(boolean enable) {
        this.isEnable = enable;
        LogUtil.i("RUM", "CheckNormalExitManager [setEnable] isInit_isUse_isEnable" + isInit+"_"+isUse+"_"+isEnable);
        if (isUse) {
            refreshStartTime();
        }
    }

    /**
     * Starting needs init, a request and enablement, in either order. For example, setEnable(true)
     * followed by refreshStartTime starts here, while refreshStartTime followed by setEnable(true)
     * starts through setEnable.
     */
    public synchronized void refreshStartTime() {
        LogUtil.i("RUM", "CheckNormalExitManager [refreshStartTime] isInit_isEnable_mRunning" + isInit+"_"+isEnable+"_"+mRunning);
        if (isInit) {
            isUse = true;
            if (!isEnable) {
                return;
            }
            // The guard keeps start() from being called twice on this Thread: while it is running,
            // and after terminal has ended it, since a Thread runs only once.
            if (mRunning || getState() != State.NEW) {
                return;
            }
            mRunning = true;
            // The native hook receives the same files directory in which checkLastTimeExit later
            // looks for app_exit.temp and the mark files.
            NativeInterface.hookAppExit(mPath);
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            Date start_date = new Date();
            String time = formatter.format(start_date);
            DateFormat dateFormat = new SimpleDateFormat("Z", Locale.ENGLISH);
            String timeZone = dateFormat.format(new Date());
            // The pid is saved so the next launch can match system exit reasons and
            // memory_crash.temp against this process.
            mStatus.pid = android.os.Process.myPid();
            // A non-empty startTime in the saved record is what makes the next launch classify
            // this run.
            mStatus.startTime = time + " " + timeZone;
            LogUtil.i("CheckNormalExitManager [refreshStartTime ] app start:" + mStatus.startTime);
            writeInfo();
            setName("CheckNormalExit");
            start();
            LogUtil.i("RUM", "CheckNormalExitManager [refreshStartTime] finish");
        }
    }

    public synchronized void terminal() {
        LogUtil.i("CheckNormalExitManager [terminal ] ");
        if (mRunning) {
            mRunning = false;
            interrupt();
            LogUtil.i("CheckNormalExitManager [terminal ] mRunning stop ");
        }
        if (isInit) {
            // An empty startTime makes the next launch skip classification of this run entirely.
            mStatus.startTime = "";
            writeInfo();
            LogUtil.i("CheckNormalExitManager [terminal ] reset ");
        }
        // After this, refreshStartTime does not start monitoring again in this process.
        isEnable = false;
    }

    @Override
    public void isAppForeground(boolean isForeground) {
        if (!isInit) {
            LogUtil.i("CheckNormalExitManager [isAppForeground] not init");
            return;
        }
        if (isForeground) {
            if (mStatus == null) {
                return;
            }
            mStatus.isAppForeground = true;
            LogUtil.i("CheckNormalExitManager [onForeground ]");
        } else {
            if (mStatus == null) {
                return;
            }
            mStatus.isAppForeground = false;
            LogUtil.i("CheckNormalExitManager [onBackground ]");
        }
        writeInfo();
    }

    /**
     * Boot time in wall-clock milliseconds, for example now 1,000,000 minus 300,000 ms since boot
     * gives 700,000.
     */
    private long bootTime() {
        return System.currentTimeMillis() - SystemClock.elapsedRealtime();
    }

    /**
     * Precedence for a foreground run is: app_exit.temp gives user exit, then a Java crash mark,
     * then a native crash mark, then ANR, memory, low battery and finally unknown.
     */
    private void checkLastTimeExit(CheckNormalExitModel status) {
        LogUtil.d("RUM", "CheckNormalExitManager [checkLastTimeExit] start");
        // The mark files are read and deleted even when startTime is empty, so stale marks do not
        // carry into later launches.
        String error_mark = getErrorMark();
        if (!TextUtils.isEmpty(status.startTime)) {
            if (status.isAppForeground) {
                File file = new File(mPath + "/app_exit.temp");
                // The file's modification time becomes the exit time, and the file is deleted so
                // it counts only once.
                if (file.exists()) {
                    long exit_time = file.lastModified();
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                    Date exit_date = new Date(exit_time);
                    String time = formatter.format(exit_date);
                    DateFormat dateFormat = new SimpleDateFormat("Z", Locale.ENGLISH);
                    String timeZone = dateFormat.format(new Date());
                    status.exitTime = time + " " + timeZone;
                    status.exitType = CheckNormalExitModel.USER_EXIT_TYPE;
                    writeInfo();
                    LogUtil.d("RUM", "CheckNormalExitManager [checkLastTimeExit] by app exit");
                    file.delete();
                }
                if (checkCrash("2", error_mark)) {
                    LogUtil.d("RUM", "CheckNormalExitManager [checkLastTimeExit] JAVA_CRASH_EXIT_TYPE");
                    status.exitType = CheckNormalExitModel.JAVA_CRASH_EXIT_TYPE;
                }
                // Checked after the Java mark, so native wins when both marks are present.
                if (checkCrash("1", error_mark)) {
                    LogUtil.d("RUM", "CheckNormalExitManager [checkLastTimeExit] NATIVE_CRASH_EXIT_TYPE");
                    status.exitType = CheckNormalExitModel.NATIVE_CRASH_EXIT_TYPE;
                }
                // These rules run only while exitType is still 0, so a saved user-exit or shutdown
                // type blocks them.
                if (status.exitType == 0 && checkAnrCrash(status, error_mark)) {
                    LogUtil.d("RUM", "CheckNormalExitManager [checkLastTimeExit] ANR_EXIT_TYPE");
                    status.exitType = CheckNormalExitModel.ANR_EXIT_TYPE;
                }
                // 内存问题
                if (status.exitType == 0 && checkMemoryWarn(status)) {
                    status.exitType = CheckNormalExitModel.MEMORY_WARN_TYPE;
                }
                // 低电量
                if (status.exitType == 0 && !status.isCharge && status.power < 0.1) {
                    status.exitType = CheckNormalExitModel.REBOOT_EXIT_BY_POWER_TYPE;
                    LogUtil.d("RUM", "CheckNormalExitManager [checkLastTimeExit] REBOOT_EXIT_BY_POWER_TYPE");
                }

                if (status.exitType == 0) {
                    LogUtil.d("RUM", "CheckNormalExitManager [checkLastTimeExit] UNKNOWN_EXIT_TYPE");
                    status.exitType = CheckNormalExitModel.UNKNOWN_EXIT_TYPE;
                }
            } else {
                //无其它原因退出就归为用户后台状态下杀进程
                status.exitType = CheckNormalExitModel.USER_EXIT_BY_BACKGROUND_TYPE;
                LogUtil.d("RUM", "CheckNormalExitManager [checkLastTimeExit] USER_EXIT_BY_BACKGROUND_TYPE");
            }
            String error_type = "";

            // Maps the final type to a label for the log, and uploads only the unknown and memory
            // cases.
            switch (status.exitType) {
                case CheckNormalExitModel.NATIVE_CRASH_EXIT_TYPE:
                    error_type = "native_crash";
                    break;
                case CheckNormalExitModel.JAVA_CRASH_EXIT_TYPE:
                    error_type = "java_crash";
                    break;
                case CheckNormalExitModel.USER_EXIT_BY_BACKGROUND_TYPE:
                    error_type = "back_ground";
                    break;
                case CheckNormalExitModel.UNKNOWN_EXIT_TYPE:
                    error_type = "UNCAUGHT_EXCEPTION";
                    // Only the unknown and memory types produce an upload; the others are just
                    // logged.
                    upload(error_type, status);
                    break;
                case CheckNormalExitModel.USER_EXIT_TYPE:
                    error_type = "user_exit";
                    break;
                case CheckNormalExitModel.ANR_EXIT_TYPE:
                    error_type = "anr";
                    break;
                case CheckNormalExitModel.REBOOT_EXIT_BY_POWER_TYPE:
                    error_type = "reboot_exit_power";
                    break;
                case CheckNormalExitModel.REBOOT_EXIT_BY_UNKNOWN_TYPE:
                    error_type = "reboot_exit_unknown";
                    break;
                case CheckNormalExitModel.MEMORY_WARN_TYPE:
                    error_type = "MEMORY_WARN_TYPE";
                    upload(error_type, status);
                    break;
                default:
                    break;
            }
            LogUtil.d("RUM", error_type);
        }
        LogUtil.d("RUM", "CheckNormalExitManager [checkLastTimeExit] start===" + status.exitType);
    }

    private boolean checkMemoryWarn(CheckNormalExitModel status) {
        // Historical exit reasons exist only from API 30 (R) onwards; older devices fall through
        // to the file and advisor checks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
            // maxNum 0 asks for every recorded exit, filtered by the pid saved in the previous
            // record.
            List<ApplicationExitInfo> list = activityManager.getHistoricalProcessExitReasons(mContext.getPackageName(), (int) status.pid, 0);
            for (int i = 0; i < list.size(); i++) {
                ApplicationExitInfo info = list.get(i);
                // Only exits within 5 s of the last heartbeat count; for example, timestamp
                // 100,000 against lastTime 97,000 gives 3,000, which passes.
                if (Math.abs(info.getTimestamp() - status.lastTime) < 5000) {
                    LogUtil.d("RUM", "CheckNormalExitManager [checkMemoryWarn] Reason===" + info.getReason());
                    if (info.getReason() == ApplicationExitInfo.REASON_LOW_MEMORY) {
                        return true;
                    }
                }
            }
        }

        File memory_crash_file = new File(mPath + "/memory_crash.temp");
        // The file holds a pid and is deleted once read, so it counts only if it names the
        // previous run's process.
        if (memory_crash_file.exists()) {
            String pid = Util.file2Str(mPath, "memory_crash.temp");
            memory_crash_file.delete();
            if (!TextUtils.isEmpty(pid) && status.pid == Long.parseLong(pid)) {
                LogUtil.d("RUM", "CheckNormalExitManager [checkMemoryWarn] memory crash===");
                return true;
            }
        }

        if (status.isMemoryWarn) {
            LogUtil.d("RUM", "CheckNormalExitManager [checkMemoryWarn] memory advice===" + status.lastTime + "===" + status.memoryWarnTime);
            // For example, lastTime 100,000 with memoryWarnTime 97,000 gives 3,000 < 5,000, which
            // counts as a memory exit. When no warning was active, isMemoryWarn is false and this
            // branch is skipped.
            if (status.lastTime - status.memoryWarnTime < 5000) { //误差时间

                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Returns the first line of error_mark.temp, or "" when neither file gives one. Both files are
     * deleted after reading, so each mark is consumed by one launch.
     */
    private String getErrorMark() {
        String error_mark = "";
        File error_file = new File(mPath + "/error_mark.temp");
        File error_last_file = new File(mPath + "/error_mark_last.temp");
        if (error_file.exists()) {
            LogUtil.d("RUM", "CheckNormalExitManager [checkLastTimeExit] error_mark exists");
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new FileReader(error_file));
                error_mark = reader.readLine();
            } catch (Throwable t) {
                t.printStackTrace();
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            error_file.delete();
            LogUtil.d("CheckNormalExitManager [checkLastTimeExit] read error_mark");
        }

        // The fallback file is read only when the primary file is missing or its first line is
        // empty.
        if (TextUtils.isEmpty(error_mark) && error_last_file.exists()) {
            LogUtil.d("RUM", "CheckNormalExitManager [checkLastTimeExit] error_last_file exists");
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new FileReader(error_last_file));
                error_mark = reader.readLine();
                reader.close();
            } catch (Throwable t) {
                t.printStackTrace();
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            error_last_file.delete();
            LogUtil.d("CheckNormalExitManager [checkLastTimeExit] read error_last_file");
        }
        return error_mark;
    }

    /**
     * Writes a small JSON record (type, transid, and lastTime converted by toSeconds) to the
     * upload directory and passes its path to PeriodLifeProxy for sending.
     */
    private void upload(String error_type, CheckNormalExitModel status) {
        JSONObject resultJson = new JSONObject();
        try {
            resultJson.put("error_type", error_type);
            resultJson.put("transid", status.transId);
            resultJson.put("time", status.toSeconds(status.lastTime));
        } catch (Throwable t) {
            t.printStackTrace();
        }
        final String result = resultJson.toString();
        LogUtil.i("RUM", "CheckNormalExitManager [upload]  上传数据 result=" + result);

        // The millisecond prefix keeps names distinct between uploads.
        String fileName = System.currentTimeMillis() + "_" + FILETAG + "_android.exc";
        Util.str2File(result, Rum.sUploadDirAbsolutePath, fileName, true);
        PeriodLifeProxy.getInstance().sendFileToUpload(Rum.sUploadDirAbsolutePath + "/" + fileName);
    }

    /**
     * Mark text is "-"-separated tokens whose part before the first "_" is a type. For example,
     * "2_123-3_456" yields "2" and "3", so mark "2" returns true and mark "1" returns false.
     */
    private boolean checkCrash(String mark, String txt) {
        if (!TextUtils.isEmpty(txt)) {
            try {
                String[] split = txt.split("-");
                boolean result = false;
                for (int i = 0; i < split.length; i++) {
                    String[] strings = split[i].split("_");
                    if (mark.equals(strings[0])) {
                        result = true;
                    }
                }
                return result;
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        return false;
    }

    /**
     * An ANR counts only for a token "3_<ms>" whose time is under 20 s before the last heartbeat.
     * For example, lastTime 50,000 with "3_35,000" gives 15,000, which is true. A token without a
     * number throws, and the catch makes the result false.
     */
    private boolean checkAnrCrash(CheckNormalExitModel status, String txt) {
        if (!TextUtils.isEmpty(txt)) {
            try {
                String[] split = txt.split("-");
                boolean result = false;
                for (int i = 0; i < split.length; i++) {
                    String[] strings = split[i].split("_");
                    if ("3".equals(strings[0])) {
                        long time = status.lastTime - Long.parseLong(strings[1]);
                        if (time < 20 * 1000) {
                            result = true;
                        }
                        LogUtil.d("RUM", "CheckNormalExitManager [checkAnrCrash] result===" + result + "_" + time);
                    }
                }
                return result;
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Marks the record as ended by the phone shutting down, so the next launch reports
     * reboot_exit_unknown.
     */
    private class ShutdownBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A non-zero exitType blocks the ANR, memory, power and unknown rules on the next
            // launch, though crash marks and a background state can still replace it.
            mStatus.exitType = CheckNormalExitModel.REBOOT_EXIT_BY_UNKNOWN_TYPE;
            writeInfo();
        }
    }

    /**
     * Rewrites the whole file from mStatus each time. The keys must match those read by initData,
     * or values will silently load as defaults.
     */
    private void writeInfo() {
        if (mStatus != null) {
            JSONObject data = new JSONObject();

            try {
                data.put("systemLaunchTime", mStatus.systemLaunchTime);
                data.put("startTime", mStatus.startTime);
                data.put("isAppForeground", mStatus.isAppForeground);
                data.put("isRecentKill", mStatus.isRecentKill);
                data.put("exitTime", mStatus.exitTime);
                data.put("exitType", mStatus.exitType);
                data.put("curMemory", mStatus.curMemory);
                data.put("systemTotalMemory", mStatus.systemTotalMemory);
                data.put("freeMemory", mStatus.freeMemory);
                data.put("lasttime", mStatus.lastTime);
                data.put("isCharge", mStatus.isCharge);
                data.put("power", mStatus.power);
                data.put("transId", mStatus.transId);
                data.put("isMemoryWarn", mStatus.isMemoryWarn);
                data.put("memoryWarnTime", mStatus.memoryWarnTime);
                data.put("pid", mStatus.pid);
            } catch (Throwable t) {
                t.printStackTrace();
            }
            Util.str2File(data.toString(), mPath, FILENAME);
        }
    }

}
