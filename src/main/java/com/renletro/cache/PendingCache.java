package com.renletro.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Reads waiting for a reply, shared by every driver; cleared when the driver tag changes. */
public class PendingCache {
    private static final Map<String, Object> PENDING = new ConcurrentHashMap<>();

    public static void clear() {
        PENDING.clear();
    }
}
