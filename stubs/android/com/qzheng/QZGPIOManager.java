/*
 * Stand-in for the QZ industrial board's GPIO system service (com.qzheng, served by no registry).
 * Only the members the project calls: an in-memory pin map, with listeners told of changes.
 */
package com.qzheng;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class QZGPIOManager {
    public interface GPIOChangedListener {
        void onChanged(int id, int value);
    }

    private static QZGPIOManager sInstance;
    private final Map<Integer, Integer> mValues = new HashMap<>();
    private final Map<Integer, GPIOChangedListener> mListeners = new HashMap<>();

    public static synchronized QZGPIOManager getInstance(Context context) {
        if (sInstance == null) sInstance = new QZGPIOManager();
        return sInstance;
    }

    public synchronized boolean setValue(int id, int value) {
        Integer old = mValues.put(id, value);
        GPIOChangedListener listener = mListeners.get(id);
        if (listener != null && (old == null || old != value)) listener.onChanged(id, value);
        return true;
    }

    public synchronized int getValue(int id) {
        Integer value = mValues.get(id);
        return value == null ? 0 : value;
    }

    public synchronized boolean startListener(int id, GPIOChangedListener listener) {
        mListeners.put(id, listener);
        return true;
    }

    public synchronized void stopListener(int id) {
        mListeners.remove(id);
    }
}
