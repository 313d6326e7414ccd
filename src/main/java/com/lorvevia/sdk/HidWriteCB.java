package com.lorvevia.sdk;

/**
 * Writes an HID report to the reader for the native layer; true when it was sent.
 */
public interface HidWriteCB {
    boolean write(byte[] data);
}
