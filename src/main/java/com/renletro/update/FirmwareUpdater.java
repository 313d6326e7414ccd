package com.renletro.update;

import com.renletro.reader.update.IUpdateProgressListener;

import java.io.File;

/** A reader whose firmware can be rewritten in boot mode. */
public interface FirmwareUpdater {
    boolean connectReader();

    boolean enterBootMode();

    boolean isBootMode();

    boolean writeFirmware(File file);

    boolean writeFirmwareCheck();

    boolean exitBootMode();

    void setIUpdateProgressListener(IUpdateProgressListener listener);
}
