/*
 * Callback that receives an int type and a byte array through onNotify.
 */
package com.lorvevia.sdk;

public interface NfcCmdCB {
    void onNotify(int type,byte[] data);
}
