/*
 * Callback for the device's sequence number, given as bytes with a length.
 */
package com.cynefen.hidlib.callback;

public interface HIDSequenceNumberListener {

    //设备序列号
    void onSequenceNumberReceived(byte[] data, int length);
}
