/*
 * Wraps one socket as a link to an ID card service and moves ApduPacket messages over it. send
 * serializes a packet, passes it through PacketCodec.pack and writes the packed bytes. receive
 * reads one framed reply, unpacks it and parses the payload into the packet the caller supplies.
 * Each connection also carries a generated token and an untyped attribute map. closeConnection can
 * first send a packet with command 0xFF, then releases and nulls the streams, after which send and
 * receive fail with IOException.
 */
package com.renletro.auth;

import com.renletro.codec.PacketCodec;
import com.renletro.packet.ApduPacket;
import com.renletro.sdk.SdkUtils;
import com.renletro.util.ByteUtils;
import com.renletro.util.TokenUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

/**
 * 身份证服务，连接的连接信息
 */
public class IdcardConnection {

    public String host;
    public int port;

    public Socket socket;
    public DataInputStream input;
    public DataOutputStream output;

    /**
     * With a null socket, or if opening a stream fails, the streams stay null (host null and port
     * 0 as well when the socket is null). send and readMsg then throw IOException instead of
     * failing here.
     */
    public IdcardConnection(Socket socket) {
        this.socket = socket;
        if(socket!=null) {
            try {
                input = new DataInputStream(socket.getInputStream());
                output = new DataOutputStream(socket.getOutputStream());
            } catch (IOException ignored) {
            }
            host = socket.getInetAddress().getHostAddress();
            port = socket.getPort();
        }

    }

    public void send(ApduPacket message) throws IOException {
        if(output==null){
          throw new IOException("无法获取输出流");
        }
        if (message == null) {
            throw new IOException("服务端获取输出异常");
        }
        try {
            writeMsg(this,message, output);
        } catch (UncheckedIOException e) {
            throw e.getCause();
        }
    }

    public String token = TokenUtils.newToken();
    public Map attributes = new HashMap();

    public ApduPacket receive(ApduPacket pkt) throws IOException {
        return readMsg(pkt,input,this);
    }

    /**
     * Reads exactly one frame: a head byte, a two-byte length, length - 2 body bytes and a tail
     * byte, so a frame takes length + 2 bytes; a length of 10 means an 8-byte body and 12 bytes in
     * all. readFully blocks until each part arrives and throws EOFException if the stream ends
     * early. Returns the same pkt after parse.
     */
    public static ApduPacket readMsg(ApduPacket pkt, DataInputStream in, IdcardConnection connection) throws IOException {
        if (in == null) {
            throw new IOException("无法获取输入流");
        }
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        byte[] head = new byte[1];
        in.readFully(head);
        frame.write(head);
        byte[] lengthBytes = new byte[2];
        in.readFully(lengthBytes);
        int length = ByteUtils.toInt(false, 0, 2, lengthBytes);
        // Below 2 the body size would be negative.
        if (length < 2) {
            throw new IOException("数据长度错误:" + length);
        }
        frame.write(lengthBytes);
        byte[] body = new byte[length - 2];
        in.readFully(body);
        frame.write(body);
        byte[] tail = new byte[1];
        in.readFully(tail);
        frame.write(tail);
        frame.flush();
        // The unpack target holds at least 3000 bytes, or the whole frame if that is larger.
        byte[] unpacked = new byte[Math.max(3000, frame.size())];
        short[] unpackedLen = new short[1];
        Logger.verbose("接收数据:" + frame.toByteArray().length + "\n"
                + SdkUtils.buffer2hex(frame.toByteArray(), 1, 0, frame.toByteArray().length));
        // The unpack call is the only place unpackedLen is set. A non-zero result is an error.
        int unpackRes = PacketCodec.unpack(frame.toByteArray(), (short) frame.toByteArray().length, unpacked, unpackedLen, 2);
        Logger.verbose("解包结果:"
                + unpackRes + "\n"
                + SdkUtils.buffer2hex(unpacked, 1, 0, unpackedLen[0]));
        if (unpackRes != 0) {
            throw new IOException("解包错误:" + unpackRes);
        }
        short len = unpackedLen[0];
        // Guards the copy below against a negative or oversized length from unpack.
        if (len < 0 || len > unpacked.length) {
            throw new IOException("解包长度错误:" + len);
        }
        byte[] data = new byte[len];
        System.arraycopy(unpacked, 0, data, 0, len);
        Logger.verbose("len:" + (int) unpackedLen[0]);
        pkt.parse(data);
        return pkt;
    }

    /**
     * A pack failure or write exception is logged and thrown as UncheckedIOException; send
     * turns it back into IOException.
     */
    public static void writeMsg(IdcardConnection connection, ApduPacket message, DataOutputStream out) {
        try {
            byte[] data = message.toBytes();
            Logger.verbose("读头数据:" + data.length + "\n" + SdkUtils.buffer2hex(data, 1, 0, data.length));
            // pack writes into this fixed 4096-byte buffer, and only the first packedLen[0] bytes
            // are sent.
            byte[] packed = new byte[4096];
            short[] packedLen = new short[1];
            Logger.verbose("开始封包");
            int res = PacketCodec.pack(data, (short) data.length, packed, packedLen, 2);
            Logger.verbose("组包结果:" + res + "len:" + (int) packedLen[0] + "\n" + SdkUtils.buffer2hex(packed, 1, 0, packedLen[0]));
            if (res == 0) {
                out.write(packed, 0, packedLen[0]);
                out.flush();
            } else {
                Logger.error("IdcardMsg.packMsg res err:" + res);
                throw new IOException("IdcardMsg.packMsg res err:" + res);
            }
        } catch (Exception e) {
            // The IOException thrown for a non-zero pack result also lands here, so that failure
            // is logged twice before it is wrapped.
            Logger.error("IdcardMsg.packMsg exception:", e);
            throw new UncheckedIOException(e instanceof IOException ? (IOException) e : new IOException(e));
        }
    }

    /**
     * Failures while sending the exit packet are ignored. The finally block releases resources
     * even if send throws an unchecked exception.
     */
    public void closeConnection(boolean writeExit) {
        try {
            if (writeExit) {
                try {
                    send(new ApduPacket().setCommand((byte) 0xFF));
                } catch (IOException ignored) {

                }
            }
        } finally {
            try {
                if (socket == null) {
                    if (input != null) {
                        input.close();
                    }
                    if (output != null) {
                        output.close();
                    }
                } else {
                    // Closing the socket also closes the streams obtained from it.
                    socket.close();
                }
            } catch (IOException ignored) {
            }

            input = null;
            output = null;
            socket = null;
        }
    }

}
