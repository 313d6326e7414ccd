package com.dalsalia;

/**
 * Build-time constants.
 */
public final class BuildConfig {
    /** Git short hash of the checkout the build was made from. */
    public static final String GIT_HASH = "58b8695";

    public static final String APPLICATION_ID = "com.dalsalia";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String FLAVOR = "system";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0";

    /** The backend the app uses until another base URL is saved: the build setting kiosk.baseUrl. */
    public static final String DEFAULT_BASE_URL = "${kiosk.baseUrl}";

    /** The port the LAN gate controller answers on: the build setting kiosk.gatePort. */
    public static final int GATE_PORT = Integer.parseInt("${kiosk.gatePort}");

    /** True for the `system` flavor. */
    public static final Boolean IS_SYSTEM_BUILD = true;
}
