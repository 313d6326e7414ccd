/*
 * Wraps the EidSdk2 ID-card library and relays its events to one UserCheckCardCB. start (USB) or
 * startUart (serial) installs a log forwarder and initializes the library. On success it runs the
 * startDemo hook, then a background thread stores the user callback and starts reading with two
 * listeners. Those listeners forward card, removal and reader-status events, and drop them while
 * no user callback is stored. stop, pause, resume and release call the library directly.
 */
package com.zenretra.facesdk.icidconnection.eid;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.lorvevia.sdk.CheckCardCB;
import com.lorvevia.sdk.EidInfo;
import com.lorvevia.sdk.EidSdk2;
import com.lorvevia.sdk.IdcardStatusCB;
import com.lorvevia.util.UsbPermission;
import com.zenretra.facesdk.FaceSdkApplicationKt;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class LorveViaSdk2UtilNew {
    private static final String TAG = LorveViaSdk2UtilNew.class.getSimpleName();

    private static final Boolean UPDATE_DEMO = false;

    // 上下文
    protected Context mContext;


    // 用户读卡回调
    UserCheckCardCB mUserCheckCardCB = null;

    /**
     * Logs the Java and native library versions and calls disableSdt before initializing; if init
     * fails, onError is called and reading never starts.
     */
    public void start(Context context, UserCheckCardCB userCheckCardCB) {
        // 设置上下文
        mContext = context;

        // 输出库版本
        userCheckCardCB.onLog("JSdkV:" + EidSdk2.getJSdkVersion());
        userCheckCardCB.onLog("CSdkV:" + EidSdk2.getCSdkVersion());

        // 设置日志回调
        setLogCB(userCheckCardCB);

        EidSdk2.disableSdt();
        userCheckCardCB.onLog("EidSdk2 disableSdt");

        // 初始化识别库
        boolean isInit = EidSdk2.init(FaceSdkApplicationKt.globalApplication(), false, "EID_APP_ID_PLACEHOLDER");

        if (!isInit) {
            userCheckCardCB.onError("EidSdk2.Init Error");
        } else {
            userCheckCardCB.onLog("EidSdk2.Init Success");
            startThread(userCheckCardCB);
        }
    }

    /**
     * Follows the same flow as start, but initializes over the serial port at path with baudRate
     * and skips the version logging and disableSdt.
     */
    public void startUart(Context context, String path, int baudRate, UserCheckCardCB userCheckCardCB) {
        // 设置上下文
        mContext = context;

        // 设置日志回调
        setLogCB(userCheckCardCB);

        // 通过串口初始化识别库
        boolean isInit = EidSdk2.initUart(FaceSdkApplicationKt.globalApplication(), false, "EID_APP_ID_PLACEHOLDER", path, baudRate);

        if (!isInit) {
            userCheckCardCB.onError("EidSdk2.initUart Error");
        } else {
            userCheckCardCB.onLog("EidSdk2.initUart Success");
            startThread(userCheckCardCB);
        }
    }

    private void startThread(UserCheckCardCB userCheckCardCB) {
        // The hook runs on the caller's thread, before the reading thread is created.
        startDemo(userCheckCardCB);

        // Start读卡
        Thread task = new Thread(() -> {
            // Assigned before EidSdk2.start so that events raised once reading begins reach the
            // user callback.
            mUserCheckCardCB = userCheckCardCB;
            // 启动读卡
            boolean isStart = EidSdk2.start(mSdkCheckCardCB, mIdcardStatusCB);
            // A failed start is only reported through onError; nothing here retries.
            if (!isStart) {
                userCheckCardCB.onError("EidSdk2.Start Error, Restart Please");
            }
        });
        task.start();
    }

    // 供子类覆盖，默认不做任何事
    protected void startDemo(UserCheckCardCB userCheckCardCB) {
        return;
    }

    // 识别库读卡回调
    CheckCardCB mSdkCheckCardCB = new CheckCardCB() {
        @Override
        public void onNotify(int type, String optInfo) {
            // Every type is first passed on raw; types 0 and 2 then also trigger onLeave or
            // onFind.
            if (mUserCheckCardCB != null) {
                mUserCheckCardCB.onNotify(type, optInfo);
            }

            switch (type) {
                case 0:
                    if (mUserCheckCardCB != null) {
                        mUserCheckCardCB.onLeave();
                    }
                    break;
                case 2: // 检测到身份证
                    // optInfo is parsed into an EidInfo, and its JSON fields and photo go to
                    // onFind with an empty card ID.
                    EidInfo eidinfo = new EidInfo(optInfo);
                    JSONObject info = eidinfo.getInfo();
                    Bitmap img = eidinfo.getImg();
                    if (mUserCheckCardCB != null) {
                        mUserCheckCardCB.onFind("", info, img);
                    }
            }
        }
    };

    // 识别库状态回调
    IdcardStatusCB mIdcardStatusCB = new IdcardStatusCB() {
        @Override
        public void onNotify(int status) {
            if (mUserCheckCardCB != null) {
                // For status 3, the results of getHardVersion, getProVersion and getSAMIDToStr are
                // logged before onStatus is called.
                if (status == 3) {
                    mUserCheckCardCB.onLog("HardV:" + EidSdk2.getHardVersion());
                    mUserCheckCardCB.onLog("SoftV:" + EidSdk2.getProVersion());
                    mUserCheckCardCB.onLog("DevID:" + EidSdk2.getSAMIDToStr());
                    // 升级标识
                    if (UPDATE_DEMO) {
                    }
                }
                mUserCheckCardCB.onStatus(status);
            }
        }
    };

    public void stop() {
        EidSdk2.stop();
    }

    public void pause() {
        EidSdk2.pause();
    }

    public void resume() {
        EidSdk2.resume();
    }

    /**
     * Reading is stopped before the library's resources are freed.
     */
    public void release() {
        // 停止读卡
        EidSdk2.stop();
        // 释放库资源
        EidSdk2.release();
    }

    // 设置SDK日志回调
    protected void setLogCB(UserCheckCardCB userCheckCardCB) {
        EidSdk2.setLogCB((t, msg) -> {
            // Level 1 goes to onLog with isError false, levels 2 to 4 go to the one-argument
            // onLog, and any other level is dropped.
            switch (t) {
                case 1:
                    userCheckCardCB.onLog(msg, false);
                    break;
                case 2:
                    userCheckCardCB.onLog(msg);
                    break;
                case 3:
                    userCheckCardCB.onLog(msg);
                    break;
                case 4:
                    userCheckCardCB.onLog(msg);
                    break;
            }
        });
    }

    /**
     * Logs each attached USB device. A device matching both IDs gets a permission request if not
     * yet granted, and the method returns true at once without waiting for the result. If no
     * device matches, it returns false.
     */
    public static boolean findDevice(Context ctx, int vendorId, int productId) {
        // ctx is used only for the permission request; the USB manager comes from the global
        // application.
        UsbManager um = (UsbManager) (FaceSdkApplicationKt.globalApplication().getSystemService(Context.USB_SERVICE));
        Map<String, UsbDevice> deviceList = um.getDeviceList();
        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
        while (deviceIterator.hasNext()) {
            UsbDevice device = deviceIterator.next();
            Log.i(TAG, String.format("DeviceList: Path=%s, Name=%s, ProductId=0x%x, VendorId=0x%x",
                    device.getDeviceName(), device.getProductName(),
                    device.getProductId(),device.getVendorId()));

            if (device.getVendorId() == vendorId && device.getProductId() == productId) {
                if (!um.hasPermission(device)) {
                    UsbPermission.request(ctx, um, device);
                }
                return true;
            }
        }
        return false;
    }

    public static boolean findDevice(Context ctx) {
        // Passes fixed default vendor and product IDs.
        return findDevice(ctx, 0x0483, 0xE806);
    }

    public String getSAMIDToStr() {
        return EidSdk2.getSAMIDToStr();
    }

    public boolean isApduMode() {
        return false;
    }

    public void setApduMode(boolean enabled) {
    }
}
