/*
 * Lifecycle callbacks, where isAppForeground passes the new foreground state as its flag.
 */
package com.netease.rum.plugin;

/**
 * Activity lifecycle and foreground events that ModuleManager hands on from the
 * applicationLifecycle module.
 */
public interface AppLifeCallback {
    void onActivityCreate();

    void onActivityStart();

    void onActivityStop();

    void onActivityDestroy();

    void isAppForeground(boolean isForeground);
}
