/*
 * A process-wide store for two JSON objects: source data written through the typed
 * addToSrcDataJson overloads, and scene data written through addToSceneDataJson. Every successful
 * source-data write notifies each SrcDataUpdateCallBack in mListener with the key. The String
 * overload also pushes selected keys to NativeInterface and sets Const.URL from "is_oversea". The
 * getters hand out the live JSONObject fields themselves, so holders see every later write.
 */
package com.netease.rum.srcData;

import com.netease.rum.Const;
import com.netease.rum.nativeInterface.NativeInterface;
import com.netease.rum.util.LogUtil;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SrcData {
    private static final String TAG = "SrcData";
    /**
     * Replaced only in the constructor; all writes mutate this one object in place.
     */
    private volatile JSONObject mSrcDataJson;
    private volatile JSONObject mSceneDataJson;

    private static SrcData sSrcData = null;

    private List<SrcDataUpdateCallBack> mListener;

    private SrcData() {
        mSrcDataJson = new JSONObject();
        mSceneDataJson = new JSONObject();
        mListener = new CopyOnWriteArrayList<SrcDataUpdateCallBack>();
    }

    /**
     * Creates the instance on the first call and returns the same one afterwards.
     */
    public static SrcData getInstance() {
        if (sSrcData == null) {
            sSrcData = new SrcData();
        }
        return sSrcData;
    }

    public interface SrcDataUpdateCallBack {
        void updateData(String key);
    }

    private String mScene = null;

    /**
     * Catching Throwable keeps a failing listener from reaching the writer, whose put has already
     * happened. A throw does stop the loop, so listeners after the failing one miss that key.
     */
    private void sendUpdateDataCallBack(String key) {
        try {
            synchronized (mListener) {
                if (mListener.size() > 0) {
                    for (SrcDataUpdateCallBack item : mListener) {
                        item.updateData(key);
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * put replaces any earlier value for the same key. If put throws, for example on a null key,
     * nothing is stored and no listener is called, because the callback follows put inside the
     * try.
     */
    public synchronized JSONObject addToSrcDataJson(String key, int value) {
        try {
            mSrcDataJson.put(key, value);
            sendUpdateDataCallBack(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mSrcDataJson;
    }

    public synchronized JSONObject addToSrcDataJson(String key, long value) {
        try {
            mSrcDataJson.put(key, value);
            sendUpdateDataCallBack(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mSrcDataJson;
    }

    /**
     * org.json rejects NaN and infinite doubles with JSONException, so such a value is neither
     * stored nor announced.
     */
    public synchronized JSONObject addToSrcDataJson(String key, double value) {
        try {
            mSrcDataJson.put(key, value);

            sendUpdateDataCallBack(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mSrcDataJson;
    }

    /**
     * Order matters here. Listeners run after uid, username and engine_version have been pushed to
     * NativeInterface, but before resource_version and transid are. Each key is stored in the JSON
     * regardless of which branch applies.
     */
    public synchronized JSONObject addToSrcDataJson(String key, String value) {
        try {
            mSrcDataJson.put(key, value);
            LogUtil.i("RUM", "key=" + key + ", value=" + value);

            if ("uid".equals(key)) {
                NativeInterface.getInstance().setInfo("uid", value);
            }

            if ("username".equals(key)) {
                NativeInterface.getInstance().setInfo("username", value);
            }

            if ("engine_version".equals(key)) {
                NativeInterface.getInstance().setInfo("engine_version", value);
            }

            sendUpdateDataCallBack(key);

            if ("resource_version".equals(key)) {
                NativeInterface.getInstance().setInfo("resource_version", value);
            }

            if ("transid".equals(key)) {
                NativeInterface.getInstance().setInfo("transid", value);
            }

            // Only the exact string "1" selects true; "0", "true" or null all call setURL(false).
            if ("is_oversea".equals(key)) {
                if("1".equals(value)){
                    Const.URL.setURL(true);
                }else{
                    Const.URL.setURL(false);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mSrcDataJson;
    }

    public synchronized JSONObject addToSrcDataJson(String key, boolean value) {
        try {
            mSrcDataJson.put(key, value);
            sendUpdateDataCallBack(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mSrcDataJson;
    }

    /**
     * With org.json a null value removes the key instead of storing it, yet listeners are still
     * told about the key.
     */
    public synchronized JSONObject addToSrcDataJson(String key, Object value) {
        try {
            mSrcDataJson.put(key, value);
            sendUpdateDataCallBack(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mSrcDataJson;
    }

    public synchronized JSONObject getSrcDataJson() {
        return mSrcDataJson;
    }

    /**
     * The returned string is a snapshot, so later writes do not change it; it is null only if the
     * field is null.
     */
    public synchronized String srcDataJsonToString() {
        String ret = null;
        if (mSrcDataJson != null) {
            ret = mSrcDataJson.toString();
        }
        return ret;
    }

    /**
     * Unlike the source-data overloads, this write notifies no listener and forwards nothing to
     * NativeInterface.
     */
    public JSONObject addToSceneDataJson(String key, Object value) {
        try {
            LogUtil.i("RUM", "addToSceneDataJson key =" + key + ", value=" + value);
            if (mSceneDataJson != null)
                mSceneDataJson.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mSceneDataJson;
    }

    public synchronized JSONObject getSceneDataJson() {
        return mSceneDataJson;
    }

    public synchronized String sceneDataJsonToString() {
        String ret = null;
        if (mSceneDataJson != null) {
            ret = mSceneDataJson.toString();
        }
        return ret;
    }

}
