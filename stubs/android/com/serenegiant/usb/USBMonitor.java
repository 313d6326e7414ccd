/*
 * Stand-in for the UVCCamera library's USB monitor (saki4510t UVCCamera as forked by
 * AndroidUSBCamera; served by no registry). Only the members the project calls. A UVC camera is a
 * device: a control block only names the USB device it was opened for.
 */
package com.serenegiant.usb;

import android.hardware.usb.UsbDevice;

public class USBMonitor {
    public static class UsbControlBlock {
        private final UsbDevice mDevice;

        public UsbControlBlock(UsbDevice device) { mDevice = device; }

        public UsbDevice getDevice() { return mDevice; }
    }
}
