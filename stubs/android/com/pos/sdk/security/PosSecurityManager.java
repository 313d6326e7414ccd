/*
 * Stand-in for the POS terminal's security service (a device): it takes the app-service state it
 * is set to; nothing here reads it back.
 */
package com.pos.sdk.security;

public class PosSecurityManager {
    private static final PosSecurityManager DEFAULT = new PosSecurityManager();

    public static PosSecurityManager getDefault() { return DEFAULT; }

    public void SysSetAppServiceState(boolean state) {}
}
