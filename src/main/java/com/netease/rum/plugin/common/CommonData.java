/*
 * Builds the device-and-build description that is sent to the server, using a source JSON object
 * handed in through setSrcData. The typed getters read keys from that source and fall back to "",
 * 0, 0L or false when the source is unset or lacks the key. Because of these fallbacks, each
 * output field gets a value. handleCommonDataJson copies the fields into a payload that has
 * top-level start_time and transid plus nested "hardware" and "bundle" objects. toString returns
 * that payload's JSON text, so the handler must run before toString is called.
 */
package com.netease.rum.plugin.common;

import com.netease.rum.util.LogUtil;

import org.json.JSONObject;

public class CommonData {
    /**
     * Holds the last non-null object passed to setSrcData, kept by reference; all four getters
     * read only from it.
     */
    private JSONObject mSrcDataJson = null;  //从SrcData里面获取的数据

    /**
     * Created on the first handleCommonDataJson call and reused afterwards, so later calls
     * overwrite the same keys instead of building a new object.
     */
    private JSONObject mCommonDataJson = null;  //传给后台服务器的数据

    private String mBranch = "unknown";


    /**
     * A null argument is ignored, so an earlier source stays in place.
     */
    public void setSrcData(JSONObject srcData){
        LogUtil.i("RUM","CommonData [setSrcData] srcData=" + srcData);
        if(srcData != null){
            mSrcDataJson = srcData;
        }
    }

    /**
     * has() is checked first so that a missing key yields "" instead of whatever optString would
     * produce; a present non-string value comes back in its string form.
     */
    public String getStringKey(String key){
        if(mSrcDataJson != null && mSrcDataJson.has(key)){
            return mSrcDataJson.optString(key);
        }else{
            return "";
        }
    }

    /**
     * A present numeric string such as "12" is parsed by optLong, so it yields 12 rather than 0.
     */
    public long getLongKey(String key){
        if(mSrcDataJson != null && mSrcDataJson.has(key)){
            return mSrcDataJson.optLong(key);
        }else{
            return 0L;
        }
    }

    /**
     * optInt truncates a present double, e.g. 2.9 gives 2.
     */
    public int getIntKey(String key){
        if(mSrcDataJson != null && mSrcDataJson.has(key)){
            return mSrcDataJson.optInt(key);
        }else{
            return 0;
        }
    }

    /**
     * optBoolean also accepts the strings "true" and "false" when the key is present.
     */
    public boolean getBoolKey(String key){
        if(mSrcDataJson != null && mSrcDataJson.has(key)){
            return mSrcDataJson.optBoolean(key);
        }else{
            return false;
        }
    }

    public void setBranch(String branch){
        mBranch = branch;
    }

    /**
     * Rebuilds the payload from whatever source is current; calling it again after a new
     * setSrcData replaces the values in the same object.
     */
    public void handleCommonDataJson(){
        LogUtil.i("RUM","CommonData [handleCommonDataJson] start");
        try {
            if(mCommonDataJson == null){
                mCommonDataJson = new JSONObject();
            }

            // start_time and transid sit at the top level; every other field is grouped under
            // "hardware" or "bundle".
            mCommonDataJson.put("start_time",getLongKey("start_time"));

            mCommonDataJson.put("transid",getStringKey("transid"));

            // A new hardware object is built on each call, so keys from a previous call never
            // linger inside it.
            JSONObject hardwareInfoJson = new JSONObject();

            hardwareInfoJson.put("device_id",getStringKey("device_id"));
            hardwareInfoJson.put("model",getStringKey("model"));
            hardwareInfoJson.put("os_type",getStringKey("os_type"));
            hardwareInfoJson.put("cpu_corenum",getIntKey("cpu_corenum"));
            hardwareInfoJson.put("system_version",getStringKey("system_version"));
            hardwareInfoJson.put("cpu_type",getStringKey("cpu_type"));
            hardwareInfoJson.put("cpu_freq",getIntKey("cpu_freq"));
            hardwareInfoJson.put("screen_resolution",getStringKey("screen_resolution"));
            hardwareInfoJson.put("ram_size",getIntKey("ram_size"));
            hardwareInfoJson.put("is_root",getIntKey("is_root"));
            hardwareInfoJson.put("is_emulator",getIntKey("is_emulator"));
            hardwareInfoJson.put("open_gl",getStringKey("open_gl"));
            hardwareInfoJson.put("gpu_type",getStringKey("gpu_type"));
            hardwareInfoJson.put("rom_all",getIntKey("rom_all"));
            hardwareInfoJson.put("mfr",getStringKey("mfr"));                     //手机制造商名称
            hardwareInfoJson.put("brand",getStringKey("brand"));                 //手机品牌
            hardwareInfoJson.put("cpu",getStringKey("cpu"));
            hardwareInfoJson.put("gpu",getStringKey("gpu"));
            hardwareInfoJson.put("cpu_vendor",getStringKey("cpu_vendor"));
            hardwareInfoJson.put("android_sdk",getStringKey("android_sdk"));
            hardwareInfoJson.put("with_sd_card",getBoolKey("with_sd_card"));    //是否有SD卡
            hardwareInfoJson.put("cpu_abi",getStringKey("cpu_abi"));             //手机硬件指令集类型
            hardwareInfoJson.put("cpu_abi2",getStringKey("cpu_abi2"));           //手机硬件指令集类型(支持双指令集)
            hardwareInfoJson.put("gl_renderer",getStringKey("gl_renderer"));     //OpenGL ES渲染器名字
            hardwareInfoJson.put("gl_vendor",getStringKey("gl_vendor"));         //OpenGL ES提供商名字
            hardwareInfoJson.put("gl_version",getStringKey("gl_version"));       //OpenGL ES版本
            hardwareInfoJson.put("threshold_mem",getLongKey("threshold_mem"));
            hardwareInfoJson.put("board",getStringKey("board"));
            hardwareInfoJson.put("system_rom",getStringKey("system_rom"));
            hardwareInfoJson.put("imei",getStringKey("imei"));
            mCommonDataJson.put("hardware",hardwareInfoJson);

            // Like the hardware object, the bundle object is rebuilt on each call and replaces the
            // previous one under "bundle".
            JSONObject bundleInfoJson = new JSONObject();
            bundleInfoJson.put("base_version",getStringKey("base_version"));
            bundleInfoJson.put("unisdk_version",getStringKey("unisdk_version"));
            bundleInfoJson.put("engine_version",getStringKey("engine_version"));
            bundleInfoJson.put("bundle_id",getStringKey("bundle_id"));
            bundleInfoJson.put("channel",getStringKey("channel"));              //渠道
            bundleInfoJson.put("environment",getStringKey("environment"));      //环境
            bundleInfoJson.put("rum_version",getStringKey("rum_version"));      //rum版本号
            bundleInfoJson.put("bundle_version",getStringKey("bundle_version"));                  //bundle版本号
            bundleInfoJson.put("resource_version",getStringKey("resource_version"));
            mCommonDataJson.put("bundle",bundleInfoJson);

        } catch (Exception e) {
            // Any exception leaves the payload partly filled; it is logged, and the method goes on
            // to the final log line.
            LogUtil.w("RUM","CommonData [toString] Exception=" + e.toString());
            e.printStackTrace();
        }
        // mCommonDataJson is non-null here because it is created before any put that could throw.
        LogUtil.i("RUM","CommonData [toString] json="+mCommonDataJson.toString());

    }


    /**
     * Reads mCommonDataJson directly, so handleCommonDataJson must have run at least once before
     * this is called.
     */
    @Override
    public String toString() {
        return mCommonDataJson.toString();
    }
}
