/*
 * Stand-in for the GT handheld's scan engine service (com.rsk.scandemon6603, served by no
 * registry). The engine is a device: connecting succeeds at once, the scan mode is kept, and a
 * started scan finds nothing, so no "com.scanner.result" broadcast follows.
 */
package com.rsk.scandemon6603;

import android.content.Context;

public class Scanner {
    public interface ConnectListener {
        void onConnected();
    }

    private static final Scanner INSTANCE = new Scanner();
    private int mScanMode = 1;

    public static Scanner getInstance() { return INSTANCE; }

    public void connect(Context context, ConnectListener listener) { listener.onConnected(); }

    public void disconnect() {}

    public int getScanMode() { return mScanMode; }

    public void setScanMode(int mode) { mScanMode = mode; }

    public void start() {}
}
