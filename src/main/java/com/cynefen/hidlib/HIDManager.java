/*
 * Keeps one process-wide HID connection by binding HIDService and registering a receiver for USB
 * attach, detach and permission broadcasts. openHID must run first: it stores the listeners,
 * starts the binding and creates the ScanHIDDevice. The device search runs once the binder arrives
 * in onServiceConnected and again when a device is attached. sendData and getSequenceNumber
 * forward to the binder only while the scanner reports it is communicating, and otherwise drop the
 * call silently. Settings and the connection status live in the static fields of HidLibConfig,
 * which this class and its receiver write.
 */
package com.cynefen.hidlib;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;

import com.cynefen.hidlib.callback.HIDDataListener;
import com.cynefen.hidlib.callback.HIDOpenListener;
import com.cynefen.hidlib.callback.HIDSequenceNumberListener;
import com.cynefen.hidlib.service.HIDService;
import com.cynefen.hidlib.service.ScanHIDDevice;
import com.cynefen.hidlib.util.BleLog;

public class HIDManager implements ServiceConnection {
    /**
     * Only the application context is stored, so the static field does not keep an Activity alive.
     */
    private static Context mContext;
    /**
     * Both listeners are replaced on each openHID and are read later by the receiver and by
     * onServiceConnected.
     */
    private HIDDataListener mHIDDataListener;
    private HIDOpenListener mHIDOpenListener;

    private static HIDManager instance;

    public static HIDManager getInstance() {
        // Locking on the class makes concurrent first calls create a single instance.
        synchronized (HIDManager.class) {
            if (null == instance) {
                instance = new HIDManager();
            }
        }
        return instance;
    }

    private HIDManager() {
    }

    /**
     * Null until the service connects and again after closeHID; a non-null value means the binder
     * can be used.
     */
    private HIDService.MyBind myBind;
    private ScanHIDDevice scanHIDDevice;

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
        mContext = context.getApplicationContext();
        mHIDDataListener = hidDataListener;
        mHIDOpenListener = hidOpenListener;
        // Once bound, a repeat call only searches for the device again; while binding is still
        // pending it only updates the listeners. Neither binds or registers twice.
        if (myBind != null) {
            scanHIDDevice.findDevice(myBind, mHIDOpenListener);
        } else if (mUsbReceiver == null) {

            //服务
            Intent serveice = new Intent(mContext, HIDService.class);
            // Binding is asynchronous; myBind is set only later, in onServiceConnected.
            mContext.bindService(serveice, this, Context.BIND_AUTO_CREATE);
            //注册广播
            mUsbReceiver = new USBReceiver();
            BleLog.d("注册广播");
            IntentFilter filter = new IntentFilter();
            //USB设备拔插广播
            filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            //USB授权广播
            filter.addAction("ACTION_USB_PERMISSION");

            // The export flag exists from Android 13; NOT_EXPORTED keeps other apps from sending
            // to this receiver, while system USB broadcasts still arrive.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                mContext.registerReceiver(mUsbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                mContext.registerReceiver(mUsbReceiver, filter);
            }

            scanHIDDevice = new ScanHIDDevice(mContext);
        }

    }


    //关闭服务
    public void closeHID() {
        // Calling closeHID before any openHID does nothing.
        if (mContext == null) {
            return;
        }
        // Unbind and unregister share one catch, so an exception from either is only logged;
        // myBind and the receiver are cleared anyway so the next openHID binds again.
        try {
            mContext.unbindService(this);
            BleLog.d("服务销毁");
            if (mUsbReceiver != null) {
                mContext.unregisterReceiver(mUsbReceiver);
            }
        } catch (Exception e) {
            BleLog.e("Service not registered");
        }

        myBind = null;
        mUsbReceiver = null;
    }

    /**
     * 获取连接状态（0：已连接，1：未连接）
     */
    public int getHIDStatus() {
        // The value starts at 1, and the receiver sets it to 0 or 1 on attach and detach
        // broadcasts.
        return HidLibConfig.hidStatus;
    }

    /**
     * 改变输入输出的数据格式
     *
     * @param format （"GBK"，"UTF-8"，"HexStr"）
     */
    public boolean setFormat(String format) {
        if (TextUtils.isEmpty(format)) {
            throw new IllegalArgumentException("format can not be Null!");
        }
        // The match ignores case, but the caller's own spelling is stored, so "gbk" is saved as
        // "gbk"; an unknown format returns false and leaves the current one unchanged.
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
     * 设置分包发送时间（超过该时间后自动发送）
     * @param timelone 单位为毫秒（50-5000），默认时间(500毫秒)
     */
    public boolean setPackageTimeOut(long timelone){
        // Both bounds are inclusive: 50 and 5000 are accepted, 49 is rejected.
        if (timelone < 50 || timelone > 5000){
            return false;
        }
        HidLibConfig.timelone = timelone;
        return true;
    }

    /**
     * 数据交互
     *
     * @param sendMessage 要发送的数据
     */
    public void sendData(String sendMessage) {
        if (sendMessage == null) {
            throw new IllegalArgumentException("sendMessage can not be Null!");
        }
        // A null message throws first; after that, the message is dropped without notice while the
        // device is not communicating or the service is unbound.
        if (scanHIDDevice == null || !scanHIDDevice.isCommunicate) {
            return;
        }

        if (myBind != null) {
            myBind.sendData(sendMessage);
        }

    }


    /**
     * USB连接回调接口,获取当前流水号
     */

    public void getSequenceNumber(HIDSequenceNumberListener hidSequenceNumberListener) {
        if (hidSequenceNumberListener == null) {
            throw new IllegalArgumentException("hidSequenceNumberListener can not be Null!");
        }
        // The null check comes first, so a bad listener throws even when no device is connected.
        if (scanHIDDevice == null || !scanHIDDevice.isCommunicate) {
            return;
        }
        if (myBind != null) {
            myBind.getSequenceNumber(hidSequenceNumberListener);
        }
    }


    //USB
    private USBReceiver mUsbReceiver;

    //实现广播接受者
    public class USBReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The three action checks are separate ifs, but each intent carries one action, so at
            // most one branch runs.
            if (intent.getAction() == null) {

                return;
            }

            //USB设备被插入
            if (intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
                // The status flips to connected before the listener check, but the device search
                // runs only when an open listener is set.
                HidLibConfig.hidStatus = 0;
                if (mHIDOpenListener != null) {
                    mHIDOpenListener.openSuccess(0);
                    BleLog.d("USB_CONNECT");
                    if (scanHIDDevice != null) {
                        scanHIDDevice.setConnected(true);
                        scanHIDDevice.findDevice(myBind, mHIDOpenListener);
                    }
                }
            }

            //USB设备被拔出
            if (intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
                HidLibConfig.hidStatus = 1;
                if (mHIDOpenListener != null) {
                    mHIDOpenListener.openError(1);
                }
                BleLog.d("USB_DISCONNECT");
                if (scanHIDDevice != null) {
                    // The scanner is marked as not communicating before it is closed, which makes
                    // sendData and getSequenceNumber stop forwarding.
                    scanHIDDevice.isCommunicate = false;
                    scanHIDDevice.setConnected(false);
                    scanHIDDevice.close();
                }

            }

            if (intent.getAction().equals("ACTION_USB_PERMISSION")) {
                boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                BleLog.d("onReceive:granted " + granted);

                if (scanHIDDevice == null){
                   return;
                }
                // The pending-request flag is cleared whether the user allowed or denied access; a
                // denial is only logged.
                scanHIDDevice.setRequestPermission(false);
                if (granted) {//允许权限申请
                    scanHIDDevice.openUSBDevice();
                    BleLog.d("USB授权成功");
                } else {//拒绝权限申请
                    if (scanHIDDevice != null){
                        BleLog.d("USB授权失败");
                    }


                }

            }

        }

    }

    public void enableLog(boolean isPrint) {
        BleLog.isPrint = isPrint;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // The cast works only for a local binder from HIDService in the same process; the
        // listeners are handed over before findDevice so callbacks from the search reach them.
        myBind = (HIDService.MyBind) binder;
        myBind.setOninitListener(mHIDOpenListener, mHIDDataListener);

        if (scanHIDDevice != null) {
            scanHIDDevice.findDevice(myBind, mHIDOpenListener);
        }
        BleLog.d("onServiceConnected");
    }


    @Override
    public void onServiceDisconnected(ComponentName name) {
        // myBind is left set here; only closeHID clears it.
        BleLog.d("onServiceDisconnected");
    }
}
