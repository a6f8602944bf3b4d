/*
 * Holds one process-wide OkHttpClient, built eagerly when the class loads, and runs requests on it
 * synchronously for ConfigRequest and FileRequest.
 */
package com.netease.rum.net;

import okhttp3.Call;
import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import com.netease.rum.Const;
import com.netease.rum.util.LogUtil;

import java.util.concurrent.TimeUnit;

public class OkHttpProxy {
    private static final String TAG = "OkHttpProxy";
    /**
     * Created during class initialization, so getInstance needs no locking and never returns null.
     */
    private static OkHttpProxy sOkHttpProxy = new OkHttpProxy();
    private OkHttpClient sOkHttpClient = null;

    private OkHttpProxy() {
        createOkHttpClient();
    }

    public static OkHttpProxy getInstance() {
        return sOkHttpProxy;
    }

    /**
     * If building throws, the exception is logged and sOkHttpClient stays null, so each later
     * execute call fails and returns null.
     */
    private void createOkHttpClient() {
        try {
            OkHttpClient.Builder build = new OkHttpClient.Builder();

            build.connectTimeout(Const.Net.CONNECT_TIMEOUT_TIME, TimeUnit.MILLISECONDS);
            build.readTimeout(Const.Net.READ_TIMEOUT_TIME, TimeUnit.MILLISECONDS);
            build.writeTimeout(Const.Net.WRITE_TIMEOUT_TIME, TimeUnit.MILLISECONDS);

            build.connectionPool(new ConnectionPool(5, Const.Net.KEEPALIVE_TIMEOUT, TimeUnit.SECONDS));
            build.pingInterval(Const.Net.PINGINTERVAL, TimeUnit.SECONDS);
            // A failed connection attempt is not retried, so a single failure ends as a null
            // response from execute.
            build.retryOnConnectionFailure(false);

            sOkHttpClient = build.build();
            // The dispatcher limit applies only to enqueued calls; the blocking execute below does
            // not count against it.
            sOkHttpClient.dispatcher().setMaxRequestsPerHost(30);
        } catch (Exception e) {
            LogUtil.i("RUM", TAG + " [createOkHttpClient] Exception = " + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Blocks until a response arrives or a timeout; any exception, including one from a null
     * request, yields null instead of propagating.
     */
    public Response execute(Request request) {
        LogUtil.i("RUM", TAG + " [execute] start");

        Response result = null;
        try {
            LogUtil.i("RUM", TAG + " [execute] request = " + request.toString());

            Call call = sOkHttpClient.newCall(request);
            result = call.execute();
        } catch (Exception e) {
            LogUtil.i("RUM", TAG + " [execute] Exception = " + e.toString());
            e.printStackTrace();
        }

        return result;
    }
}
