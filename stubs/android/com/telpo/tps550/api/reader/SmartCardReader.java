/*
 * Stand-in for the Telpo TPS terminal's contact smart-card reader (a device): there is no reader
 * here, so opening fails and no card ever powers on.
 */
package com.telpo.tps550.api.reader;

import android.content.Context;

public class SmartCardReader {
    public SmartCardReader(Context context) {
    }

    public boolean open() { return false; }

    public boolean close() { return true; }

    public boolean iccPowerOn() { return false; }

    public boolean iccPowerOff() { return true; }

    public byte[] transmit(byte[] apdu) { return null; }
}
