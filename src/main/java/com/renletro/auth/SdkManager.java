package com.renletro.auth;

import android.content.Context;

/**
 * Holds the one reader config every driver shares, the preset decode server, whether a read is
 * running, and which decode server the round robin starts from (kept in preferences).
 */
public class SdkManager {
    private static final SdkManager INSTANCE = new SdkManager();
    private static final String SERVER_INDEX = "server_index";

    private ReaderConfig config = new ReaderConfig();
    private volatile boolean reading;

    public static SdkManager getInstance() {
        return INSTANCE;
    }

    public static void init(Context context) {
        INSTANCE.config.setAppContext(context.getApplicationContext());
    }

    public SdkManager configure(ReaderConfig config) {
        this.config = config;
        return this;
    }

    /** Sets the preset decode server, tried after the configured ones. */
    public SdkManager configure(String host, int port) {
        config.presetHost = host;
        config.presetServers.clear();
        config.presetServers.add(new ServerAddress().setHost(host).setPort(port));
        return this;
    }

    public ReaderConfig getConfig() {
        return config;
    }

    public void setReading(boolean reading) {
        this.reading = reading;
    }


    public int getServerIndex(Context context) {
        String saved = PrefsUtils.getString(context, SERVER_INDEX);
        try {
            return saved == null || saved.isEmpty() ? 0 : Integer.parseInt(saved);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public void saveServerIndex(Context context, int index) {
        PrefsUtils.putString(context, SERVER_INDEX, String.valueOf(index));
    }
}
