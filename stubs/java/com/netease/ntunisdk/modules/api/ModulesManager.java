/*
 * Answers JSON requests by module and methodId through extendFunc, and forwards Activity lifecycle
 * events to callbacks added for the applicationLifecycle module. A register_system request hooks
 * lifecycle callbacks into the Application once, and counts the given context as started when it
 * is an Activity. Events become life_model codes 1 to 4, plus app_foreground messages when the
 * started set goes from empty to one Activity or back to empty, but callbacks get none until
 * start_listen is requested. For deviceInfo, it returns a random transid fixed per class load, the
 * Android ID or the IMEI, with empty text when those are null.
 */
package com.netease.ntunisdk.modules.api;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the modules framework that the monitoring library talks to. It serves the two
 * modules the library uses: applicationLifecycle (Activity lifecycle and foreground events sent
 * to the registered callbacks) and deviceInfo (transid, device id, IMEI).
 */
public class ModulesManager {
    private static final ModulesManager INST = new ModulesManager();
    private static final String TRANS_ID = UUID.randomUUID().toString();

    private final Map<String, List<ModulesCallback>> mCallbacks = new HashMap<>();
    private Context mContext = null;
    private boolean mRegistered = false;
    private boolean mListening = false;
    private final Set<Activity> mStarted = Collections.synchronizedSet(new HashSet<>());

    public static ModulesManager getInst() {
        return INST;
    }

    public void init(Context context) {
        mContext = context.getApplicationContext();
    }

    public synchronized void addModuleCallback(String source, String module, ModulesCallback callback) {
        mCallbacks.computeIfAbsent(module, k -> new ArrayList<>()).add(callback);
    }

    public String extendFunc(String source, String module, String json) {
        return extendFunc(source, module, json, null);
    }

    /**
     * Answers the request named by methodId in json, or null for a module or method it does not
     * know.
     */
    public String extendFunc(String source, String module, String json, Context context) {
        try {
            String methodId = new JSONObject(json).optString("methodId");
            if ("applicationLifecycle".equals(module)) {
                switch (methodId) {
                    case "register_system":
                        return String.valueOf(registerSystem(context != null ? context : mContext));
                    case "is_register":
                        return String.valueOf(mRegistered);
                    case "start_listen":
                        mListening = true;
                        return "true";
                }
            } else if ("deviceInfo".equals(module)) {
                switch (methodId) {
                    case "getTransId":
                        return TRANS_ID;
                    case "getUnisdkDeviceId":
                        String id = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
                        return id == null ? "" : id;
                    case "getImei":
                        return getImei();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private String getImei() {
        try {
            TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
            String imei = Build.VERSION.SDK_INT >= 26 ? tm.getImei() : tm.getDeviceId();
            return imei == null ? "" : imei;
        } catch (Exception e) {
            // the platform keeps the IMEI from apps without the privileged phone permission
            return "";
        }
    }

    private synchronized boolean registerSystem(Context context) {
        if (!mRegistered && context != null) {
            ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                    lifeModel(1);
                }

                public void onActivityStarted(Activity activity) {
                    lifeModel(2);
                    if (mStarted.add(activity) && mStarted.size() == 1) {
                        foreground(true);
                    }
                }

                public void onActivityResumed(Activity activity) {
                }

                public void onActivityPaused(Activity activity) {
                }

                public void onActivityStopped(Activity activity) {
                    lifeModel(3);
                    if (mStarted.remove(activity) && mStarted.isEmpty()) {
                        foreground(false);
                    }
                }

                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                }

                public void onActivityDestroyed(Activity activity) {
                    lifeModel(4);
                }
            });
            mRegistered = true;
            // The library registers from its init thread, often after the Activity it was given
            // has started: that Activity counts as started.
            if (context instanceof Activity && mStarted.add((Activity) context)) {
                foreground(true);
            }
        }
        return mRegistered;
    }

    private void lifeModel(int type) {
        send("{\"methodId\":\"life_model\",\"life_model_int\":" + type + "}");
    }

    private void foreground(boolean foreground) {
        send("{\"methodId\":\"app_foreground\",\"foreground\":" + foreground + "}");
    }

    private void send(String json) {
        if (!mListening) {
            return;
        }
        List<ModulesCallback> callbacks;
        synchronized (this) {
            callbacks = new ArrayList<>(mCallbacks.getOrDefault("applicationLifecycle", new ArrayList<>()));
        }
        for (ModulesCallback callback : callbacks) {
            callback.extendFuncCallback("applicationLifecycle", "applicationLifecycle", json);
        }
    }
}
