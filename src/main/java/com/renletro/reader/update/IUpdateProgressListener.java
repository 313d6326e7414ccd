package com.renletro.reader.update;

/** Firmware update progress, in percent. */
public interface IUpdateProgressListener {
    void progress(int percent);
}
