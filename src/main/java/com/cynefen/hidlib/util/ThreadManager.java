/*
 * Creates one cached thread pool on first use and hands the same pool to every caller; the method
 * is synchronized, so concurrent first calls create only one pool.
 */
package com.cynefen.hidlib.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 读数据等长时间任务共用的线程池
 */
public class ThreadManager {
    private static ExecutorService sThreadPool;

    public static synchronized ExecutorService getThreadPollProxy() {
        if (sThreadPool == null) sThreadPool = Executors.newCachedThreadPool();
        return sThreadPool;
    }
}
