/*
 * Splits collected data into upload periods, driven by two repeating messages on TimeHandler's
 * thread. init finds the newest non-empty leftover directory from an earlier run; start queues
 * that directory for upload, creates a fresh randomly named directory, publishes its path to
 * native code and schedules both loops. Each refresh message calls onFreshTime on every registered
 * listener. Each period message swaps in a new directory, reports the old path through
 * onPathChange, and hands the old directory to a delayed timer that merges refresh times into
 * app.perf, zips it and uploads. Without init, dirPath is still null when start runs, so no
 * leftover is uploaded.
 */
package com.netease.rum.plugin;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.netease.rum.Const;
import com.netease.rum.Rum;
import com.netease.rum.config.ConfigProxy;
import com.netease.rum.nativeInterface.NativeInterface;
import com.netease.rum.plugin.epi.EpiDataProxy;
import com.netease.rum.plugin.scene.ScenesProxy;
import com.netease.rum.srcData.SrcData;
import com.netease.rum.upload.UploadProxy;
import com.netease.rum.util.LogUtil;
import com.netease.rum.util.Util;
import com.netease.rum.zip.ZipProxy;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 采样代理类
 * 1. 刷新任务：每隔一段时间通知各 PeriodLifeListener 采集数据
 * 2. 打包上传任务：外循环，每隔一段时间执行一次
 */
public class PeriodLifeProxy {
    private static final String TAG = "LifeHandlerProxy";
    private static PeriodLifeProxy sLifeHandlerProxy = null;
    /**
     * Empty when init found no leftover, then replaced by createNewDir; sendFileToUpload and
     * getDirPath read it under lock.
     */
    private String dirPath = null; // 上传的目录

    /**
     * Both message ids are handled by the single callback that start registers on TimeHandler.
     */
    private static final int REFRESH_DATA_MSG = Const.HandlerWhat.handleOnFreshEpiData;
    private static final int CREATE_NEW_DIR_MSG = Const.HandlerWhat.handleOnUploadDir;

    /**
     * Listeners are notified in registration order, and there is no way to remove one.
     */
    private ArrayList<PeriodLifeListener> lifeEventImplList = new ArrayList<PeriodLifeListener>();

    // 上传周期中刷新数据的时间间隔(s), 默认30s
    private int reFreshTime = 30;
    // 上传周期的时间间隔(s)
    private int dirBuildTime = 30;
    /**
     * An empty array used only as a monitor object.
     */
    private byte[] lock = new byte[0]; // 保护上传目录的切换与文件copy

    /**
     * Created lazily on the first call.
     */
    public static PeriodLifeProxy getInstance() {
        if (sLifeHandlerProxy == null) {
            sLifeHandlerProxy = new PeriodLifeProxy();
        }
        return sLifeHandlerProxy;
    }

    private PeriodLifeProxy() {
    }

    /**
     * The epi and scene proxies are initialized before the leftover directory is looked up.
     */
    public void init() {
        EpiDataProxy.getInstance().init();
        ScenesProxy.getInstance().init();

        dirPath = getLastTimeDir();
    }

    public void start() {
        LogUtil.i("RUM", "PeriodLifeProxy [start] start");

        // 周期刷新数据
        reFreshTime = ConfigProxy.sConfigData.getEpiProbeInterval();
        // A value of 0, -5 or Integer.MAX_VALUE becomes 30, and the delays below use reFreshTime *
        // 1000, so 30 gives 30000 ms.
        if (reFreshTime <= 0 || reFreshTime == Integer.MAX_VALUE) {
            reFreshTime = 30;
        }

        // 打包周期上传
        dirBuildTime = ConfigProxy.sConfigData.getEpiProbeTimesPerFile();

        LogUtil.i("RUM", "PeriodLifeProxy [start] epi refresh =" + reFreshTime + "Dir refresh:" + dirBuildTime);

        // This captures the leftover path from init before dirPath is overwritten; the upload
        // itself runs 5 s later on a timer thread.
        zipAndUpload(dirPath);

        // Native code is given the same path under the key "period_data_dir_path".
        dirPath = createNewDir();
        NativeInterface.getInstance().setInfo("period_data_dir_path", dirPath);

        // Exit records written before the first directory existed travel in this period's zip.
        File[] waiting = new File(Rum.sUploadDirAbsolutePath).listFiles();
        // The null check covers a missing upload directory; only top-level names ending in ".exc"
        // are passed on.
        for (int i = 0; waiting != null && i < waiting.length; i++) {
            if (waiting[i].getName().endsWith(".exc")) {
                sendFileToUpload(waiting[i].getAbsolutePath());
            }
        }

        // At start, listeners receive the new directory, while each later period message passes
        // them the directory that was just closed.
        onPathChange(dirPath, System.currentTimeMillis());
        // An immediate refresh runs so the first period has data before the first timed message
        // arrives.
        callOnTime(System.currentTimeMillis());

        // The callback runs on TimeHandler's thread, and each case re-posts its own message, which
        // keeps both loops going.
        TimeHandler.getInstance().registerCallback(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                long time = System.currentTimeMillis();
                switch (msg.what) {
                    case REFRESH_DATA_MSG:
                        LogUtil.i("RUM", "PeriodLifeProxy 刷新周期已到， 当前数据源：" + SrcData.getInstance().getSceneDataJson().toString());
                        callOnTime(time);
                        // The next refresh is scheduled after the listeners return, so the
                        // interval counts from the end of this round.
                        TimeHandler.getInstance().sendEmptyMessageDelayed(REFRESH_DATA_MSG, reFreshTime * 1000);
                        break;
                    case CREATE_NEW_DIR_MSG:
                        LogUtil.i("RUM", "PeriodLifeProxy 上传周期已到");
                        // The directory is swapped before listeners are notified, so files copied
                        // in from now on land in the new period while last_path is packed.
                        String last_path = dirPath;
                        dirPath = createNewDir();
                        onPathChange(last_path, time);
                        NativeInterface.getInstance().setInfo("period_data_dir_path", dirPath);

                        zipAndUpload(last_path);
                        TimeHandler.getInstance().sendEmptyMessageDelayed(CREATE_NEW_DIR_MSG, dirBuildTime * 1000 + 1); // 塞入下一次循环的通知
                        break;
                }
                return true;
            }
        });

        // handler start
        TimeHandler.getInstance().sendEmptyMessageDelayed(REFRESH_DATA_MSG, reFreshTime * 1000);
        // dirBuildTime gets no fallback, so the delay is dirBuildTime * 1000 + 1 ms; for example
        // 30 gives 30001 ms and 0 gives 1 ms.
        TimeHandler.getInstance().sendEmptyMessageDelayed(CREATE_NEW_DIR_MSG, dirBuildTime * 1000 + 1);

    }

    /**
     * Returns the absolute path of the newest non-empty rum_context_ directory, deleting empty
     * ones it passes on the way.
     */
    private String getLastTimeDir() {
        File file = new File(Rum.sUploadDirAbsolutePath + File.separator);
        File[] files = file.listFiles();
        // 按修改时间从新到旧排序，返回最近一个非空的遗留目录，空目录删除
        if (files != null) {
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File f1, File f2) {
                    // Sorts newest first: with f1 modified at 2000 and f2 at 1000, diff is 1000
                    // and -1 puts f1 ahead.
                    long diff = f1.lastModified() - f2.lastModified();
                    if (diff > 0)
                        return -1;
                    else if (diff == 0)
                        return 0;
                    else
                        return 1;
                }

                @Override
                public boolean equals(Object obj) {
                    return true;
                }

            });
            try {
                for (int i = 0; i < files.length; i++) {
                    File f = files[i];
                    // Other names and plain files are skipped; the loop stops at the first
                    // non-empty match, so older directories after it are left as they are.
                    if (f.isDirectory() && f.getName().startsWith("rum_context_")) {
                        if (f.listFiles() != null && f.listFiles().length > 0) {
                            LogUtil.i("RUM", "PeriodLifeProxy [clearAndZipLastTimeDir] 有遗留文件:" + f.getAbsolutePath());
                            return f.getAbsolutePath();
                        } else {
                            f.delete();
                        }
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        // Reached when the upload directory cannot be listed, when nothing non-empty remains, or
        // after a caught error.
        return "";
    }

    /**
     * 增加文件通知和上传
     * @param file
     */
    public void sendFileToUpload(String file) {
        // Missing source files are ignored. So are calls made before the first directory exists,
        // when dirPath is still empty; start hands such files on once it has made one.
        File file_path = new File(file);
        // The copy happens under the lock, so it cannot interleave with createNewDir replacing
        // dirPath.
        if (file_path.exists()) {
            synchronized(lock){
                if (!TextUtils.isEmpty(dirPath)) {
                    Util.copy(file, dirPath + "/" + file_path.getName(), true);
                    LogUtil.i("RUM", "PeriodLifeProxy [sendFileToUpload] copy file:" + file);
                }
            }
        }
    }

    /**
     * Runs after 5 s on a new Timer thread per call, which ends after the task. handleFile must
     * merge ftime into app.perf before zip packs the directory.
     */
    private void zipAndUpload(final String path) {
        // A separate Timer per call; cancelling it inside run ends its thread once the task is
        // done.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // An empty or null path skips all work, but the timer is still cancelled.
                if (!TextUtils.isEmpty(path)) {
                    LogUtil.i("RUM", "PeriodLifeProxy [zipAndUpload] start===" + path);
                    handleFile(path);
                    // Runs handleFile, then zip, then upload, so the merged app.perf is in the
                    // archive and ftime_android.txt has already been removed.
                    zip(path);
                    UploadProxy.getInstance().upload();
                }
                timer.cancel();
            }
        }, 5000);
    }

    private String createNewDir() {
        LogUtil.i("RUM", "PeriodLifeProxy [createDir] start");
        synchronized (lock) {
            //sample : rum_context_NUM_TIMESTAMP
            Random random = new Random();
            // Pads a random value in 0..999999999 to nine digits, so 42 becomes "000000042" and
            // the name becomes rum_context_000000042_ followed by the current milliseconds, a
            // prefix getLastTimeDir looks for.
            String dirName = String.format("%09d", random.nextInt(1000000000));
            dirName = "rum_context_" + dirName + "_" + System.currentTimeMillis();
            // The field itself is assigned here under the lock, and the same value is returned for
            // callers to store again.
            dirPath = Rum.sUploadDirAbsolutePath + File.separator + dirName;

            LogUtil.i("RUM", "PeriodLifeProxy [createDir] dirPath=" + dirPath);

            if (!TextUtils.isEmpty(dirPath)) {
                File dir = new File(dirPath);
                if (dir != null) {
                    // If a directory with that name already exists, it is reused as is.
                    if (!dir.exists()) {
                        LogUtil.i("RUM", "PeriodLifeProxy [createDir] 创建目录：" + dirPath);
                        dir.mkdirs();
                    }
                }
            }
        }

        return dirPath;
    }

    public String getDirPath() {
        synchronized (lock) {
            return dirPath;
        }
    }

    /**
     * Delegates the packing of the given directory to ZipProxy.
     */
    public void zip(String dirPath) {
        LogUtil.i("RUM", "PeriodLifeProxy [zip] start");
        ZipProxy.getInstance().zipContextFiles(dirPath);
        LogUtil.i("RUM", "PeriodLifeProxy [zip] end");
    }

    /**
     * 处理.perf文件,
     * 刷新时间处理:
     * 1.将刷新时间写入app.perf文件,
     * 2.删除ftime_android.txt文件防止上传
     * @param dirPath
     */
    private void handleFile(String dirPath) {
        LogUtil.i("RUM", "PeriodLifeProxy [handleFile] start");
        try {
            // Nothing changes unless app.perf parses as JSON and ftime_android.txt has content.
            String epiInfo = Util.file2Str(dirPath, "app.perf");
            if (!TextUtils.isEmpty(epiInfo)) {
                JSONObject epiInfoJson = new JSONObject(epiInfo);
                LogUtil.i("RUM", "PeriodLifeProxy [handleFile] epiInfoJson=" + epiInfoJson.toString());

                String ftimeInfo = Util.file2Str(dirPath, "ftime_android.txt"); // 刷新时间
                if (!TextUtils.isEmpty(ftimeInfo)) {
                    // The first element is dropped: a content of ",12,15" splits into "", "12",
                    // "15" and yields [12,15]. A non-numeric element throws NumberFormatException,
                    // which the catch below absorbs, leaving both files unchanged.
                    String[] ftimeArray = ftimeInfo.split(",");
                    if (ftimeArray != null && ftimeArray.length > 0) {
                        JSONArray ftimeJsonArray = new JSONArray();
                        // 跳过第一个值
                        for (int i = 1; i < ftimeArray.length; i++) {
                            ftimeJsonArray.put(Integer.parseInt(ftimeArray[i]));
                        }
                        // Replaces any existing "ftime" key in the object.
                        epiInfoJson.put("ftime", ftimeJsonArray);

                        // app.perf is rewritten before ftime_android.txt is deleted, so a failed
                        // write leaves the ftime file in place.
                        Util.str2File(epiInfoJson.toString(), dirPath, "app.perf", true);

                        // 刷新时间文件不应该被上传
                        File file = new File(dirPath, "ftime_android.txt");
                        if (file.exists()) {
                            file.delete();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Null is ignored, but duplicates are not, so a listener added twice is notified twice.
     */
    public void addLifeEventListener(PeriodLifeListener lifeEvent) {
        if (lifeEvent != null) {
            lifeEventImplList.add(lifeEvent);
        }
    }

    /**
     * 上传周期变了 通知
     * @param dirPath
     */
    public void onPathChange(String dirPath, long time) {
        for (int i = 0; i < lifeEventImplList.size(); i++) {
            PeriodLifeListener listener = lifeEventImplList.get(i);
            listener.onPathChange(dirPath, time);
        }
    }

    /**
     * 数据刷新周期 通知
     * @param time
     */
    public void callOnTime(long time) {
        for (int i = 0; i < lifeEventImplList.size(); i++) {
            PeriodLifeListener listener = lifeEventImplList.get(i);
            listener.onFreshTime(time);
        }
    }

}
