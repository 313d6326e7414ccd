/*
 * Stand-in for the QZ industrial board's system service (com.qzheng, served by no registry).
 * A device, so it does no real work: it keeps what it is told (monitored app, boot service,
 * schedules, watchdog, Ethernet) so that what the project reads back is what it wrote, and
 * reports success.
 */
package com.qzheng;

import android.content.Context;
import android.util.ArrayMap;
import android.net.wifi.WifiConfiguration;

public class QZhengServiceManager {
    private static QZManager sMonitorApp = new QZManager();
    private static final ArrayMap<String, String> sBootService = new ArrayMap<>();
    private static Schedule sPowerOn;
    private static Schedule sPowerOff;
    private static boolean sStatusBarDisabled;
    private static boolean sWatchdogEnabled;
    private static long sWatchdogFedAt;
    private static EthIPConfig sEthernet = new EthIPConfig();

    public QZhengServiceManager(Context context) {}

    public boolean setMonitorApp(QZManager app) { sMonitorApp = app; return true; }
    public QZManager getMonitorApp() { return sMonitorApp; }

    public boolean setBootService(String path, String mode) {
        sBootService.clear();
        sBootService.put("path", path);
        sBootService.put("mode", mode);
        return true;
    }
    public ArrayMap<String, String> getBootService() { return new ArrayMap<>(sBootService); }

    public boolean replaceBootAnimation(String path) { return path != null; }

    public boolean disableStatusBar(boolean disable) { sStatusBarDisabled = disable; return true; }

    public String getDeviceNumber() { return android.os.Build.SERIAL; }

    public boolean setPowerOnSchedule(Schedule schedule) { sPowerOn = schedule; return true; }
    public boolean clearPowerOnSchedule() { sPowerOn = null; return true; }
    public Schedule getPowerOnSchdule() { return sPowerOn; }
    public boolean setPowerOffSchdule(Schedule schedule) { sPowerOff = schedule; return true; }
    public boolean clearPowerOffSchedule() { sPowerOff = null; return true; }
    public Schedule getPowerOffSchdule() { return sPowerOff; }

    public void shutdown(boolean force, String reason, boolean confirm) {}
    public void reboot(boolean force, String reason, boolean confirm) {}

    public boolean setEthEnabled(boolean enabled) { return true; }
    public boolean setMobileDataEnabled(boolean enabled) { return true; }

    public boolean setStaticEthernetIp(String ip, String mask, String gateway, String dns1, String dns2) {
        EthIPConfig config = new EthIPConfig();
        config.mEthIpAddress = ip;
        config.mEthNetmask = mask;
        config.mEthGateway = gateway;
        config.mEthdns1 = dns1;
        config.mEthdns2 = dns2;
        config.mEthMac = sEthernet.mEthMac;
        config.ipAssignment = EthIPConfig.IpAssignment.STATIC;
        sEthernet = config;
        return true;
    }
    public boolean setEthernetDhcp() { sEthernet.ipAssignment = EthIPConfig.IpAssignment.DHCP; return true; }
    public EthIPConfig getEthernetConfig() { return sEthernet; }

    public boolean enableWatchdog() { sWatchdogEnabled = true; sWatchdogFedAt = System.currentTimeMillis(); return true; }
    public boolean enableWatchdogNowayOut() { return enableWatchdog(); }
    public void feedWatchdog() { sWatchdogFedAt = System.currentTimeMillis(); }
    public void disableWatchdog() { sWatchdogEnabled = false; }

    public void eanbleHdmi(boolean enabled) {}

    public boolean setWifiConfiguration(WifiConfiguration config, String ip, String mask, String gateway,
                                        String dns1, String dns2) {
        return config != null;
    }
}
