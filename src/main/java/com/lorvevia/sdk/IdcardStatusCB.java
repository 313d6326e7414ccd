package com.lorvevia.sdk;

/**
 * Receives the reader status codes (Codes.ES_IDCARD_*).
 */
public interface IdcardStatusCB {
    void onNotify(int status);
}
