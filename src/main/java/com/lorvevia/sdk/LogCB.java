package com.lorvevia.sdk;

/**
 * Receives the SDK log lines with their level.
 */
public interface LogCB {
    void onLogCB(int type, String log);
}
