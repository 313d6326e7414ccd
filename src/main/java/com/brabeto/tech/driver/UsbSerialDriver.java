/*
 * The Octopus reader library's USB serial driver: one USB device with its one CDC-ACM port.
 */
package com.brabeto.tech.driver;

import android.hardware.usb.UsbDevice;

import java.util.Collections;
import java.util.List;

public class UsbSerialDriver {
    private final UsbDevice mDevice;
    private final List<UsbSerialPort> mPorts;

    UsbSerialDriver(UsbDevice device) {
        mDevice = device;
        mPorts = Collections.singletonList(new UsbSerialPort(device));
    }

    public UsbDevice getDevice() { return mDevice; }

    public List<UsbSerialPort> getPorts() { return mPorts; }
}
