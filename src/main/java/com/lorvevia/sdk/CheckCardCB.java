package com.lorvevia.sdk;

/**
 * Receives a read event: its type and the text that goes with it (a UID, an ID number or the card JSON).
 */
public interface CheckCardCB {
    void onNotify(int type, String optInfo);
}
