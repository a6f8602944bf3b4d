/*
 * Holds what is recorded about one app run so that the way it ended can be classified. The integer
 * constants are the codes for exitType, running from 1 to 9, and the JSON_ constants are the key
 * names used to store the fields. The class only carries data: nothing here reads or writes JSON,
 * so other code fills and reads the public fields directly. The String fields start as empty
 * strings rather than null.
 */
package com.netease.rum.plugin.unknowcrash;

public class CheckNormalExitModel {
    // 用户正常退出
    public static final int USER_EXIT_TYPE = 1;
    // 应用无响应退出
    public static final int ANR_EXIT_TYPE = 2;
    // 应用native崩溃退出
    public static final int NATIVE_CRASH_EXIT_TYPE = 3;
    // 应用java crash
    public static final int JAVA_CRASH_EXIT_TYPE = 4;
    // 用电关机
    public static final int REBOOT_EXIT_BY_POWER_TYPE = 5;
    // 手机重启
    public static final int REBOOT_EXIT_BY_UNKNOWN_TYPE = 6;
    // 应用退出未知原因
    public static final int UNKNOWN_EXIT_TYPE = 7;
    // 应用在后台退出
    public static final int USER_EXIT_BY_BACKGROUND_TYPE = 8;
    // 应用收到了内存警告的回调退出
    public static final int MEMORY_WARN_TYPE = 9;

    // 以下字段存储
    public static final String JSON_SYSTEMLAUNCHTIME = "systemLaunchTime";
    /**
     * Each key pairs with a field of the same meaning, with some exceptions. The lastTime field is
     * stored under the all-lowercase "lasttime". dynamicHardware and userInfo have no field here,
     * and the isOpen flags have no key, so code that persists this model must use these constants
     * rather than retyping the names.
     */
    public static final String JSON_STARTTIME = "startTime";
    public static final String JSON_ISAPPFOREGROUND = "isAppForeground";
    public static final String JSON_EXITTIME = "exitTime";
    public static final String JSON_EXITTYPE = "exitType";
    public static final String JSON_CURMEMORY = "curMemory";
    public static final String JSON_SYSTEMTOTALMEMORY = "systemTotalMemory";
    public static final String JSON_FREEMEMORY = "freeMemory";
    public static final String JSON_ISRECENTKILL = "isRecentKill";
    public static final String JSON_LASTTIME = "lasttime";
    public static final String JSON_POWER = "power";
    public static final String JSON_ISCHARGE = "isCharge";
    public static final String JSON_MEMORYWARNTIME = "memoryWarnTime";
    public static final String JSON_ISMEMORYWARN = "isMemoryWarn";
    public static final String JSON_TRANSID = "transId";
    public static final String JSON_PID = "pid";
    public static final String JSON_DYNAMICHARDWARE = "dynamicHardware";
    public static final String JSON_USERINFO = "userInfo";

    /**
     * Plain long timestamps and sizes default to 0, which is indistinguishable from a real zero if
     * a value is never set.
     */
    public long systemLaunchTime;
    public String startTime = "";
    public boolean isAppForeground; // 崩溃时刻app是否在前台 true 是，在前台 false 否，在后台
    public boolean isRecentKill; // 是否从最近运行的app中杀掉过, true 是，杀掉过
    public String exitTime = "";
    /**
     * Holds one of the *_EXIT_TYPE codes; 0 (the default) matches none of them.
     */
    public int exitType;
    public long curMemory;
    public long systemTotalMemory;
    public long freeMemory;
    public long lastTime;
    /**
     * These three flags are kept only in memory: no JSON key is defined for them, though toString
     * still prints them.
     */
    public boolean isOpenCrash;
    public boolean isOpenANR;
    public boolean isOpenOOM;
    public double power;
    public boolean isCharge;
    public boolean isMemoryWarn;
    public long memoryWarnTime;
    public long pid;
    public String transId = "";

    /**
     * Milliseconds to whole seconds; integer division truncates, e.g. 1500 gives 1 and 999 gives 0.
     */
    public long toSeconds(long last_time){
        // Only this division by 1000 happens; negative inputs truncate toward zero, so -1500 gives
        // -1.
        return last_time/1000;
    }

    @Override
    public String toString() {
        // Prints every one of the nineteen fields, quoting the three String fields.
        return "CheckNormalExitModel{" +
                "systemLaunchTime=" + systemLaunchTime +
                ", startTime='" + startTime + '\'' +
                ", isAppForeground=" + isAppForeground +
                ", isRecentKill=" + isRecentKill +
                ", exitTime='" + exitTime + '\'' +
                ", exitType=" + exitType +
                ", curMemory=" + curMemory +
                ", systemTotalMemory=" + systemTotalMemory +
                ", freeMemory=" + freeMemory +
                ", lastTime=" + lastTime +
                ", isOpenCrash=" + isOpenCrash +
                ", isOpenANR=" + isOpenANR +
                ", isOpenOOM=" + isOpenOOM +
                ", power=" + power +
                ", isCharge=" + isCharge +
                ", isMemoryWarn=" + isMemoryWarn +
                ", memoryWarnTime=" + memoryWarnTime +
                ", pid=" + pid +
                ", transId='" + transId + '\'' +
                '}';
    }
}
