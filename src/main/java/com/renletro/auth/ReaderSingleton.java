/*
 * Lazily creates one shared instance whose open passes the device and baud rate to
 * SdkManager.configure and returns itself for chaining.
 */
package com.renletro.auth;

public class ReaderSingleton {
    public static ReaderSingleton instance;

    public static ReaderSingleton getInstance() {
        if (instance == null) {
            instance = new ReaderSingleton();
        }
        return instance;
    }

    public ReaderSingleton open(String usbDevice, int baudRate) {
        SdkManager.getInstance().configure(usbDevice, baudRate);
        return this;
    }

}
