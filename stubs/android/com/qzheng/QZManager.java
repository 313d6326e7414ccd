/*
 * Stand-in for the QZ board service's monitored-app record (com.qzheng, served by no registry).
 */
package com.qzheng;

public class QZManager {
    private String mMonitorPackage;
    private int mMonitorSeconds;
    private boolean mLauncherFlag;

    public void setMonitorPackage(String name) { mMonitorPackage = name; }
    public String getMonitorPackage() { return mMonitorPackage; }
    public void setMonitorSeconds(int seconds) { mMonitorSeconds = seconds; }
    public int getMonitorSeconds() { return mMonitorSeconds; }
    public void setLauncherFlag(boolean flag) { mLauncherFlag = flag; }
    public boolean getLauncherFlag() { return mLauncherFlag; }
}
