package com.netease.ntunisdk.modules.api;

/**
 * Stand-in for the modules framework's callback type (see ModulesManager): receives the events
 * that a module sends to the sources that registered with it.
 */
public interface ModulesCallback {
    void extendFuncCallback(String source, String module, String json);
}
