/*
 * Finds an attached USB device by vendor and product id, opens it and exposes the raw file
 * descriptor of the connection. connect must return true before getFileDescriptor gives a real
 * descriptor. close releases the connection and resets the field to null.
 */
package valrilia;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.lorvevia.util.UsbPermission;

import java.util.HashMap;
import java.util.Map;

public final class UsbCardReader {

    public static UsbCardReader instance=null;

    public UsbManager usbManager;
    public UsbDeviceConnection connection;

    public final boolean connect(Context context, int vendor_id, int product_id) {
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        UsbDevice cardDevice = null;
        // Stops at the first device matching both ids. The map's iteration order is unspecified,
        // so if two devices match, either may be picked.
        for (Map.Entry<String, UsbDevice> entity : deviceList.entrySet()) {
            UsbDevice usbDevice = entity.getValue();

            //打印USB设备信息
            Log.i("es0000O000000o", String.format("DeviceList: Path=%s, Name=%s, ProductId=0x%x, VendorId=0x%x",
                    usbDevice.getDeviceName(),
                    usbDevice.getProductName(),
                    usbDevice.getProductId(),
                    usbDevice.getVendorId()));

            if (usbDevice.getProductId() == product_id && usbDevice.getVendorId() == vendor_id) {
                cardDevice = usbDevice;
                break;
            }
        }
        if (cardDevice == null) {
            return false;
        }
        // Returns false right after requesting permission, so the caller has to call connect again
        // once permission is granted.
        if (!usbManager.hasPermission(cardDevice)) {
            // 没有权限时先申请权限
            UsbPermission.request(context, usbManager, cardDevice);
            return false;
        }

        connection = usbManager.openDevice(cardDevice);
        if (connection == null) {
            Log.e("es0000O000000o","openDevice 失败");
            return false;
        }

        if (cardDevice.getInterfaceCount() == 0) {
            Log.e("es0000O000000o","getInterface 失败");
            return false;
        }

        return true;
    }

    /**
     * Can be called more than once, because a null connection is skipped.
     */
    public final void close() {
        if (connection != null) {
            connection.close();
        }
        connection = null;
    }

    public final int getFileDescriptor() {
        // Returns 0 when connect has not opened a connection or close has run since.
        return connection == null ? 0 : connection.getFileDescriptor();
    }

}
