/*
 * Stand-in for usb-serial-for-android's port interface (served only by JitPack): the members the
 * GT scanner's own CDC-ACM driver implements and its callers use.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;

public interface UsbSerialPort {
    int DATABITS_8 = 8;
    int STOPBITS_1 = 1;
    int PARITY_NONE = 0;

    void open(UsbDeviceConnection connection) throws IOException;

    void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

    int read(byte[] buffer, int timeoutMillis) throws IOException;

    void write(byte[] buffer, int timeoutMillis) throws IOException;

    void close() throws IOException;
}
