package com.renletro.device;

/**
 * The reader's identity as read from it: the id bytes and the reader kind.
 */
public class ReaderInfo {
    public byte[] data;
    public int type;
}
