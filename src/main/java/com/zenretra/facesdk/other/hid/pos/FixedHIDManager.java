/*
 * Keeps one shared connection to a USB HID device through a bound HIDService and a dynamically
 * registered USB broadcast receiver. openHID stores the listeners, then either starts a device
 * search on an existing binder or binds the service and registers the receiver. When the service
 * connects, the binder receives the listeners and the search runs. The receiver reacts to attach
 * events for one product and vendor ID pair, and deviceRemove and getReadUsbPermission adjust the
 * scanner's state from outside. Status, text format and package timeout live in static
 * HidLibConfig fields, and sends go through the binder only while the scanner reports it is
 * communicating.
 */
package com.zenretra.facesdk.other.hid.pos;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.IBinder;
import android.text.TextUtils;

import com.cynefen.hidlib.HidLibConfig;
import com.cynefen.hidlib.callback.HIDDataListener;
import com.cynefen.hidlib.callback.HIDOpenListener;
import com.cynefen.hidlib.callback.HIDSequenceNumberListener;
import com.cynefen.hidlib.service.HIDService;
import com.cynefen.hidlib.service.ScanHIDDevice;
import com.cynefen.hidlib.util.BleLog;

public class FixedHIDManager implements ServiceConnection {
    private USBReceiver mUsbReceiver;
    private HIDDataListener mHIDDataListener;
    private HIDOpenListener mHIDOpenListener;
    public static String ACTION_USB_PERMISSION = "ACTION_USB_PERMISSION";
    private ScanHIDDevice scanHIDDevice;

    private static FixedHIDManager instance;

    /**
     * Locking on the class object means concurrent first callers still create only one instance.
     */
    public static FixedHIDManager getInstance() {
        synchronized (FixedHIDManager.class) { // 线程同步
            if (instance == null) {
                instance = new FixedHIDManager();
            }
            return instance;
        }
    }

    private FixedHIDManager() {
    }

    /**
     * Stays null until onServiceConnected runs and is reset by closeHID, so it shows whether a
     * usable binder exists.
     */
    private HIDService.MyBind myBind;

    /**
     * 打开扫描
     *
     * @param context         上下文
     * @param hidOpenListener 打开状态监听器
     * @param hidDataListener 数据监听器
     */
    public void openHID(Context context, HIDOpenListener hidOpenListener, HIDDataListener hidDataListener) {
        if (context == null) {
            throw new IllegalArgumentException("context can not be Null!");
        }
        if (hidOpenListener == null) {
            throw new IllegalArgumentException("hidOpenListener can not be Null!");
        }
        if (hidDataListener == null) {
            throw new IllegalArgumentException("hidDataListener can not be Null!");
        }
        // The application context is stored, so the binding and the receiver are tied to it rather
        // than to the caller's context.
        this.mContext = context.getApplicationContext();
        this.mHIDDataListener = hidDataListener;
        this.mHIDOpenListener = hidOpenListener;
        // There are three cases. If a binder exists, the search runs at once. If there is no
        // binder and no receiver, the service is bound and the receiver registered. If there is no
        // binder but a receiver exists, a bind is already pending, so only the listeners are
        // replaced and onServiceConnected uses them.
        if (myBind != null) {
            //找设备 连接设备
            scanHIDDevice.findDevice(myBind, mHIDOpenListener);
        } else if (mUsbReceiver == null) {
            Intent intent = new Intent(mContext, HIDService.class);
            mContext.bindService(intent, FixedHIDManager.this, Context.BIND_AUTO_CREATE);
            // 注册 USB 动态广播
            mUsbReceiver = new USBReceiver();
            BleLog.d("注册广播");
            IntentFilter mFilter = new IntentFilter();
            mFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            mFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            mFilter.addAction(ACTION_USB_PERMISSION);
            mContext.registerReceiver(mUsbReceiver, mFilter);
            scanHIDDevice = new ScanHIDDevice(mContext);
        }
    }


    private Context mContext;

    /**
     * 销毁服务 注销广播
     */
    public void closeHID() {
        // Does nothing if openHID never ran.
        if (mContext != null) {
            try {
                // If unbindService throws, unregisterReceiver is skipped and only a log line is
                // written, but the fields below are still reset.
                mContext.unbindService(FixedHIDManager.this);
                BleLog.d("服务销毁");
                if (mUsbReceiver != null) {
                    mContext.unregisterReceiver(mUsbReceiver);
                }
            } catch (Exception e) {
                BleLog.e("Service not registered");
            }
            // With myBind and mUsbReceiver null, the next openHID binds again and registers a new
            // receiver.
            myBind = null;
            mUsbReceiver = null;
        }
    }


    /**
     * Returns 0 after an attach event and 1 after deviceRemove.
     */
    public int getHIDStatus() {
        return HidLibConfig.hidStatus;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // The cast assumes the service returns HIDService.MyBind from its binder.
        myBind = (HIDService.MyBind) service;
        // Passes the listeners from the most recent openHID call.
        myBind.setOninitListener(mHIDOpenListener, mHIDDataListener);
        // The null check guards the search, since scanHIDDevice is only created inside openHID.
        if (scanHIDDevice != null) {
            scanHIDDevice.findDevice(myBind, mHIDOpenListener);
        }
        BleLog.d("onServiceConnected");
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        BleLog.d("onServiceDisconnected");
    }

    public class USBReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Returns early when the intent carries no device, whatever its action.
            UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            // 只处理指定产品 ID 与厂商 ID 的设备
            if (usbDevice != null) {
                // Only a device with product ID 23208 and vendor ID 8138 gets past this check.
                if (usbDevice.getProductId() == 23208 && usbDevice.getVendorId() == 8138) {
                } else {
                    return;
                }
            } else {
                return;
            }
            if (intent.getAction() != null) {
                if (intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
                    // Status 0 is reported through openSuccess before the scanner is marked
                    // connected and searches again.
                    HidLibConfig.hidStatus = 0;
                    if (mHIDOpenListener != null) {
                        mHIDOpenListener.openSuccess(HidLibConfig.hidStatus);
                        BleLog.d("USB_CONNECT");
                        if (scanHIDDevice != null) {
                            //更新scanHIDDevice连接状态  为下次状态时间做准备
                            scanHIDDevice.setConnected(true);
                            scanHIDDevice.findDevice(myBind, mHIDOpenListener);
                        }
                    }
                } else if (intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
                    // USB设备断开
                } else if (intent.getAction().equals("ACTION_USB_PERMISSION")) {
                    // USB授权
                }
            }
        }
    }

    /**
     * Sets status 1 and reports openError(1). Clearing isCommunicate makes sendData and
     * getSequenceNumber stop forwarding, and then the device is closed.
     */
    public void deviceRemove() {
        HidLibConfig.hidStatus = 1;
        if (mHIDOpenListener != null) {
            mHIDOpenListener.openError(1);
        }
        BleLog.d("USB_DISCONNECT");
        if (scanHIDDevice != null) {
            //更新scanHIDDevice连接状态  为下次状态时间做准备
            scanHIDDevice.isCommunicate = false;
            scanHIDDevice.setConnected(false);
            scanHIDDevice.close();
        }
    }

    /**
     * Clears the scanner's pending-permission flag and opens the device. Does nothing before
     * openHID has created the scanner.
     */
    public void getReadUsbPermission() {
        BleLog.d("onReceive:granted ");
        if (scanHIDDevice == null) {
            return;
        }
        scanHIDDevice.setRequestPermission(false);
        scanHIDDevice.openUSBDevice();
        BleLog.d("USB授权成功");
    }


    /**
     * 设置 编码格式          GBK、UTF-8 或 HexStr
     *
     * @param format 字符编码
     * @return 格式是否受支持
     */
    public boolean setFormat(String format) {
        // Null or empty input throws. Names are matched ignoring case but stored as given, so
        // "utf-8" is stored in lower case.
        if (TextUtils.isEmpty(format)) {
            throw new IllegalArgumentException("format can not be Null!");
        }
        if (format.equalsIgnoreCase("GBK")) {
            HidLibConfig.format = format;
            return true;
        }
        if (format.equalsIgnoreCase("UTF-8")) {
            HidLibConfig.format = format;
            return true;
        }
        if (format.equalsIgnoreCase("HexStr")) {
            HidLibConfig.format = format;
            return true;
        }
        return false;
    }

    /**
     * The range check includes both bounds: 49 returns false, while 50 and 5000 are stored.
     */
    public boolean setPackageTimeOut(long timelone) {
        if (timelone < 50 || timelone > 5000) {
            return false;
        } else {
            HidLibConfig.timelone = timelone;
            return true;
        }
    }


    /**
     * 发送字符串
     *
     * @param sendMessage 需发送的字符串
     */
    public void sendData(String sendMessage) {
        if (sendMessage == null) {
            throw new IllegalArgumentException("sendMessage can not be Null!");
        }
        // When the scanner is absent, not communicating or the service is unbound, the message is
        // dropped without error.
        if (scanHIDDevice != null && scanHIDDevice.isCommunicate) {
            if (myBind != null) {
                myBind.sendData(sendMessage);
            }
        }
    }

    /**
     * 获取流水号
     *
     * @param hidSequenceNumberListener 获取流水号监听器
     */
    public void getSequenceNumber(HIDSequenceNumberListener hidSequenceNumberListener) {
        if (hidSequenceNumberListener == null) {
            throw new IllegalArgumentException("hidSequenceNumberListener can not be Null!");
        }
        // Under the same conditions the request is dropped and the listener is never called.
        if (scanHIDDevice != null && scanHIDDevice.isCommunicate) {
            if (myBind != null) {
                myBind.getSequenceNumber(hidSequenceNumberListener);
            }
        }
    }

    /**
     * 设置是否打印Log日志
     *
     * @param isPrint true 为可打印,false为不可打印
     */
    public void enableLog(boolean isPrint) {
        // Sets a static flag read by BleLog, so it affects all of its output, not just this class.
        BleLog.isPrint = isPrint;
    }
}
