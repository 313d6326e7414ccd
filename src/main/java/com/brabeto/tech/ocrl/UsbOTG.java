/*
 * Manages one USB serial connection to a reader with a fixed vendor and product id, kept in shared
 * static state. init stores the Context; requestPermission and connect both probe drivers through
 * getUsbSerialPort, which fills manager, driver and port; connect then opens the port and sets
 * connected. write, read and flush do nothing until connected is true, and disconnect clears every
 * handle, so the next connect must probe again.
 */
package com.brabeto.tech.ocrl;

import android.app.PendingIntent;
import android.content.Context;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import com.brabeto.tech.driver.UsbSerialDriver;
import com.brabeto.tech.driver.UsbSerialPort;
import com.brabeto.tech.driver.UsbSerialProber;

import java.util.List;

class UsbOTG {

    private final static int USBOTG_CONNECTION_SUCCESS = 0;
    private final static int ERROR_CONNECTION_FAILED = -1;
    private final static int ERROR_PERMISSION_DENIED = -2;
    private final static int ERROR_UNSUPPORTED_PARAMETER = -3;

    private final static int WRITE_WAIT_MILLIS = 200;
    private final static int READ_WAIT_MILLIS = 150;

    private static Context mContext = null;

    private static UsbSerialDriver driver = null;
    private static boolean connected = false;
    private static UsbManager manager = null;
    private static UsbSerialPort port = null;

    /**
     * Devices are matched by these decimal vendor and product ids; drivers for any other device
     * are ignored.
     */
    private static final int VENDOR_ID = 6790;
    private static final int PRODUCT_ID = 21971;

    private final static String TAG = "UsbOTG";

    public UsbOTG() {
    }

    /**
     * The body is empty, so every log call has no effect.
     */
    public static void log(String msg) {
    }

    public static int connect(int baudrate) {
        if (!getUsbSerialPort())
        {
            log("no usb found");
            return ERROR_CONNECTION_FAILED;
        }
        try {
            // Increase thread priority
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
            final UsbDeviceConnection connection = manager.openDevice(driver.getDevice());
            if (connection == null) {
                // openDevice returns null both when permission is missing and when opening fails;
                // hasPermission tells the two apart so the caller can request permission and
                // retry.
                if (manager.hasPermission(driver.getDevice()) == false) {
                    log("connection failed: permission denied");
                    return ERROR_PERMISSION_DENIED;
                }
                log("connection failed: open failed");
                return ERROR_CONNECTION_FAILED;
            }
            port.open(connection);
            try {
                // The frame format is fixed at 8 data bits, one stop bit and no parity; only the
                // baud rate varies.
                port.setParameters(baudrate, 8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE);
                connected = true;
                return USBOTG_CONNECTION_SUCCESS;
      } catch (UnsupportedOperationException e) {
                log("unsupport setparameters");
                // The port is already open here, so it is closed through disconnect before the
                // unsupported-parameter code is returned.
                disconnect();
                return ERROR_UNSUPPORTED_PARAMETER;
            }
        } catch (Exception e) {
            log("connection failed: " + e.getMessage());
            disconnect();
            return ERROR_CONNECTION_FAILED;
        }
    }

    public static void disconnect() {
        connected = false;
        try {
            if (port != null) {
                port.close();
                log("disconnect");
            }
        } catch (Exception e) {
            log(e.toString());
        }
        // Clearing these forces getUsbSerialPort to probe again on the next connect or
        // requestPermission.
        manager = null;
        driver = null;
        port = null;
    }

    private static boolean getUsbSerialPort()
    {
        if (mContext==null)
        {
            return false;
        }
        manager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        final List<UsbSerialDriver> drivers =
                UsbSerialProber.getDefaultProber().findAllDrivers(manager);
        if (drivers.isEmpty()) {
            log("no driver found");
            return false;
        }
        for (int i=0;i<drivers.size();i++)
        {
            if (drivers.get(i).getDevice().getVendorId()==UsbOTG.VENDOR_ID&&drivers.get(i).getDevice().getProductId()==UsbOTG.PRODUCT_ID)
            {
                UsbOTG.driver = drivers.get(i);
                // The first matching driver in the list wins, and only its first port is used.
                UsbOTG.port = UsbOTG.driver.getPorts().get(0);
                log("usbSerialPort = " + UsbOTG.port.getDevice().getDeviceName());
                return true;
            }
        }
        return  false;
    }

    public static void init(Context c) {
        if (c != null) {
            mContext = c;

            return;
        }
    }

    public static int flush() {
        if (!connected) {
            return 0;
        }
        int len = 0;
        byte[] buffer = new byte[2048];
        try {
            int l;
            do {
                // Reads with a 5 ms timeout until a read returns nothing, discarding pending input
                // and counting the discarded bytes; an exception ends the loop and returns the
                // count so far.
                l = port.read(buffer, 5);
                if (l > 0) {
                    len += l;
                }
            } while (l > 0);
        } catch (Exception e) {
        }
        return len;
    }

    public static void write(byte[] buffer)
    {
        if (!connected)
        {
            return ;
        }
        try {
            port.write(buffer, WRITE_WAIT_MILLIS);
        } catch (Exception e) {
            log("write error:"+e);
        }
    }

    public static int read(byte[] buffer)
    {
        if (!connected)
        {
            return 0;
        }
        int len = 0;
        try {
            // Returns the byte count read within 150 ms; 0 is returned when not connected or when
            // the read throws.
            len = port.read(buffer, READ_WAIT_MILLIS);
        } catch (Exception e) {
            log("read error:"+e);
        }
        return len;
    }

    public static void requestPermission(PendingIntent mPermissionIntent)
    {
        if (mContext==null)
        {
            return ;
        }
        // Permission is requested only when a matching device is present; otherwise the call does
        // nothing.
        if (getUsbSerialPort())
        {
            manager.requestPermission(driver.getDevice(), mPermissionIntent);
        }

    }


}
