/*
 * Thin Java layer that forwards game telemetry calls to the Rum library's shared instance and to
 * its plugin manager. The constructor only keeps the activity. The static instance is set by
 * initialize, which also registers the class with native code, so getInstance returns null until
 * initialize has run. The pair, scene and plugin methods pass their arguments through unchanged.
 */
package com.netease.messiah;

import android.app.Activity;
import android.util.Log;

import com.netease.rum.Rum;
import com.netease.rum.plugin.IRUMPluginManager;

public class RUM {

    public static RUM instance = null;

    public RUM(Activity activity) {
        mActivity = activity;
    }

    private Activity mActivity = null;

    public static RUM getInstance() {
        if(null == instance)
            Log.e("Messiah RUM", "instance is null");
        return instance;
    }
    
    public void initialize() {
        instance = this;
        NativeRegisterClass();
    }
    
    /**
     * Returns the library's own result from init_rum, using the activity given to the constructor.
     */
    public boolean InitRUM()
    {
        return Rum.sharedInstance().init_rum(mActivity);
    }
    //------- BEGIN 符合基本事件宏定义函数 -------//
    public void MakeRUMPair(String key, int value){
        // The int, long, float, String and double overloads each forward the key and value to
        // make_rum_pair as given.
        Rum.sharedInstance().make_rum_pair(key, value);
    }
    public void MakeRUMPair(String key, long value){
        Rum.sharedInstance().make_rum_pair(key, value);
    }
    public void MakeRUMPair(String key, float value){
        Rum.sharedInstance().make_rum_pair(key, value);
    }
    public void MakeRUMPair(String key, String value){
        Rum.sharedInstance().make_rum_pair(key, value);
    }
    public void MakeRUMPair(String key, double value){
        Rum.sharedInstance().make_rum_pair(key, value);
    }
    //--------- END 符合基本事件宏定义函数 ---------//

    //------- BEGIN 场景事件宏定义函数 -------//
    public void EnterScene(String scene){
        // The scene methods forward the scene name to the library's enter, loaded and leave hooks,
        // and the MakeScenePair overloads attach key-value pairs through make_scene_pair.
        Rum.sharedInstance().enter_scene(scene);
    }
    public void LoadedScene(String scene){
        Rum.sharedInstance().loaded_scene(scene);
    }
    public void LeaveScene(String scene){
        Rum.sharedInstance().leave_scene(scene);
    }
    public void MakeScenePair(String key, int value){
        Rum.sharedInstance().make_scene_pair(key, value);
    }
    public void MakeScenePair(String key, long value){
        Rum.sharedInstance().make_scene_pair(key, value);
    }
    public void MakeScenePair(String key, float value){
        Rum.sharedInstance().make_scene_pair(key, value);
    }
    public void MakeScenePair(String key, String value){
        Rum.sharedInstance().make_scene_pair(key, value);
    }
    public void MakeScenePair(String key, double value){
        Rum.sharedInstance().make_scene_pair(key, value);
    }
    //--------- END 场景事件宏定义函数 ---------//

    //------- BEGIN 插件事件宏定义函数 -------//
    public void InvokePlugin(String pluginName, String graphPath, String parameters) {
        // Passes the plugin name, graph path and parameter string straight to the plugin manager's
        // shared instance.
        IRUMPluginManager.sharedPluginManagerInstance().rum_invoke_plugin(pluginName,graphPath,parameters);
    }
    //--------- END 插件事件宏定义函数 ---------//

    static {
        // Loads the native library that implements NativeRegisterClass.
        System.loadLibrary("Game");
    }
    
    public static native void NativeRegisterClass();
}
