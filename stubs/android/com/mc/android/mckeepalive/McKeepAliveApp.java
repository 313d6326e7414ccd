/*
 * Stand-in for the Hzmct keep-alive entry (McKeepAlive, served by no registry): the app to keep
 * alive, how often to check it, and its priority.
 */
package com.mc.android.mckeepalive;

public class McKeepAliveApp {
    private String packagename;
    private int interval;
    private int priority;

    public void setPackagename(String packagename) { this.packagename = packagename; }
    public void setInterval(int interval) { this.interval = interval; }
    public void setPriority(int priority) { this.priority = priority; }
}
