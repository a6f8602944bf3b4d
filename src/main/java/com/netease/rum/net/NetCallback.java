/*
 * Receives a request's HTTP status or error code and a result text.
 */
package com.netease.rum.net;

public interface NetCallback {
    void onNetCallback(int code, String result);
}
