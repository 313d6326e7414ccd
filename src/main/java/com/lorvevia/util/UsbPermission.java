/*
 * Requests user permission for one USB device, with the answer sent back as a broadcast of a fixed
 * action. Exceptions are swallowed, so a failure is silent.
 */
package com.lorvevia.util;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;

public class UsbPermission {
    public static void request(Context context, UsbManager manager, UsbDevice device) {
        try {
            String action = "com.lorvevia.hidusbmanager.USB_PERMISSION";
            PendingIntent mPermissionIntent;
            // API 31 and up require an explicit mutability flag. Mutable lets the system attach
            // the result extras, and setPackage limits delivery to this app.
            if (Build.VERSION.SDK_INT >= 31) {
                mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(action).setPackage(context.getPackageName()), PendingIntent.FLAG_MUTABLE);
            } else {
                mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(action), PendingIntent.FLAG_UPDATE_CURRENT);
            }
            manager.requestPermission(device, mPermissionIntent);
        } catch (Exception e) {
        }
    }
}
