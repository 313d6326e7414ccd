/*
 * The Octopus reader library's USB serial prober: every attached USB device with bulk endpoints is
 * offered as a serial driver.
 */
package com.brabeto.tech.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

public class UsbSerialProber {
    /**
     * The prober keeps no state, so one shared instance serves all callers.
     */
    private static final UsbSerialProber DEFAULT = new UsbSerialProber();

    public static UsbSerialProber getDefaultProber() { return DEFAULT; }

    /**
     * Gives one driver per attached device with any bulk endpoint, whatever its class; the list is
     * empty when there is none, and no permission is asked for.
     */
    public List<UsbSerialDriver> findAllDrivers(UsbManager manager) {
        List<UsbSerialDriver> drivers = new ArrayList<>();
        for (UsbDevice device : manager.getDeviceList().values()) {
            // Each driver wraps the device with a single port.
            if (hasBulkEndpoints(device)) drivers.add(new UsbSerialDriver(device));
        }
        return drivers;
    }

    /**
     * Stops at the first bulk endpoint on any interface.
     */
    private static boolean hasBulkEndpoints(UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface intf = device.getInterface(i);
            for (int e = 0; e < intf.getEndpointCount(); e++) {
                if (intf.getEndpoint(e).getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) return true;
            }
        }
        return false;
    }
}
