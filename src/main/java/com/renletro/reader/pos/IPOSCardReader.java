package com.renletro.reader.pos;

import android.content.Context;
import android.nfc.NfcAdapter;

/** A POS terminal's card hardware: the IC slot and the contactless ID-card field. */
public interface IPOSCardReader {
    void init();

    boolean isConnected();

    boolean findICCard();

    void stopFindICCard();

    boolean icCardPowerOn();

    void icCardPowerOff();

    byte[] icCardTransmitApdu(byte[] apdu);

    boolean findIDCard(NfcAdapter.ReaderCallback callback);

    void stopFindIDCard();

    byte[] transceive(byte[] data);

    String getDeviceId(Context context);
}
