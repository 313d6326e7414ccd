/*
 * Stand-in for the reader library's native NFC ID-card engine (its auth-server key and the SAM
 * steps run in native code that is not to be had): the key is empty, so the auth server's check
 * cannot pass, and every card step fails with -1.
 */
package com.renletro.nfc;

import com.renletro.reader.pos.IPOSCardReader;

public class Reader {
    private int failCode;

    public byte[] getAuthServerKey() {
        return new byte[0];
    }

    public byte[] openId(IPOSCardReader reader) {
        failCode = -1;
        return null;
    }

    public byte[] authId(IPOSCardReader reader, byte[] command) {
        failCode = -1;
        return null;
    }

    public byte[] readInfo(IPOSCardReader reader, byte[] command) {
        failCode = -1;
        return null;
    }

    public int getFailCode() {
        return failCode;
    }
}
