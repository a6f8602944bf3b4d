/*
 * Collects periodic performance samples and packages them with the time window they cover.
 * setSrcData and setSceneData store the source objects. freshEpiJsonArray reads device, game and
 * user values from them and appends one sample to epiJsonArray. handleEpiDataJson wraps the
 * accumulated samples with transid, the start and end times, the configured probe interval and the
 * resource version from CommonDataProxy, and toString returns the result. clearEpiDataJson drops
 * the wrapper and the samples so the next window starts empty; the three methods that touch the
 * samples are synchronized on the instance.
 */
package com.netease.rum.plugin.epi;

import com.netease.rum.config.ConfigProxy;
import com.netease.rum.plugin.common.CommonDataProxy;
import com.netease.rum.util.LogUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class EpiData {
    /**
     * Read by the typed getters for device and user fields.
     */
    private JSONObject mSrcDataJson = null;  //从SrcData里面获取的数据
    /**
     * Read only by the actor-count, map and coordinate getters.
     */
    private JSONObject mSceneDataJson = null;//SceneData里面获取的数据
    private JSONObject mEpiDataJson = null;  //传给后台服务器的数据

    private String mTransId = null;

    private String mProject = "unknown";
    private int mProbeInterval = 10;
    private long mStartTime = 0L;
    private long mLoadedTime = 0L;
    private long mEndTime = 0L;

    private String mUid = "unknown";
    private String mUsername = "unknown";
    private String mServerName = "unknown";
    private String mServerId = "unknown";

    /**
     * mActorCount, mMapId and the coordinates cache the last value read from scene data, so a
     * sample keeps the previous value when a key is absent.
     */
    private long mActorCount = 0L;
    private String mLocation = "unknown";
    private String mOnlineTime = "unknown";
    private String mSceneTime = "unknown";
    private String mMapId = "unknown";
    private String mScene = "unknown";

    /**
     * -1 is reported for each axis until scene data supplies a coordinate.
     */
    private double mCoordinateX = -1;
    private double mCoordinateY = -1;
    private double mCoordinateZ = -1;

    /**
     * Holds the samples gathered since the last clearEpiDataJson; each freshEpiJsonArray call
     * appends one.
     */
    private JSONArray epiJsonArray = new JSONArray();


    public void EpiData(){
        LogUtil.i("RUM", "EpiData [EpiData] start");
        if(epiJsonArray==null){
            epiJsonArray = new JSONArray();
        }
    }

    /**
     * A null argument is ignored, keeping the earlier source.
     */
    public void setSrcData(JSONObject srcData){
        LogUtil.i("RUM","EpiData [setSrcData] start");
        if(srcData != null){
            mSrcDataJson = srcData;
        }
    }

    /**
     * A null argument is ignored, keeping the earlier scene object.
     */
    public void setSceneData(JSONObject sceneData){
        LogUtil.i("RUM","EpiData [setSceneData] start");
        if(sceneData != null){
            mSceneDataJson = sceneData;
        }
    }

    public String getStringKey(String key){
        if(mSrcDataJson != null && mSrcDataJson.has(key)){
            return mSrcDataJson.optString(key);
        }else{
            return "";
        }
    }

    public long getLongKey(String key){
        if(mSrcDataJson != null && mSrcDataJson.has(key)){
            return mSrcDataJson.optLong(key);
        }else{
            return 0L;
        }
    }

    public int getIntKey(String key){
        if(mSrcDataJson != null && mSrcDataJson.has(key)){
            return mSrcDataJson.optInt(key);
        }else{
            return 0;
        }
    }

    public boolean getBoolKey(String key){
        if(mSrcDataJson != null && mSrcDataJson.has(key)){
            return mSrcDataJson.optBoolean(key);
        }else{
            return false;
        }
    }

    /**
     * A present but non-numeric value makes optDouble return NaN, and putting NaN into a
     * JSONObject throws, which ends the sample early in freshEpiJsonArray.
     */
    public double getDoubleKey(String key){
        if(mSrcDataJson != null && mSrcDataJson.has(key)){
            return mSrcDataJson.optDouble(key);
        }else{
            return 0;
        }
    }

    /**
     * Unlike the source getters, this and the four getters below update a cached field and return
     * it.
     */
    public long getActorCount() {
        if ((mSceneDataJson != null) && mSceneDataJson.has("avatar_count")) {
            mActorCount = mSceneDataJson.optLong("avatar_count");
        }
        return mActorCount;
    }

    public String getMapId(){
        if ((mSceneDataJson != null) && mSceneDataJson.has("map_id")) {
            mMapId = mSceneDataJson.optString("map_id");
        }
        return mMapId;
    }

    public double getCoordinateX(){
        LogUtil.i("RUM","mSceneDataJson=" + mSceneDataJson);
        if ((mSceneDataJson != null) && mSceneDataJson.has("coordinate_x")) {
            mCoordinateX = mSceneDataJson.optDouble("coordinate_x");
        }
        return mCoordinateX;
    }

    public double getCoordinateY(){
        if ((mSceneDataJson != null) && mSceneDataJson.has("coordinate_y")) {
            mCoordinateY = mSceneDataJson.optDouble("coordinate_y");
        }
        return mCoordinateY;
    }

    public double getCoordinateZ(){
        if ((mSceneDataJson != null) && mSceneDataJson.has("coordinate_z")) {
            mCoordinateZ = mSceneDataJson.optDouble("coordinate_z");
        }
        return mCoordinateZ;
    }


    /**
     * Builds one sample from the current source and scene objects and appends it; each call grows
     * the array by one.
     */
    public synchronized void freshEpiJsonArray(){
        JSONObject resultJson = new JSONObject();
        try {

            JSONObject deviceInfoJson = new JSONObject();
            deviceInfoJson.put("app_cpu_usage",getDoubleKey("app_cpu_usage"));               //   CPU Usage
            // The memory values are divided by 1024, e.g. 204800 becomes 200.0.
            deviceInfoJson.put("pss_memory", getDoubleKey("pss_memory") / 1024);
            deviceInfoJson.put("vss_memory", getDoubleKey("vss_memory") / 1024);
            deviceInfoJson.put("swap_memory",getDoubleKey("swap_memory")/1024);
            deviceInfoJson.put("nativepss_memorydetail",getDoubleKey("nativepss_memorydetail")/1024);
            deviceInfoJson.put("dalvik_memorydetail",getDoubleKey("dalvik_memorydetail")/1024);
            deviceInfoJson.put("cpu_temperature",getDoubleKey("cpu_temperature"));
            deviceInfoJson.put("send_network",getLongKey("send_network"));          // 累计发送量
            deviceInfoJson.put("recv_network",getLongKey("recv_network"));          // 累计接收量
            deviceInfoJson.put("battery_level_info", getDoubleKey("battery_level_info"));                 //  电池电量
            deviceInfoJson.put("net_type",getStringKey("net_type"));
            deviceInfoJson.put("is_low_mem",getBoolKey("is_low_mem"));
            // rom_remain, ex_size and ex_avl_size are stored as read, without the division applied
            // to the memory values above.
            deviceInfoJson.put("rom_remain",getDoubleKey("rom_remain"));
            deviceInfoJson.put("ex_size",getDoubleKey("ex_size"));
            deviceInfoJson.put("ex_avl_size",getDoubleKey("ex_avl_size"));
            resultJson.put("device_info", deviceInfoJson);



            JSONObject gameInfoJson = new JSONObject();
            // These values come from scene data or, when a key is absent, from the cached previous
            // value.
            gameInfoJson.put("avatar_count", getActorCount());
            gameInfoJson.put("map_id", getMapId());
            gameInfoJson.put("coordinate_x", getCoordinateX());
            gameInfoJson.put("coordinate_y", getCoordinateY());
            gameInfoJson.put("coordinate_z", getCoordinateZ());

            resultJson.put("game_info", gameInfoJson);

            JSONObject userInfoJson = new JSONObject();

            userInfoJson.put("uid",getStringKey("uid"));    // uid
            userInfoJson.put("urs",getStringKey("urs"));
            userInfoJson.put("username",getStringKey("username"));
            userInfoJson.put("server_name",getStringKey("server_name"));
            userInfoJson.put("server_id",getStringKey("server_id"));
            userInfoJson.put("server_v",getStringKey("server_v"));

            resultJson.put("user_info", userInfoJson);

            LogUtil.i("RUM","EpiData [addToEpiJsonArray] resultJson="+resultJson.toString());
        } catch (Exception e) {
            e.printStackTrace();

            LogUtil.w("RUM", "EpiData [addToEpiJsonArray] Exception=" + e.toString());
        }

        // The sample is appended even when building it threw, so a partly filled object can enter
        // the array.
        epiJsonArray.put(resultJson);
    }

    /**
     * Fills the wrapper for the window from startTime to endTime; it appends one more sample
     * before attaching the array, so each call adds a sample.
     */
    public synchronized void handleEpiDataJson(long startTime,long endTime){
        LogUtil.i("RUM","EpiData [handleEpiDataJson] start");
        try {
            if(mEpiDataJson == null){
                mEpiDataJson = new JSONObject();
            }

            mEpiDataJson.put("transid",getStringKey("transid"));
            mEpiDataJson.put("start_time",startTime);
            mEpiDataJson.put("end_time",endTime);
            // ConfigProxy.sConfigData is read directly, so the configuration must be loaded before
            // this runs.
            mEpiDataJson.put("probe_interval",ConfigProxy.sConfigData.getEpiProbeInterval());
            // resource_version comes from the common payload's source, not from this object's
            // source.
            mEpiDataJson.put("resource_version",CommonDataProxy.getInstance().getCommonData().getStringKey("resource_version"));

            // ftime is always written as an empty array.
            JSONArray fTimeArray = new JSONArray();

            mEpiDataJson.put("ftime",fTimeArray);

            freshEpiJsonArray();   // 刷新操作
            mEpiDataJson.put("epi_infos",epiJsonArray);

            LogUtil.i("RUM","EpiData [handleEpiDataJson] mEpiDataJson="+ mEpiDataJson.toString());
        } catch (Exception e) {
            LogUtil.w("RUM", "EpiData [handleEpiDataJson] Exception=" + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Replaces the array with a new one rather than emptying it; the wrapper stays null until the
     * next handleEpiDataJson.
     */
    public synchronized void clearEpiDataJson(){
        LogUtil.i("RUM","EpiData [clearEpiDataJson] start");

        mEpiDataJson = null;

        epiJsonArray = new JSONArray();
    }


    /**
     * Reads mEpiDataJson directly, so handleEpiDataJson must have run since the last clear.
     */
    @Override
    public String toString() {
        return mEpiDataJson.toString();
    }
}
