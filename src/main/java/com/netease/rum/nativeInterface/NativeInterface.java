/*
 * Java side of the native RUM plugin library: a static initializer loads the library once, when
 * the class is first used, and binds every method declared native to it. Callers reach lag
 * monitoring, frame callbacks and info setters through the single instance from getInstance, while
 * the memory queries are static.
 */
package com.netease.rum.nativeInterface;

import android.util.Log;

import com.netease.rum.util.LogUtil;

public class NativeInterface {
    private static final String TAG = "NativeInterface";

    /**
     * Created on the first getInstance call and then kept for the life of the process.
     */
    private static NativeInterface sRumNativeInterface = null;

    private NativeInterface() {

    }

    public static NativeInterface getInstance () {
        if (null == sRumNativeInterface){
            sRumNativeInterface = new NativeInterface();
        }

        return sRumNativeInterface;
    }

    static {
        // If loading fails, the error is caught and only logged, so class initialization still
        // completes; a native method called afterwards throws UnsatisfiedLinkError.
        Log.i("RUM", "load so") ;
        try {
            System.loadLibrary("RUMPluginManager") ;
            LogUtil.i("RUM", "load SDKlib so suc") ;
        } catch( Throwable ex) {
            ex.printStackTrace();
            LogUtil.i("RUM", "Exception=" + ex.toString());
        }

    }

    public native void isJank();

    public native void sleepLagMonitor();

    public native void wakeupLagMonitor();

    public native void startLagMonitor();

    public native void stopLagMonitor();

    public static native void hookAppExit(String nativepath);

    public native void frameCallback();
    public native void frameCallbackLikeGame();
    public native void testFunc(long num);

    public native void setInfo(String key, String value);
    public native void setInfoI(String key, int value);
    public native void setInfoL(String key, int value);
    public native void setInfoB(String key, boolean value);

    /**
     * The only method here with a Java body; it logs the event type and info and does nothing
     * else.
     */
    public static void handleJankStackBackTrace(int eventType, String info) {
        LogUtil.i("RUM", "RUM [StackNativeInterface] [handleJankStackBackTrace] eventType=" + eventType + ", info=" + info);
    }

    public static native boolean occupyMemory(int memorySizeMB);

    public static native boolean tryAlloc(int memorySizeMB);

    public static native long getPssMemory();

    public static native void getFullMemoryStatus(int[] fullMemStatus);

}
