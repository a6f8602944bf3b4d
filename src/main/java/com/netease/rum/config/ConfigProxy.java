/*
 * Fetches the remote configuration, merges it into the shared static ConfigData and reports it to
 * the caller. requestConfig hands the work to the TimeHandler through a handleConfig message.
 * requestConfigInner sends the request and parses the reply, and retryRequestConfig reissues it
 * after a pause. The caller's onFinish runs only after a successful parse; once retries run out it
 * is not called.
 */
package com.netease.rum.config;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.netease.rum.Const;
import com.netease.rum.net.ConfigRequest;
import com.netease.rum.net.NetCallback;
import com.netease.rum.plugin.TimeHandler;
import com.netease.rum.util.LogUtil;

import org.json.JSONObject;

public class ConfigProxy {
    private static ConfigProxy sConfigProxy = null;
    /**
     * Counts retries for the lifetime of the singleton; nothing here resets it, so all
     * requestConfig calls together get at most three retries.
     */
    private int reTryCount = 0;
    /**
     * The one ConfigData every successful response is merged into and passed to onFinish.
     */
    public static ConfigData sConfigData = new ConfigData();

    public interface ConfigCallBack {
        void onFinish(ConfigData configData);
    }
    private ConfigProxy() {

    }

    /**
     * Created on the first call and reused afterwards.
     */
    public static ConfigProxy getInstance() {
        if (sConfigProxy == null) {
            sConfigProxy = new ConfigProxy();
        }
        return sConfigProxy;
    }

    /**
     * The request is started by the handleConfig message on the TimeHandler. The callback is
     * registered before the message is sent, so it is there to handle that message.
     */
    public void requestConfig(final ConfigCallBack callBack) {
        TimeHandler.getInstance().registerCallback(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case Const.HandlerWhat.handleConfig:
                        requestConfigInner(callBack);
                        break;
                    default:
                        break;
                }
                return true;
            }
        });
        // the request itself runs on the TimeHandler's thread
        TimeHandler.getInstance().sendEmptyMessage(Const.HandlerWhat.handleConfig);
    }

    private void requestConfigInner(final ConfigCallBack callBack) {
        ConfigRequest request = new ConfigRequest();
        request.exec(Const.URL.CONFIG_URL, new NetCallback() {
            @Override
            public void onNetCallback(int code, String info) {
                LogUtil.i("RUM", "ConfigProxy [requestConfigInner] code=" + code + ", info=" + info);
                // An empty result (no response, or a status other than 200) is retried. An
                // exception such as non-JSON text ends the attempt without a retry.
                if (TextUtils.isEmpty(info)) {
                    LogUtil.i("RUM", "ConfigProxy [requestConfigInner] param error");
                    try {
                        retryRequestConfig(callBack);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return;
                }
                try {
                    JSONObject infoJson = new JSONObject(info);
                    // Only a 200 status with a "data" member is applied; the "data" object is
                    // serialized again and merged into sConfigData before onFinish receives it.
                    if (code == 200 && infoJson.has("data")) {
                        JSONObject data = infoJson.optJSONObject("data");
                        sConfigData.parseConfigInfo(data.toString());
                        callBack.onFinish(sConfigData);
                    } else {
                        retryRequestConfig(callBack);
                    }
                } catch (Exception e) {
                    LogUtil.i("RUM", "ConfigProxy [requestConfigInner] Exception = " + e.toString());
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Blocks the calling thread for 10 seconds before sending again, and does nothing once three
     * retries have been used, leaving the callback uncalled.
     */
    private void retryRequestConfig(final ConfigCallBack callBack) throws Exception {
        if (reTryCount < 3) {
            reTryCount++;
            Thread.sleep(10 * 1000);
            requestConfigInner(callBack);
        }
    }

}
