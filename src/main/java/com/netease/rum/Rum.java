/*
 * Entry point of the monitoring SDK: a lazily created singleton that starts collection once,
 * records key-value pairs and forwards scene events. init_rum stores the context and upload
 * directory in statics. It then runs initInner on a background thread, which sets up globals,
 * device info, base pairs, zip, exit checking, the lifecycle module and the memory monitor, and
 * afterwards requests the remote config. Only a config with epi enabled makes the callback start
 * common data, uploading, periodic tasks and the jank and crash modules. The pair methods write
 * into the shared SrcData store, and the scene methods check the epi flag in
 * ConfigProxy.sConfigData.
 */
package com.netease.rum;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.netease.rum.config.ConfigData;
import com.netease.rum.config.ConfigProxy;
import com.netease.rum.moduleManager.ModuleManager;
import com.netease.rum.nativeInterface.NativeInterface;
import com.netease.rum.plugin.PeriodLifeProxy;
import com.netease.rum.plugin.common.CommonDataProxy;
import com.netease.rum.plugin.jank.JankProxy;
import com.netease.rum.plugin.memory.MemoryMonitorManager;
import com.netease.rum.plugin.scene.ScenesProxy;
import com.netease.rum.plugin.unknowcrash.CheckNormalExitManager;
import com.netease.rum.srcData.SrcData;
import com.netease.rum.upload.UploadProxy;
import com.netease.rum.util.Device;
import com.netease.rum.util.EmulatorDetector;
import com.netease.rum.util.LogUtil;
import com.netease.rum.util.RomNameUtil;
import com.netease.rum.zip.ZipProxy;

public class Rum {
    private static final String TAG = "Rum";


    /**
     * 上下文
     */
    public static Context sContext = null;

    /**
     * Created on the first sharedInstance call and never reassigned afterwards.
     */
    private static Rum sRum = null;
    /**
     * Set by init_rum before it starts the worker thread, so that a second call returns false.
     */
    private volatile boolean mIsInit = false;
    /**
     * Set by init_rum to the cache directory plus "/rum"; both ZipProxy and UploadProxy receive
     * this same path.
     */
    public static String sUploadDirAbsolutePath = null;
    private Rum() {
    }

    /**
     * Every call after the first returns the same object, so the instance methods share one
     * mIsInit flag.
     */
    public static Rum sharedInstance() {
        if (sRum == null) {
            sRum = new Rum();
        }
        return sRum;
    }

    /**
     * Writes device and app attributes into SrcData through make_rum_pair. The overload used
     * depends on each getter's type, and booleans are mapped to 1 or 0 beforehand.
     */
    private void setBaseInfo(Context context) {
        // The start time is wall-clock milliseconds taken when this runs on the worker thread, so
        // it comes slightly after the init_rum call.
        Rum.sharedInstance().make_rum_pair("start_time", String.valueOf(System.currentTimeMillis()));
        Device.getInstance();
        Rum.sharedInstance().make_rum_pair("bundle_version", Device.getBundleVersion(context));
        Rum.sharedInstance().make_rum_pair("transid", GlobalParams.transid);
        Rum.sharedInstance().make_rum_pair("device_id", GlobalParams.unisdkDeviceId);
        Rum.sharedInstance().make_rum_pair("model", Build.MODEL);
        Rum.sharedInstance().make_rum_pair("os_type", "android");
        Rum.sharedInstance().make_rum_pair("cpu_corenum", Device.getInstance().getNumberOfCPUCores());
        Rum.sharedInstance().make_rum_pair("system_version", Build.VERSION.RELEASE);
        Rum.sharedInstance().make_rum_pair("cpu_type", Device.getInstance().getCPUType());
        // Divides the kHz reading by 1024; for example, a reading of 2048000 is stored as 2000.
        Rum.sharedInstance().make_rum_pair("cpu_freq", Device.getInstance().getCPUFreqKHz() / 1024);
        Rum.sharedInstance().make_rum_pair("screen_resolution", Device.getInstance().getScreenResolution());
        Rum.sharedInstance().make_rum_pair("ram_size", Device.getInstance().getTotalMemory());
        Rum.sharedInstance().make_rum_pair("is_root", Device.getInstance().isRooted() ? 1 : 0);
        Rum.sharedInstance().make_rum_pair("is_emulator", EmulatorDetector.detectLocal(context) ? 1 : 0);
        Rum.sharedInstance().make_rum_pair("open_gl", Device.getInstance().getGlVersion());
        Rum.sharedInstance().make_rum_pair("gpu_type", Device.getInstance().getGlRenderer());
        Rum.sharedInstance().make_rum_pair("rom_all", Device.getInstance().getTotalSize());
        Rum.sharedInstance().make_rum_pair("mfr", Build.MANUFACTURER);
        Rum.sharedInstance().make_rum_pair("brand", Build.BRAND);
        Rum.sharedInstance().make_rum_pair("cpu", Device.getInstance().getPlatform());
        // This value comes from getGlVersion, as do open_gl and gl_version, so all three keys hold
        // the same value.
        Rum.sharedInstance().make_rum_pair("gpu", Device.getInstance().getGlVersion());
        Rum.sharedInstance().make_rum_pair("cpu_vendor", Device.getInstance().getCpuHardware());
        Rum.sharedInstance().make_rum_pair("base_version", Device.getInstance().getBaseVersion());
        Rum.sharedInstance().make_rum_pair("unisdk_version", Device.getInstance().getChannelVersion());
        Rum.sharedInstance().make_rum_pair("android_sdk", String.valueOf(Build.VERSION.SDK_INT));
        Rum.sharedInstance().make_rum_pair("with_sd_card", Device.getInstance().isContainSD());
        Rum.sharedInstance().make_rum_pair("cpu_abi", Build.CPU_ABI);
        Rum.sharedInstance().make_rum_pair("cpu_abi2", Build.CPU_ABI2);
        Rum.sharedInstance().make_rum_pair("gl_renderer", Device.getInstance().getGlRenderer());
        Rum.sharedInstance().make_rum_pair("gl_vendor", Device.getInstance().getGlVendor());
        Rum.sharedInstance().make_rum_pair("gl_version", Device.getInstance().getGlVersion());
        // imei, transid and device_id are read from GlobalParams, which is why GlobalParams.init
        // must run before this method.
        Rum.sharedInstance().make_rum_pair("imei", GlobalParams.imei);
        Rum.sharedInstance().make_rum_pair("board", Build.BOARD);
        Rum.sharedInstance().make_rum_pair("system_rom", RomNameUtil.getRomName());
        Rum.sharedInstance().make_rum_pair("rum_version", Const.VERSION);
        Rum.sharedInstance().make_rum_pair("bundle_id", Device.getInstance().getBundleIdentifier());
        Rum.sharedInstance().make_rum_pair("channel", Device.getInstance().getChannel());
    }


    /**
     * Runs only when lag is enabled, so setEnable is always passed true here; the native layer
     * then receives the transaction id and the epi flag.
     */
    private void handleJankModule(ConfigData configData) {
        if(configData.lag.lagEnabled){
            JankProxy.getInstance().setEnable(configData.lag.lagEnabled, Rum.sContext);
            NativeInterface.getInstance().setInfo(Const.ParamKey.TRANSID, GlobalParams.transid);
            // The epi flag is read from the global ConfigProxy.sConfigData rather than from the
            // configData argument.
            NativeInterface.getInstance().setInfoB("ftime_enable", ConfigProxy.sConfigData.isEpiEnabled());
        }
    }

    /*
    * 处理异常退出模块
    * */
    private void handleUnExceptedCrashModule(ConfigData configData) {
        // The argument's flag decides whether to proceed, but the value passed to setEnable comes
        // from ConfigProxy.sConfigData.
        if(configData.unExceptedCrash.enable){
            ConfigData.UnExceptedCrash unknownCrashConfig = ConfigProxy.sConfigData.getUnknownCrashConfig();
            CheckNormalExitManager.getInstance().setEnable(unknownCrashConfig.enable);
        }
    }

    /**
     * Order matters here. The log switch is checked first so that later logs honour it.
     * GlobalParams.init and Device.init run before setBaseInfo because setBaseInfo reads their
     * fields. ZipProxy
     * relies on sUploadDirAbsolutePath, which init_rum sets before this thread starts.
     */
    private void initInner(final Context context){
        LogUtil.checkIsLogOpen();
        GlobalParams.init(sContext);
        Device.getInstance().init(context);
        setBaseInfo(context);
        CommonDataProxy.getInstance().init();
        ZipProxy.getInstance().init(sUploadDirAbsolutePath);
        CheckNormalExitManager.getInstance().init(context);
        registerModule(sContext);
        MemoryMonitorManager.getInstance().init(sContext);
    }

    /**
     * Synchronized, so two threads calling together cannot both pass the mIsInit check. It returns
     * true as soon as the worker thread starts, before initInner or the config request has
     * finished.
     */
    public synchronized boolean init_rum(final Context context){
        boolean ret = false;
        Log.i("RUM", "Rum [init] start");
        if(mIsInit) {
            LogUtil.i("RUM", "Rum [init] 已经初始化");
        } else {
            // A null context returns false and leaves mIsInit false, so a later call with a valid
            // context can still initialise.
            if (context == null) {
                LogUtil.i("RUM", "Rum [init] context error");
            } else {
                sContext = context;
                // Set before the thread starts, because initInner passes this path to ZipProxy and
                // the config callback passes it to UploadProxy.
                sUploadDirAbsolutePath = context.getCacheDir().getAbsolutePath() + "/rum";
                mIsInit = true;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        initInner(context);

                        ConfigProxy.getInstance().requestConfig(new ConfigProxy.ConfigCallBack() {
                            @Override
                            public void onFinish(ConfigData configData) {
                                LogUtil.i("RUM", "Rum [init_rum] configData=" + configData.toString());
                                // When epi is disabled nothing else starts, and collection stops
                                // after initInner.
                                if(configData.epiEnabled) {
                                    CommonDataProxy.getInstance().start();
                                    // The directory is given to UploadProxy before upload is
                                    // called, and PeriodLifeProxy is likewise initialised before
                                    // it is started.
                                    UploadProxy.getInstance().init(sUploadDirAbsolutePath);
                                    UploadProxy.getInstance().upload();
                                    PeriodLifeProxy.getInstance().init();
                                    PeriodLifeProxy.getInstance().start();
                                    handleJankModule(configData);
                                    handleUnExceptedCrashModule(configData);
                                }
                            }
                        });
                    }
                }).start();
                // Reached only on the non-null-context path, so false means either an earlier
                // initialisation or a null context.
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Every overload first logs, then skips the write when the key is null or empty
     * (TextUtils.isEmpty), so an unnamed pair is silently dropped.
     */
    public void make_rum_pair(String key, String value) {
        LogUtil.i("RUM", "Rum [make_rum_pair2] key=" + key + ", value=" + value);
        if (!TextUtils.isEmpty(key)) {
            SrcData.getInstance().addToSrcDataJson(key, value);
        }
    }

    public void make_rum_pair(String key, float value) {
    	LogUtil.i("RUM", "Rum [make_rum_pair2] key=" + key + ", value=" + value);
        if (!TextUtils.isEmpty(key)) {
            SrcData.getInstance().addToSrcDataJson(key, value);
        }
    }
    
    public void make_rum_pair(String key, int value) {
    	LogUtil.i("RUM", "Rum [make_rum_pair2] key=" + key + ", value=" + value);
        if (!TextUtils.isEmpty(key)) {
            SrcData.getInstance().addToSrcDataJson(key, value);
        }
    }
        
    public void make_rum_pair(String key, long value) {
    	LogUtil.i("RUM", "Rum [make_rum_pair2] key=" + key + ", value=" + value);
        if (!TextUtils.isEmpty(key)) {
            SrcData.getInstance().addToSrcDataJson(key, value);
        }
    }
    
    public void make_rum_pair(String key, double value) {
    	LogUtil.i("RUM", "Rum [make_rum_pair2] key=" + key + ", value=" + value);
        if (!TextUtils.isEmpty(key)) {
            SrcData.getInstance().addToSrcDataJson(key, value);
        }
    }
    
    /**
     * Booleans and other reference values go through this overload, because no primitive boolean
     * overload exists and autoboxing selects Object.
     */
    public void make_rum_pair(String key, Object value) {
    	LogUtil.i("RUM", "Rum [make_rum_pair2] key=" + key + ", value=" + value);
        if (!TextUtils.isEmpty(key)) {
            SrcData.getInstance().addToSrcDataJson(key, value);
        }
    }

    /**
     * Same rules as make_rum_pair, but the value goes to the scene data store instead of the
     * source data.
     */
    public void make_scene_pair(String key, String value) {
        LogUtil.i("RUM", "Rum [make_scene_pair] key=" + key + ", value=" + value);
        if (!TextUtils.isEmpty(key)) {
            SrcData.getInstance().addToSceneDataJson(key, value);
        }
    }

    public void make_scene_pair(String key, float value) {
        LogUtil.i("RUM", "Rum [make_scene_pair] key=" + key + ", value=" + value);
        if (!TextUtils.isEmpty(key)) {
            SrcData.getInstance().addToSceneDataJson(key, value);
        }
    }

    public void make_scene_pair(String key, int value) {
        LogUtil.i("RUM", "Rum [make_scene_pair] key=" + key + ", value=" + value);
        if (!TextUtils.isEmpty(key)) {
            SrcData.getInstance().addToSceneDataJson(key, value);
        }
    }

    public void make_scene_pair(String key, long value) {
        LogUtil.i("RUM", "Rum [make_scene_pair] key=" + key + ", value=" + value);
        if (!TextUtils.isEmpty(key)) {
            SrcData.getInstance().addToSceneDataJson(key, value);
        }
    }

    public void make_scene_pair(String key, double value) {
        LogUtil.i("RUM", "Rum [make_scene_pair] key=" + key + ", value=" + value);
        if (!TextUtils.isEmpty(key)) {
            SrcData.getInstance().addToSceneDataJson(key, value);
        }
    }

    public void make_scene_pair(String key, Object value) {
        LogUtil.i("RUM", "Rum [make_scene_pair] key=" + key + ", value=" + value);
        if (!TextUtils.isEmpty(key)) {
            SrcData.getInstance().addToSceneDataJson(key, value);
        }
    }


    /**
     * When epi is disabled the call is only logged. Otherwise the scene goes to ScenesProxy and is
     * also stored as the native "scene" info.
     */
    public void enter_scene(String scene) {
        LogUtil.i("RUM", "Rum [enter_scene] scene=" + scene);
        if(ConfigProxy.sConfigData.isEpiEnabled()) {
            ScenesProxy.getInstance().enterScene(scene);
            NativeInterface.getInstance().setInfo("scene", scene);
        } else {
            LogUtil.i("RUM", "Rum [enter_scene] isEpiEnabled=" + ConfigProxy.sConfigData.isEpiEnabled());
        }
    }

    /**
     * Uses the same epi gate as enter_scene but does not update the native scene info.
     */
    public void loaded_scene(String scene) {
        LogUtil.i("RUM", "Rum [loaded_scene] scene=" + scene);
        if(ConfigProxy.sConfigData.isEpiEnabled()) {
            ScenesProxy.getInstance().loadedScene(scene);
        } else {
            LogUtil.i("RUM", "Rum [loaded_scene] isEpiEnabled=" + ConfigProxy.sConfigData.isEpiEnabled());
        }
    }
    
    /**
     * Uses the same epi gate as enter_scene; only ScenesProxy is told about the scene.
     */
    public void leave_scene(String scene) {
        LogUtil.i("RUM", "Rum [leave_scene] scene=" + scene);
        if(ConfigProxy.sConfigData.isEpiEnabled()) {
            ScenesProxy.getInstance().leaveScene(scene);
        } else {
            LogUtil.i("RUM", "Rum [leave_scene] isEpiEnabled=" + ConfigProxy.sConfigData.isEpiEnabled());
        }
    }

    /**
     * Delegates to CheckNormalExitManager, which initInner initialised with the context.
     */
    public void setNormalExit(){
        CheckNormalExitManager.getInstance().setNormalExit();
    }

    /**
     * ModuleManager.init runs before registration, so the lifecycle module is registered on an
     * initialised manager.
     */
    private void registerModule(Context context) {
        ModuleManager.init(context);
        ModuleManager.registerApplicationLifecycleModule(context);
    }
}
