/*
 * Stand-in for the POS terminal's security service (a device): it keeps the app-service state it
 * is set to.
 */
package com.pos.sdk.security;

public class PosSecurityManager {
    private static final PosSecurityManager DEFAULT = new PosSecurityManager();
    private boolean appServiceState;

    public static PosSecurityManager getDefault() { return DEFAULT; }

    public void SysSetAppServiceState(boolean state) { appServiceState = state; }
}
