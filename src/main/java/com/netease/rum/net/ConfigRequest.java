/*
 * Posts a JSON description of the running app to a given URL and hands the HTTP status and body
 * text to a NetCallback. exec builds the body from CommonDataProxy and EpiDataProxy values and
 * wraps it in a POST with a random Authorization value. It then runs the request synchronously
 * through OkHttpProxy and passes the response to handleResponse. The calling thread blocks until
 * the response arrives or the client times out.
 */
package com.netease.rum.net;

import android.os.Build;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import com.netease.rum.Const;
import com.netease.rum.plugin.common.CommonDataProxy;
import com.netease.rum.plugin.epi.EpiDataProxy;
import com.netease.rum.util.LogUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.UUID;

import org.json.JSONObject;

public class ConfigRequest {

    public ConfigRequest() {

    }

    /**
     * Each key is read from the shared common data at call time, so values set before any exec
     * call are picked up.
     */
    private RequestBody createRequestBody() {
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        JSONObject requestBodyJson = new JSONObject();

        String project = CommonDataProxy.getInstance().getCommonData().getStringKey("project");
        String app_key = CommonDataProxy.getInstance().getCommonData().getStringKey("app_key");
        String bundle_version = CommonDataProxy.getInstance().getCommonData().getStringKey("bundle_version");
        String rum_version = CommonDataProxy.getInstance().getCommonData().getStringKey("rum_version");
        String engine_version = CommonDataProxy.getInstance().getCommonData().getStringKey("engine_version");
        String resource_version = CommonDataProxy.getInstance().getCommonData().getStringKey("resource_version");
        String channel = CommonDataProxy.getInstance().getCommonData().getStringKey("channel");
        String branch = CommonDataProxy.getInstance().getCommonData().getStringKey("branch");

        // If a put throws partway, the keys added so far are still sent, because the body is built
        // from requestBodyJson after the catch.
        try {
            requestBodyJson.put("project", project);
            requestBodyJson.put("app_key", app_key);
            // os_type is fixed, and model comes from Build.MODEL rather than from the shared data.
            requestBodyJson.put("os_type", "android");
            requestBodyJson.put("bundle_version", bundle_version);
            requestBodyJson.put("rum_version", rum_version);
            requestBodyJson.put("engine_version", engine_version);
            requestBodyJson.put("resource_version", resource_version);
            requestBodyJson.put("channel", channel);
            requestBodyJson.put("branch", branch);
            String uid =  EpiDataProxy.getInstance().getEpiData().getStringKey("uid");
            requestBodyJson.put("uid", uid);
            requestBodyJson.put("model", Build.MODEL);

            LogUtil.i("RUM", "ConfigRequest [createRequestBody] request body:" + requestBodyJson.toString());
        } catch (Exception e) {
            LogUtil.w("RUM", "ConfigRequest [createRequestBody] Exception=" + e.toString());
            e.printStackTrace();
        }

        RequestBody requestBody = RequestBody.create(JSON, String.valueOf(requestBodyJson));
        return requestBody;
    }

    private Request createRequest(String url, RequestBody requestBody) {
        LogUtil.i("RUM", "ConfigRequest [createRequest] start");

        // A new random UUID is made for each request, so no two requests carry the same Client-ID
        // value.
        Request request = new Request.Builder()
                .header("Authorization", "Client-ID " + UUID.randomUUID())
                .url(url)
                .post(requestBody)
                .build();
        return request;
    }

    /**
     * A null response, which OkHttpProxy returns on any exception, is reported as
     * Const.Net.REQUEST_CODE_ERROR with an empty result. Otherwise the callback receives the real
     * status code, and the result text is filled only for 200; it stays empty for other codes or
     * when reading fails.
     */
    public void handleResponse(Response response, NetCallback callback) {
        String result = "";
        if (null == response) {
            if (callback != null) {
                callback.onNetCallback(Const.Net.REQUEST_CODE_ERROR, result);
            }
        } else {
            int code = response.code();
            if (200 == code) {
                LogUtil.i("RUM", "ConfigRequest [handleResponse] response=" + response.toString());
                try {
                    InputStream pInputStream = response.body().byteStream();
                    InputStreamReader in = new InputStreamReader(pInputStream, "utf-8");
                    BufferedReader reader = new BufferedReader(in);
                    StringBuilder cache = new StringBuilder();
                    String line = null;
                    // readLine drops line terminators, so a body of "a\nb" reaches the callback as
                    // "ab".
                    while ((line = reader.readLine()) != null) {
                        cache.append(line);
                    }
                    // Closing the reader also closes the underlying body stream.
                    reader.close();

                    result = cache.toString();
                    LogUtil.i("RUM", "ConfigRequest [handleResponse] response 响应内容=" + result);
                } catch (Exception e) {
                    LogUtil.w("RUM", "ConfigRequest [handleResponse] Exception=" + e.toString());
                    e.printStackTrace();
                }
            } else {
                try {
                    // string() reads and closes the body; the text is only logged and never given
                    // to the callback.
                    LogUtil.i("RUM", "ConfigRequest [handleResponse] response body=" + response.body().string());
                } catch (Exception e) {
                    LogUtil.w("RUM", "ConfigRequest [handleResponse] Exception2=" + e.toString());
                    e.printStackTrace();
                }
            }

            if (callback != null) {
                callback.onNetCallback(code, result);
            }
        }
    }

    /**
     * Runs on the calling thread, and the callback is invoked before exec returns.
     */
    public void exec (String url, NetCallback callback) {
        RequestBody requestBody = createRequestBody();
        Request request = createRequest(url, requestBody);
        Response response = OkHttpProxy.getInstance().execute(request);
        handleResponse(response, callback);
    }

}
