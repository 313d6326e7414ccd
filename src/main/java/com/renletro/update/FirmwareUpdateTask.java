package com.renletro.update;

import com.renletro.reader.update.IUpdateProgressListener;

import java.io.File;

/**
 * Rewrites a reader's firmware from a file: connect, enter boot mode, write, check, leave boot
 * mode. update returns 0 on success, else the negative number of the step that failed.
 */
public class FirmwareUpdateTask {
    private final FirmwareUpdater updater;
    private final IUpdateProgressListener listener;

    public FirmwareUpdateTask(FirmwareUpdater updater, IUpdateProgressListener listener) {
        this.updater = updater;
        this.listener = listener;
    }

    public int update(String path) {
        File file = new File(path);
        if (!file.isFile()) return -1;
        updater.setIUpdateProgressListener(listener);
        if (!updater.connectReader()) return -2;
        if (!updater.isBootMode() && !updater.enterBootMode()) return -3;
        if (!updater.writeFirmware(file)) return -4;
        if (!updater.writeFirmwareCheck()) return -5;
        if (!updater.exitBootMode()) return -6;
        if (listener != null) listener.progress(100);
        return 0;
    }
}
