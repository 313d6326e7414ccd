package com.renletro.auth;

import com.renletro.packet.ApduPacket;

/** A card reader on a serial line, driven frame by frame. */
public interface SerialReaderDevice {
    int open(String path, int baudrate);

    int close();

    int state();

    int closeId();

    ApduPacket transCmd(ApduPacket packet);

    void setStateAdapter(ReaderStateListener listener);
}
