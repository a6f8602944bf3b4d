/*
 * Runs a single process-wide Handler on its own HandlerThread and fans every message out to each
 * registered Handler.Callback. The callbacks are kept in a HashSet, so a callback registered twice
 * runs once and the call order is unspecified. Each callback must filter by msg.what itself, and
 * the return values are ignored.
 */
package com.netease.rum.plugin;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.util.HashSet;

public class TimeHandler extends Handler {

    private static TimeHandler timeHandler = null;
    private final HashSet<Callback> set;
    private TimeHandler(Looper looper) {
        super(looper);
        set = new HashSet<>();
    }

    public void registerCallback(Callback callback){
        set.add(callback);
    }

    /**
     * The first call starts "TimeHandlerThread", and getLooper waits until that thread's looper is
     * ready.
     */
    public static TimeHandler getInstance(){
        if(timeHandler == null){
            HandlerThread tHandlerThread = new HandlerThread("TimeHandlerThread");
            tHandlerThread.start();
            timeHandler = new TimeHandler(tHandlerThread.getLooper());
        }
        return timeHandler;
    }

    @Override
    public void handleMessage(Message msg) {
        Log.i("RUM","handleMessage msg.what="+msg.what);
        for(Callback callback : set){
            callback.handleMessage(msg);
        }
    }
}
