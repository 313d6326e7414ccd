/*
 * Stand-in for the Hzmct board SDK (EnjoySDK, served by no registry). The board is a device: this
 * keeps the keep-alive apps and the rotation so that what the app reads back is what it wrote, and
 * answers 0 (success) as the SDK does. Bars, reboot and shutdown do nothing here.
 */
package com.hzmct.enjoysdk.api;

import android.content.Context;

import com.mc.android.mckeepalive.McKeepAliveApp;

import java.util.ArrayList;
import java.util.List;

public class EnjoySDK {
    private static boolean sKeepAlive;
    private static final List<McKeepAliveApp> sKeepAliveApps = new ArrayList<>();
    private static int sRotation;

    public EnjoySDK(Context context) {}

    public int setStatusBarShowStatus(boolean show) { return 0; }
    public int setNavigationBarShowStatus(int show) { return 0; }
    public int EnableKeepAlive(boolean enable) { sKeepAlive = enable; if (!enable) sKeepAliveApps.clear(); return 0; }

    public int addKeepAliveAPP(ArrayList<McKeepAliveApp> apps) {
        if (!sKeepAlive) return -1;
        sKeepAliveApps.addAll(apps);
        return 0;
    }

    public int setKeepAliveAppPreference(McKeepAliveApp app) {
        sKeepAliveApps.clear();
        sKeepAliveApps.add(app);
        return 0;
    }

    public int getSystemRotation() { return sRotation; }

    public int setSystemRotation(int rotation) {
        if (rotation % 90 != 0) return -1;
        sRotation = rotation % 360;
        return 0;
    }

    public void reboot() {}
    public void shutdown(boolean confirm) {}
}
