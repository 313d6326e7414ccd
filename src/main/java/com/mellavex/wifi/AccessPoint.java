package com.mellavex.wifi;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;

/**
 * One Wi-Fi network seen by a scan, with the saved configuration for it when there is one.
 */
public class AccessPoint {
    public static final int SECURITY_NONE = 0;
    public static final int SECURITY_WEP = 1;
    public static final int SECURITY_PSK = 2;
    public static final int SECURITY_EAP = 3;

    private final String ssid;
    private final int security;
    private final WifiConfiguration config;

    AccessPoint(ScanResult result, WifiConfiguration config) {
        this.ssid = result.SSID;
        this.security = getSecurity(result.capabilities);
        this.config = config;
    }

    public String getSsidStr() { return ssid; }

    public int getSecurity() { return security; }

    /** The saved configuration of this network, or null when it was never saved. */
    public WifiConfiguration getConfig() { return config; }

    public static String convertToQuotedString(String string) {
        return "\"" + string + "\"";
    }

    private static int getSecurity(String capabilities) {
        if (capabilities == null) return SECURITY_NONE;
        if (capabilities.contains("WEP")) return SECURITY_WEP;
        if (capabilities.contains("PSK")) return SECURITY_PSK;
        if (capabilities.contains("EAP")) return SECURITY_EAP;
        return SECURITY_NONE;
    }
}
