/*
 * Links the SDK to the applicationLifecycle module through the shared ModulesManager, always
 * naming itself with the same source string. Registration first adds a callback, then asks the
 * module to start listening, then checks synchronously whether it is registered and registers with
 * the Context only if it isn't. Incoming callback JSON becomes activity lifecycle and foreground
 * events, forwarded to CheckNormalExitManager and then MemoryMonitorManager, in that order.
 */
package com.netease.rum.moduleManager;

import android.content.Context;

import com.netease.ntunisdk.modules.api.ModulesCallback;
import com.netease.ntunisdk.modules.api.ModulesManager;
import com.netease.rum.Const;
import com.netease.rum.plugin.memory.MemoryMonitorManager;
import com.netease.rum.plugin.unknowcrash.CheckNormalExitManager;
import com.netease.rum.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

// 负责与applicationLifecycle模块交互，并把生命周期事件分发给各监控模块
public class ModuleManager {

    /**
     * Sent as the source on every ModulesManager call in this class.
     */
    private static final String SOURCE = "crashhunter";

    public static void init(Context context) {
        ModulesManager.getInst().init(context);
    }

    /**
     * Returns true only when this call itself registered and the module answered "true"; if the
     * module was already registered, the result is false. Any exception during the check or
     * registration also yields false.
     */
    public static boolean registerApplicationLifecycleModule(Context context) {
        LogUtil.i("RUM", "CrashHunterProxy [initAppLifecycle] start");
        //调用applicationLifecycle提供的extendFunction接口
        addApplicationLifecycleModuleCallback();
        // start_listen is sent before the registration check and regardless of its outcome.
        startApplicationLifecycleListener();
        boolean isRegister = false;
        try {
            //extendFunc是同步接口，不要在主线程调用
            if (!checkApplicationLifecycleModuleIsRegister()) {
                isRegister = registerApplicationLifecycleModuleInner(context);
            }
            LogUtil.i("RUM", "CrashHunterProxy [initAppLifecycle] check result by it self create:" + isRegister);
        } catch (Exception e) {
            e.printStackTrace();
            isRegister = false;
        }

        return isRegister;
    }


    /**
     * 监听applicationLifecycle模块的回调，把生命周期和前后台事件分发给各监控模块
     */
    private static void addApplicationLifecycleModuleCallback() {
        ModulesManager.getInst().addModuleCallback(SOURCE, "applicationLifecycle", new ModulesCallback() {
            @Override
            public void extendFuncCallback(String source, String module, String json) {
                LogUtil.d("test applicationLifecycle extendFuncCallback:" + json);
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    // A missing "methodId" reads as an empty string and, like any unknown kind,
                    // matches no case and is ignored.
                    String type = jsonObject.optString("methodId");
                    switch (type) {
                        case "life_model":
                            // Codes other than the four handled constants fall through without
                            // action.
                            int life_model = jsonObject.optInt("life_model_int");
                            switch (life_model) {
                                case Const.ApplicationLifecycleModule.ACTIVITY_LIFE_CREATE:
                                    // If the first manager throws, the catch below ends handling,
                                    // so the second manager misses that event.
                                    CheckNormalExitManager.getInstance().onActivityCreate();
                                    MemoryMonitorManager.getInstance().onActivityCreate();
                                    break;
                                case Const.ApplicationLifecycleModule.ACTIVITY_LIFE_START:
                                    CheckNormalExitManager.getInstance().onActivityStart();
                                    MemoryMonitorManager.getInstance().onActivityStart();
                                    break;
                                case Const.ApplicationLifecycleModule.ACTIVITY_LIFE_STOP:
                                    CheckNormalExitManager.getInstance().onActivityStop();
                                    MemoryMonitorManager.getInstance().onActivityStop();
                                    break;
                                case Const.ApplicationLifecycleModule.ACTIVITY_LIFE_DESTROY:
                                    CheckNormalExitManager.getInstance().onActivityDestroy();
                                    MemoryMonitorManager.getInstance().onActivityDestroy();
                                    break;
                            }
                            break;
                        case "app_foreground":
                            // A missing or non-boolean "foreground" reads as false, which is
                            // passed on as background.
                            boolean appForeground = jsonObject.optBoolean("foreground");
                            CheckNormalExitManager.getInstance().isAppForeground(appForeground);
                            MemoryMonitorManager.getInstance().isAppForeground(appForeground);
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private static void startApplicationLifecycleListener() {
        //开始监听应用生命周期事件
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("methodId", "start_listen");
            // The reply is not inspected; a JSONException can only come from building the request.
            ModulesManager.getInst().extendFunc(SOURCE, "applicationLifecycle", jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * 用“register_system”参数向applicationLifecycle模块注册
     *
     * @param context 作为extendFunc的最后一个参数传入
     * @return 是否注册成功
     */
    private static boolean registerApplicationLifecycleModuleInner(Context context) throws Exception {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("methodId", "register_system");
        String isSuccess = ModulesManager.getInst().extendFunc(SOURCE, "applicationLifecycle", jsonObject.toString(), context);
        // Boolean.parseBoolean is true only for "true" in any letter case; null or any other reply
        // counts as failure.
        return Boolean.parseBoolean(isSuccess);
    }

    private static boolean checkApplicationLifecycleModuleIsRegister() throws Exception {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("methodId", "is_register");
        String res = ModulesManager.getInst().extendFunc(SOURCE, "applicationLifecycle", jsonObject.toString());
        LogUtil.d("applicationLifecycle sync res:" + res);
        // A null answer or any answer other than "true" counts as not registered, which leads the
        // caller to attempt registration.
        return Boolean.parseBoolean(res);
    }


}
