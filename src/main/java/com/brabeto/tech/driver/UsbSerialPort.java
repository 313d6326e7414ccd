/*
 * The Octopus reader library's USB serial port: a CDC-ACM port over Android's USB host API, with
 * only the members UsbOTG calls.
 */
package com.brabeto.tech.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;

public class UsbSerialPort {
    public static final int STOPBITS_1 = 1;
    public static final int PARITY_NONE = 0;

    /**
     * CDC class request codes: SET_LINE_CODING sends the 7-byte line settings, and
     * SET_CONTROL_LINE_STATE sets the modem lines.
     */
    private static final int SET_LINE_CODING = 0x20;
    private static final int SET_CONTROL_LINE_STATE = 0x22;

    private final UsbDevice mDevice;
    private UsbDeviceConnection mConnection;
    /**
     * The first COMM-class interface open() sees; its id is the index of the control requests, and
     * the index is 0 while this is null.
     */
    private UsbInterface mControl;
    private UsbEndpoint mIn;
    private UsbEndpoint mOut;

    UsbSerialPort(UsbDevice device) { mDevice = device; }

    public UsbDevice getDevice() { return mDevice; }

    /** Claims the data interface (and the control one, when separate) and finds the bulk endpoints. */
    public void open(UsbDeviceConnection connection) throws IOException {
        // Each interface with a bulk endpoint is claimed, once per such endpoint; the first bulk
        // IN and the first bulk OUT across all interfaces are kept.
        for (int i = 0; i < mDevice.getInterfaceCount(); i++) {
            UsbInterface intf = mDevice.getInterface(i);
            if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_COMM && mControl == null) mControl = intf;
            for (int e = 0; e < intf.getEndpointCount(); e++) {
                UsbEndpoint ep = intf.getEndpoint(e);
                if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
                if (ep.getDirection() == UsbConstants.USB_DIR_IN && mIn == null) mIn = ep;
                if (ep.getDirection() == UsbConstants.USB_DIR_OUT && mOut == null) mOut = ep;
                if (!connection.claimInterface(intf, true)) throw new IOException("Cannot claim interface " + i);
            }
        }
        if (mIn == null || mOut == null) throw new IOException("No bulk endpoints");
        mConnection = connection;
    }

    public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
        // CDC codes one stop bit as 0 and two as 2; any value but STOPBITS_1 gives 2.
        byte stop = (byte) (stopBits == STOPBITS_1 ? 0 : 2);
        // The baud rate goes out little-endian: 9600 (0x2580) becomes 0x80, 0x25, 0x00, 0x00,
        // followed by stop bits, parity and data bits.
        byte[] coding = {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                stop, (byte) parity, (byte) dataBits};
        int index = mControl == null ? 0 : mControl.getId();
        // 0x21 is a host-to-interface class request. open() must have succeeded first, as
        // mConnection is used here without a check, and a failure throws the unchecked
        // UnsupportedOperationException.
        if (mConnection.controlTransfer(0x21, SET_LINE_CODING, 0, index, coding, coding.length, 1000) < 0)
            throw new UnsupportedOperationException("SET_LINE_CODING failed");
        // 0x03 raises DTR (bit 0) and RTS (bit 1); the result of this transfer is not checked.
        mConnection.controlTransfer(0x21, SET_CONTROL_LINE_STATE, 0x03, index, null, 0, 1000);
    }

    public int read(byte[] buffer, int timeoutMillis) throws IOException {
        if (mConnection == null) throw new IOException("Port not open");
        int n = mConnection.bulkTransfer(mIn, buffer, buffer.length, timeoutMillis);
        // A negative result, from an error or a timeout, is returned as 0, the same as no data.
        return Math.max(n, 0);
    }

    public void write(byte[] buffer, int timeoutMillis) throws IOException {
        if (mConnection == null) throw new IOException("Port not open");
        if (mConnection.bulkTransfer(mOut, buffer, buffer.length, timeoutMillis) < 0) throw new IOException("Write failed");
    }

    public void close() throws IOException {
        if (mConnection == null) throw new IOException("Port not open");
        mConnection.close();
        // Until open() runs again, read, write and close throw.
        mConnection = null;
    }
}
