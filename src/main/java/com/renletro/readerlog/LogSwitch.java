package com.renletro.readerlog;

import android.content.Context;

import com.renletro.auth.Logger;
import com.renletro.auth.ReaderConfig;

/**
 * The reader log the auth server can ask for (READER_LOG): while on, the readers' debug output is
 * written too.
 */
public enum LogSwitch {
    INSTANCSE;

    public boolean enabled;
    private ReaderConfig config;

    public void init(Context context, ReaderConfig config) {
        this.config = config;
        if (enabled) start();
    }

    public void start() {
        Logger.setDebugEnabled(true);
    }

    public void stop() {
        Logger.setDebugEnabled(config != null && config.isDebug());
    }
}
