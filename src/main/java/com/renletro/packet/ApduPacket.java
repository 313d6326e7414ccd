package com.renletro.packet;

import java.io.IOException;

/**
 * One frame between the host, the card reader and the decode server:
 * 0xAA 0x55, length (2 bytes, low first, counting command, status and data), command, status,
 * data, then the XOR of every byte from the length on. subCommand is the command the reply must
 * echo; it is not sent.
 */
public class ApduPacket {
    private static final byte HEAD0 = (byte) 0xAA;
    private static final byte HEAD1 = (byte) 0x55;

    private byte command;
    private byte status;
    private byte subCommand;
    private byte[] data = new byte[0];

    public ApduPacket setCommand(byte command) {
        this.command = command;
        return this;
    }

    public ApduPacket setStatus(byte status) {
        this.status = status;
        return this;
    }

    public ApduPacket setSubCommand(byte subCommand) {
        this.subCommand = subCommand;
        return this;
    }

    public ApduPacket setData(byte[] data) {
        this.data = data == null ? new byte[0] : data;
        return this;
    }

    public byte getCommand() {
        return command;
    }

    public byte getStatus() {
        return status;
    }

    public byte getSubCommand() {
        return subCommand;
    }

    public byte[] getData() {
        return data;
    }

    /** The frame's length field: command, status and data. */
    public int getLength() {
        return data.length + 2;
    }

    public byte[] toBytes() {
        int len = getLength();
        byte[] out = new byte[len + 5];
        out[0] = HEAD0;
        out[1] = HEAD1;
        out[2] = (byte) len;
        out[3] = (byte) (len >> 8);
        out[4] = command;
        out[5] = status;
        System.arraycopy(data, 0, out, 6, data.length);
        out[out.length - 1] = check(out, out.length - 1);
        return out;
    }

    /** Reads a frame; anything shorter than its length field says is refused. */
    public ApduPacket parse(byte[] frame) throws IOException {
        if (frame == null || frame.length < 7) throw new IOException("short frame");
        int len = (frame[2] & 0xFF) | ((frame[3] & 0xFF) << 8);
        if (len < 2 || frame.length < len + 5) throw new IOException("short frame");
        command = frame[4];
        status = frame[5];
        data = new byte[len - 2];
        System.arraycopy(frame, 6, data, 0, data.length);
        return this;
    }

    private static byte check(byte[] frame, int end) {
        byte x = 0;
        for (int i = 2; i < end; i++) x ^= frame[i];
        return x;
    }
}
