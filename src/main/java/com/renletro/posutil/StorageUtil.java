package com.renletro.posutil;

import android.os.Environment;

import java.io.File;

/**
 * Where the reader library keeps its files.
 */
public class StorageUtil {
    /** The log folder on the external storage, made when missing. */
    public static File getLogDir() {
        File dir = new File(Environment.getExternalStorageDirectory(), "bw/log");
        dir.mkdirs();
        return dir;
    }
}
