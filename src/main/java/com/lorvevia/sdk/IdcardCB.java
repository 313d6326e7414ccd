package com.lorvevia.sdk;

/**
 * Receives the raw card notifications of the native reader: a type and its payload.
 */
public interface IdcardCB {
    void onNotify(int type, byte[] data);
}
