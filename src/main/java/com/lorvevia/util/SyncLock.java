/*
 * Lets a thread block in onWait until another calls onNotify. A notify sent before anyone waits is
 * lost, and an interrupt just ends the wait.
 */
package com.lorvevia.util;

public class SyncLock {
    public final Object lock = new Object();

    public void onNotify() {
        synchronized (lock) {
            lock.notify();
        }
    }

    public void onWait() {
        synchronized (lock) {
            try {
                lock.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
