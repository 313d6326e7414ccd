package com.renletro.channel;

import com.renletro.packet.ApduPacket;

/** A connection to the decode server that carries frames both ways. */
public interface Channel {
    void send(ApduPacket packet) throws java.io.IOException;

    ApduPacket receive() throws java.io.IOException;
}
