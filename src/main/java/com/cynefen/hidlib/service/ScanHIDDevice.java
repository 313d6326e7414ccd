/*
 * Finds the first attached USB device that has an HID-class interface. It opens that device when
 * permission is already held, or otherwise requests permission once through a broadcast bound to
 * this app. findDevice records the bind, listener, device and interface that openUSBDevice then
 * uses. openUSBDevice claims the interface, hands the connection to HIDService.MyBind and starts
 * its read with the interface's endpoints. close releases the interface and clears the bind's
 * connection, and failures reach the HIDOpenListener as openError codes.
 */
package com.cynefen.hidlib.service;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.cynefen.hidlib.callback.HIDOpenListener;
import com.cynefen.hidlib.constant.ConnectCostant;
import com.cynefen.hidlib.util.BleLog;

/**
 * 查找 USB HID 设备：申请权限（广播 "ACTION_USB_PERMISSION"），打开后交给 HIDService 读写
 */
public class ScanHIDDevice {
    private final Context mContext;
    private final UsbManager mUsbManager;
    private HIDService.MyBind mBind;
    private HIDOpenListener mListener;
    private UsbDevice mDevice;
    private UsbInterface mInterface;
    private UsbDeviceConnection mConnection;
    /**
     * While this is false, findDevice returns at once, without even an error callback.
     */
    private boolean mConnected = true;
    /**
     * Set after one request; later calls without permission send no more requests until
     * setRequestPermission(false).
     */
    private boolean mRequestPermission;

    /** 已打开设备、正在通讯 */
    public boolean isCommunicate;

    public ScanHIDDevice(Context context) {
        mContext = context.getApplicationContext();
        mUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
    }

    public void setConnected(boolean connected) { mConnected = connected; }

    public void setRequestPermission(boolean requestPermission) { mRequestPermission = requestPermission; }

    /** 找到第一个带 HID 接口的设备：有权限则打开，否则申请一次权限 */
    public void findDevice(HIDService.MyBind bind, HIDOpenListener listener) {
        mBind = bind;
        mListener = listener;
        if (!mConnected || mUsbManager == null) return;
        mDevice = null;
        for (UsbDevice device : mUsbManager.getDeviceList().values()) {
            // The inner loop stops at a device's first HID interface, and the outer loop at the
            // first such device, in getDeviceList order.
            for (int i = 0; i < device.getInterfaceCount() && mDevice == null; i++) {
                if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_HID) {
                    mDevice = device;
                    mInterface = device.getInterface(i);
                }
            }
            if (mDevice != null) break;
        }
        if (mDevice == null) {
            BleLog.d("no HID device");
            if (mListener != null) mListener.openError(ConnectCostant.USB_DISCONNECT);
            return;
        }
        if (mUsbManager.hasPermission(mDevice)) {
            openUSBDevice();
        } else if (!mRequestPermission) {
            mRequestPermission = true;
            // setPackage keeps the broadcast inside this app.
            Intent intent = new Intent("ACTION_USB_PERMISSION").setPackage(mContext.getPackageName());
            mUsbManager.requestPermission(mDevice,
                    PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_IMMUTABLE));
        }
    }

    /** 打开设备，找到中断端点后开始读 */
    public void openUSBDevice() {
        if (mDevice == null || mInterface == null || mBind == null) return;
        UsbEndpoint in = null, out = null;
        for (int i = 0; i < mInterface.getEndpointCount(); i++) {
            UsbEndpoint ep = mInterface.getEndpoint(i);
            // Any endpoint that is not IN counts as OUT, and the last one of each direction wins;
            // out may stay null, since only in is required.
            if (ep.getDirection() == UsbConstants.USB_DIR_IN) in = ep; else out = ep;
        }
        UsbDeviceConnection connection = mUsbManager.openDevice(mDevice);
        // When in is missing or the claim fails, the connection just opened is closed before
        // openError.
        if (connection == null || in == null || !connection.claimInterface(mInterface, true)) {
            if (connection != null) connection.close();
            if (mListener != null) mListener.openError(ConnectCostant.COMMUNICATION_CLOSE);
            return;
        }
        mConnection = connection;
        isCommunicate = true;
        mBind.setmDeviceConnection(connection);
        mBind.readHIDData(out, in);
    }

    public void close() {
        isCommunicate = false;
        if (mConnection != null) {
            mConnection.releaseInterface(mInterface);
            mConnection.close();
            mConnection = null;
        }
        // The bind is cleared even when no connection was open.
        if (mBind != null) mBind.setmDeviceConnection(null);
    }
}
