/*
 * Stand-in for the Telpo terminal's serial NFC module (a device): there is no module here, so no
 * card is ever selected and no exchange is answered.
 */
package com.telpo.nfc;

public class NfcUtil {
    private static final NfcUtil INSTANCE = new NfcUtil();

    public static NfcUtil getInstance() { return INSTANCE; }

    public void initSerial() {
    }

    public void destroySerial() {
    }

    public SelectCardReturn selectCard() { return null; }

    public byte[] checkIDcard(byte[] data, int timeoutMs) { return null; }
}
