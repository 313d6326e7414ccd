/*
 * Stand-in base for the POS terminals' card adapters whose SDKs are not to be had (devices): no IC
 * slot and no contactless field, so nothing is ever found or answered.
 */
package com.renletro.reader.pos;

import android.content.Context;
import android.nfc.NfcAdapter;

public abstract class AbsentPosReader implements IPOSCardReader {
    @Override public void init() { }

    @Override public boolean isConnected() { return false; }

    @Override public boolean findICCard() { return false; }

    @Override public void stopFindICCard() { }

    @Override public boolean icCardPowerOn() { return false; }

    @Override public void icCardPowerOff() { }

    @Override public byte[] icCardTransmitApdu(byte[] apdu) { return null; }

    @Override public boolean findIDCard(NfcAdapter.ReaderCallback callback) { return false; }

    @Override public void stopFindIDCard() { }

    @Override public byte[] transceive(byte[] data) { return null; }

    @Override public String getDeviceId(Context context) { return ""; }
}
