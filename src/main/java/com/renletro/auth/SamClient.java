package com.renletro.auth;

import com.renletro.packet.ApduPacket;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * One TCP session with a decode server: frames go out as they are and one reply frame comes back
 * for each.
 */
public class SamClient {
    private ServerAddress server;
    private Socket socket;

    public SamClient(ReaderStateListener listener) {
    }

    public void setServer(ServerAddress server) {
        this.server = server;
    }

    public ServerAddress getServer() {
        return server;
    }

    /** 0 once connected; -10008 without a server or when it cannot be reached. */
    public int connect(ReaderConfig config) {
        if (server == null) return -10008;
        try {
            socket = new Socket();
            socket.connect(new InetSocketAddress(server.getHost(), server.getPort()), TimeoutConfig.decodeTimeout);
            socket.setSoTimeout(TimeoutConfig.decodeTimeout);
            return 0;
        } catch (IOException e) {
            Logger.warn("SamClient", "connect " + server.getHost() + ":" + server.getPort() + " failed", e);
            close();
            return -10008;
        }
    }

    /** Sends a frame and reads the reply; null when the session fails. */
    public ApduPacket exchange(ApduPacket packet) {
        try {
            socket.getOutputStream().write(packet.toBytes());
            DataInputStream in = new DataInputStream(socket.getInputStream());
            byte[] head = new byte[4];
            in.readFully(head);
            int len = (head[2] & 0xFF) | ((head[3] & 0xFF) << 8);
            byte[] frame = new byte[len + 5];
            System.arraycopy(head, 0, frame, 0, 4);
            in.readFully(frame, 4, len + 1);
            return new ApduPacket().parse(frame);
        } catch (IOException e) {
            Logger.warn("SamClient", "exchange failed", e);
            return null;
        }
    }

    public void close() {
        try {
            if (socket != null) socket.close();
        } catch (IOException ignored) {
        }
        socket = null;
    }
}
