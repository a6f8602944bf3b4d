package com.netease.rum.plugin;

/**
 * Notified by PeriodLifeProxy when an upload period changes and on every refresh tick.
 */
public interface PeriodLifeListener {
    /**
     * 上传周期时间改变
     * @param path
     */
    public void onPathChange(String path, long time);

    /**
     * 上传周期期间刷新时间改变
     * @param time
     */
    public void onFreshTime(long time);
}
