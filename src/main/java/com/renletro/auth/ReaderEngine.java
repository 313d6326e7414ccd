package com.renletro.auth;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/** Numbers each read: a transaction serial made of the time and a running count. */
public class ReaderEngine {
    private static final ReaderEngine INSTANCE = new ReaderEngine();
    private final AtomicInteger count = new AtomicInteger();
    private volatile String serial = "";

    public static ReaderEngine getInstance() {
        return INSTANCE;
    }

    public void newSerial() {
        String time = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
        serial = time + String.format(Locale.US, "%04d", count.incrementAndGet() % 10000);
    }

    public String getSerial() {
        return serial;
    }

    /** Readies the engine for a read: a new serial. */
    public void prepare() {
        newSerial();
    }
}
