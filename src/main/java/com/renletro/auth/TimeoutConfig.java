package com.renletro.auth;

/** Socket timeouts in milliseconds for the auth and decode servers, first try and retries. */
public final class TimeoutConfig {
    public static int authTimeout = 5000;
    public static int authRetryTimeout = 5000;
    public static int decodeTimeout = 5000;
    public static int decodeRetryTimeout = 5000;

    private TimeoutConfig() {
    }
}
