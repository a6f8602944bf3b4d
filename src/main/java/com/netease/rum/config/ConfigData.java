/*
 * Holds the SDK's runtime settings for interface-delay probing (EPI), lag monitoring and
 * unexpected-crash detection, each starting from a built-in default. parseConfigInfo reads a JSON
 * text with optional "epi", "lag" and "unexpected_crash" objects. It overwrites only the fields
 * whose keys are present and whose values pass its range checks, so absent or rejected keys keep
 * the current value. The getters and setters read and write the same fields; lag settings live in
 * the nested Lag object and crash settings in UnExceptedCrash.
 */
package com.netease.rum.config;

import android.text.TextUtils;

import com.netease.rum.util.LogUtil;

import org.json.JSONObject;

public class ConfigData {
    /**
     * EPI模块参数：
     * EPI模块接口延时信息过期时间，单位分钟
     */
    public int epiExpire = 30;
    /**
     * EPI模块参数：
     * 接口延时信息是否仅上传wifi网络，默认false
     */
    public boolean epiWifiOnly = false;

    /**
     * EPI模块参数：
     * 接口延时探测配置
     */
    public boolean epiEnabled = true;

    /**
     * EPI模块参数：
     * 接口探测间隔，默认是30分钟
     */
    public int epiProbeInterval = 30;

    /**
     * EPI模块参数：
     * SDK本地把多久上传一次文件 每隔多少次间隔
     * 默认探测30次上传一次本地文件，最少一次探测间隔，最多10小时
     */
    public int epiProbeTimesPerFile = 30;

    /**
     * The nested objects are created once and handed out by getLag and getUnknownCrashConfig, so
     * changes made through those references change this config itself.
     */
    public Lag lag = new Lag();

    public UnExceptedCrash unExceptedCrash = new UnExceptedCrash();

    /**
     * Minutes, as documented on epiExpire; parseConfigInfo only ever stores values from 1 to 120
     * here.
     */
    public int getExpire() {
        return epiExpire;
    }

    public boolean isEpiEnabled() {
        return epiEnabled;
    }

    public int getEpiProbeInterval() {
        return epiProbeInterval;
    }

    public int getEpiProbeTimesPerFile() {
        return epiProbeTimesPerFile;
    }

    public boolean isEpiWifiOnly() {
        return epiWifiOnly;
    }

    public boolean isLagEnabled() {
        return lag.lagEnabled;
    }

    public void setLagEnabled(boolean mLagEnabled) {
        lag.lagEnabled = mLagEnabled;
    }

    public void setScriptStackEnabled(boolean scriptStackEnabled) {
        lag.scriptStackEnabled = scriptStackEnabled;
    }

    public boolean isScriptStackEnabled() {
        return lag.scriptStackEnabled;
    }

    public int getLagLazyInterval() {
        return lag.lagLazyInterval;
    }

    public int getLagJankTime() {
        return lag.lagJankTime;
    }

    public int getLagCatchLimit() {
        return lag.lagCatchLimit;
    }

    public UnExceptedCrash getUnknownCrashConfig() {
        return unExceptedCrash;
    }

    public Lag getLag() {
        return lag;
    }

    /**
     * Updates fields in place instead of building a new object, so repeated calls layer on top of
     * each other. Any exception is caught and logged, and fields assigned before it keep their new
     * values.
     */
    public void parseConfigInfo(String configInfo) {
        LogUtil.i("RUM", "ConfigProxy [parseConfigInfo] start");
        if (TextUtils.isEmpty(configInfo)) {
            LogUtil.w("RUM", "ConfigProxy [parseConfigInfo] param error");
            return;
        }
        LogUtil.i("RUM", "ConfigProxy [parseConfigInfo] configInfo = " + configInfo);
        JSONObject configJson;
        try {
            configJson = new JSONObject(configInfo);
            if (configJson.has("epi")) {
                JSONObject epiJson = configJson.optJSONObject("epi");
                if (epiJson.has("expire")) {
                    // optInt yields 0 for a value it can't read as a number, which falls outside 1
                    // to 120 and leaves the current expiry unchanged.
                    int expire = epiJson.optInt("expire");
                    if (expire >= 1 && expire <= 120) {
                        this.epiExpire = expire;
                    }
                }

                if (epiJson.has("wifi_only")) {
                    this.epiWifiOnly = epiJson.optBoolean("wifi_only");
                }
                if (epiJson.has("enabled")) {
                    this.epiEnabled = epiJson.optBoolean("enabled");
                }
                if (epiJson.has("probe_interval")) {
                    // Traced through the checks below: 2 becomes 3, 45 stays 45, and 0 or 200
                    // resets the interval to 30 rather than keeping the previous value.
                    int probInterval = epiJson.optInt("probe_interval");
                    //只考虑1到120的接口延迟探测间隔，否则就当作不合法的配置
                    if (probInterval >= 1 && probInterval <= 120) {
                        //最少3分钟一次
                        if (probInterval < 3) {
                            probInterval = 3;
                        }
                        this.epiProbeInterval = probInterval;
                    } else {
                        this.epiProbeInterval = 30;
                    }
                }
                // Must run after the probe_interval step because it compares against
                // epiProbeInterval; if probe_interval is absent, the value from the defaults or an
                // earlier call is used.
                if (epiJson.has("upload_period")) {
                    //SDK本地把多久上传一次文件 默认探测30次，最少一次探测间隔，最多10小时
                    int uploadPeriod = epiJson.optInt("upload_period");
                    // With an interval of 30, an upload_period of 10 becomes 30, 100 stays 100,
                    // and 700 falls back to 30.
                    if (uploadPeriod < this.epiProbeInterval) {
                        this.epiProbeTimesPerFile = this.epiProbeInterval;
                    } else if (uploadPeriod <= 600) {
                        this.epiProbeTimesPerFile = uploadPeriod;
                    } else {
                        this.epiProbeTimesPerFile = 30;
                    }
                }
            }

            // lag
            if (configJson.has("lag")) {
                JSONObject lagJson = configJson.optJSONObject("lag");

                if (lagJson.has("enabled")) {
                    // optBoolean gives false for a value that is neither a boolean nor the text
                    // "true", so a malformed flag turns the feature off.
                    this.lag.lagEnabled = lagJson.optBoolean("enabled");
                }
                if (lagJson.has("script_stack_enabled")) {
                    this.lag.scriptStackEnabled = lagJson.optBoolean("script_stack_enabled");
                }

                if (lagJson.has("lazy_interval")) {
                    int lazyTime = lagJson.optInt("lazy_interval");
                    // Zero is accepted; negative values are ignored and the current interval is
                    // kept.
                    if (lazyTime >= 0) {
                        this.lag.lagLazyInterval = lazyTime;
                    }
                }

                if (lagJson.has("jank_time")) {
                    int freezeTime = lagJson.optInt("jank_time");
                    //最低10毫秒，最高1000毫秒
                    if (freezeTime >= 10 && freezeTime <= 1000) {
                        this.lag.lagJankTime = freezeTime;
                    }
                }

                if (lagJson.has("catch_limit")) {
                    int catchLimit = lagJson.optInt("catch_limit");
                    // Values outside 20 to 100 are ignored and the current limit is kept.
                    if (catchLimit >= 20 && catchLimit <= 100) {
                        this.lag.lagCatchLimit = catchLimit;
                    }
                }
            }

            //未知原因导致的crash
            if (configJson.has(UnExceptedCrash.TAG)) {
                JSONObject json = configJson.optJSONObject(UnExceptedCrash.TAG);
                if (json != null) {
                    // The flag is read without a has check, so an object lacking "enabled" sets it
                    // to false, while a value that isn't an object is skipped by the null check.
                    this.unExceptedCrash.enable = json.optBoolean(UnExceptedCrash.ENABLE);
                }
            }
        } catch (Exception e) {
            LogUtil.w("RUM", "ConfigProxy [parseConfigInfo] Exception=" + e.toString());
            e.printStackTrace();
        }
    }

    @Override
    public String toString() {
        String epiContent = "epiWifiOnly=" + epiWifiOnly;
        epiContent += ", epiEnabled=" + epiEnabled;
        epiContent += ", epiExpire=" + epiExpire;
        epiContent += ", epiProbeInterval=" + epiProbeInterval;
        epiContent += ", epiProbeTimesPerFile=" + epiProbeTimesPerFile + "}\n";
        // The prefix is added last, opening the brace that the trailing "}" above closes.
        epiContent = "EPI Module config content : {" + epiContent;

        String lagContent = "Lag Module config content : " + lag.toString() + "\n";
        String unknownCrashContent = "UnExceptedCrash Module config content : " + unExceptedCrash.toString() + "\n";
        return "\n" + epiContent + lagContent + unknownCrashContent;
    }

    public static class Lag {
        /**
         * 卡顿监控总开关
         */
        public boolean lagEnabled = true;
        /**
         * 是否启用调用堆栈捕获
         */
        public boolean scriptStackEnabled = true;
        /**
         * 捕捉卡顿的时间间隔
         */
        public int lagLazyInterval = 5;
        /**
         * 卡顿判定的单帧时间，单位毫秒，默认83毫秒
         */
        public int lagJankTime = 83;
        /**
         * 上报到服务器的问题条数
         */
        public int lagCatchLimit = 20;

        @Override
        public String toString() {
            return "{" +
                    "lagEnabled=" + lagEnabled +
                    ", lagLazyInterval=" + lagLazyInterval +
                    ", lagJankTime=" + lagJankTime +
                    ", lagCatchLimit=" + lagCatchLimit +
                    '}';
        }
    }

    public static class UnExceptedCrash {
        /**
         * Key names parseConfigInfo uses to find the crash section and its flag.
         */
        public static String TAG = "unexpected_crash";
        public static String ENABLE = "enabled";
        public boolean enable = true;

        @Override
        public String toString() {
            return "{" +
                    "enable=" + enable +
                    '}';
        }
    }
}
