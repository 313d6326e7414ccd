package com.lorvevia.sdk;

/**
 * Receives an APDU exchange of the reader: direction, command, parameter and data.
 */
public interface ApduCB {
    void onNotify(byte direction, byte cmd, byte param, byte[] data);
}
