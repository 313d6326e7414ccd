package com.renletro.codec;

/** Unsigned integers out of byte runs. */
public final class ByteUtils {
    private ByteUtils() {
    }

    /** length bytes from offset, high byte first when bigEndian. */
    public static int bytesToInt(boolean bigEndian, int offset, int length, byte[] data) {
        int value = 0;
        for (int i = 0; i < length; i++) {
            int b = data[offset + (bigEndian ? i : length - 1 - i)] & 0xFF;
            value = (value << 8) | b;
        }
        return value;
    }
}
