/*
 * Connects EpiData to the period-life events of PeriodLifeProxy, through a lazily created
 * singleton that registers itself in init. On each fresh-time event it reports device metrics
 * through Rum.make_rum_pair and loads SrcData's source and scene objects into EpiData. It then
 * wraps the window from startTime to the event time and writes it as app.perf in PeriodLifeProxy's
 * directory. On a path change it either starts the first window, or writes the finished window
 * into the given path, clears the samples and starts the next window at the change time. Both
 * callbacks do nothing when the config disables epi.
 */
package com.netease.rum.plugin.epi;

import android.os.Environment;
import android.os.StatFs;

import com.netease.rum.Rum;
import com.netease.rum.config.ConfigProxy;
import com.netease.rum.plugin.PeriodLifeListener;
import com.netease.rum.plugin.PeriodLifeProxy;
import com.netease.rum.plugin.memory.MemoryMonitorManager;
import com.netease.rum.srcData.SrcData;
import com.netease.rum.util.Device;
import com.netease.rum.util.LogUtil;
import com.netease.rum.util.Util;

import org.json.JSONObject;

public class EpiDataProxy implements PeriodLifeListener {

    private EpiData mEpiData = null;

    /**
     * Read once in init from the config; while it is false, both listener methods do nothing.
     */
    private boolean mEnable = false;

    /**
     * A value of 0 means no window has started yet; the first onPathChange sets it.
     */
    private long startTime = 0;

    private static EpiDataProxy sEpiDataProxy = null;

    private EpiDataProxy(){
        if(mEpiData == null){
            mEpiData = new EpiData();
        }
    }

    public static EpiDataProxy getInstance(){
        if(sEpiDataProxy == null){
            sEpiDataProxy = new EpiDataProxy();
        }
        return sEpiDataProxy;
    }

    @Override
    public void onFreshTime(long endTime) {
        if(mEnable){

            fresh();
            parseEpiData(SrcData.getInstance().getSrcDataJson(),SrcData.getInstance().getSceneDataJson());

            // startTime is left unchanged here, so each call covers the window from the last path
            // change up to endTime, and it is still 0 if no path change has happened.
            getEpiData().handleEpiDataJson(startTime, endTime);
            //保存epi到本地
            Util.str2File(mEpiData.toString(),PeriodLifeProxy.getInstance().getDirPath(),"app.perf" ,true);

            LogUtil.i("RUM", "EpiDataProxy [start] start SrcData.getInstance().getSceneDataJson()=" + SrcData.getInstance().getSceneDataJson().toString());

        }
    }

    @Override
    public void onPathChange(String path,long time) {
        if(mEnable){
            // The first event only records the wall-clock start; nothing is written because no
            // window has finished yet.
            if(0 == startTime){
                startTime = System.currentTimeMillis();
            }else{
                //路径变更时，写出文件
                getEpiData().handleEpiDataJson(startTime,time);

                // The finished window is written into the path passed in and then cleared, so the
                // next window starts with no samples.
                Util.str2File(mEpiData.toString(),path,"app.perf" ,true);

                mEpiData.clearEpiDataJson();

                // The next window starts at the event's time, e.g. a change at 5000 makes the next
                // written window start at 5000.
                startTime = time;
            }

        }
    }

    /**
     * Registering with PeriodLifeProxy is what makes the two callbacks above run; mEnable is fixed
     * at this point.
     */
    public void init(){
        mEnable = ConfigProxy.sConfigData.isEpiEnabled();
        PeriodLifeProxy.getInstance().addLifeEventListener(this);
        Device.getInstance().getProcessCpuRate();       //开始监测cpu使用率
    }

    /**
     * A null sceneData is skipped so an earlier scene object stays; a null srcData is ignored
     * inside setSrcData.
     */
    public void parseEpiData(JSONObject srcData,JSONObject sceneData){
        LogUtil.i("RUM","EpiDataProxy [parseEpiData] sceneData=" + sceneData);
        if(mEpiData != null){
            mEpiData.setSrcData(srcData);
        }

        if(sceneData != null){
            mEpiData.setSceneData(sceneData);
        }
    }

    /**
     * Reports current device metrics to Rum under the same keys that freshEpiJsonArray reads, e.g.
     * pss_memory and net_type.
     */
    private void fresh(){
        LogUtil.i("RUM","EpiDataProxy [fresh] start");
        Device.getInstance().freshMeminfoBySmap();
        Rum.sharedInstance().make_rum_pair("pss_memory", Device.getInstance().getSummaryTotalPss());
        Rum.sharedInstance().make_rum_pair("swap_memory",Device.getInstance().getSummaryTotalSwap());
        Rum.sharedInstance().make_rum_pair("nativepss_memorydetail",Device.getInstance().getSummaryNativeHeap());
        Rum.sharedInstance().make_rum_pair("dalvik_memorydetail",Device.getInstance().getSummaryJavaHeap());
        Rum.sharedInstance().make_rum_pair("cpu_temperature",Device.getInstance().getTemperature());
        Rum.sharedInstance().make_rum_pair("battery_level_info",Device.getInstance().getBatteryLevelInfo());
        Rum.sharedInstance().make_rum_pair("send_network",Device.getInstance().getTxBytes());
        Rum.sharedInstance().make_rum_pair("recv_network",Device.getInstance().getRxBytes());
        Rum.sharedInstance().make_rum_pair("net_type",Device.getInstance().getNetType());
        Rum.sharedInstance().make_rum_pair("is_low_mem",MemoryMonitorManager.getInstance().isMemoryWarn());
        Rum.sharedInstance().make_rum_pair("rom_remain",Device.getInstance().getAvailableSize());
        // A single StatFs for the external storage root is shared by ex_size and ex_avl_size.
        StatFs sdExternalcard = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
        // The size is scaled before the int cast, e.g. 3.7 gives (int) 3788.8 = 3788.
        Rum.sharedInstance().make_rum_pair("ex_size", (int)(Device.getInstance().getTotalSize(sdExternalcard, Environment.getExternalStorageState(), false)*1024));
        Rum.sharedInstance().make_rum_pair("ex_avl_size", (int)(Device.getInstance().getAvailableSize(sdExternalcard, Environment.getExternalStorageState(), false)*1024));

    }

    /**
     * Recreates EpiData only if it is null; since the constructor already creates one, this
     * normally returns that same object.
     */
    public EpiData getEpiData() {
        if(mEpiData == null){
            mEpiData = new EpiData();
        }
        return mEpiData;
    }

}
