/*
 * Stand-in for the AndroidUSBCamera helper of the UVCCamera library (served by no registry).
 * A UVC camera is a device and no UVC driver runs here: the helper reports the USB devices the
 * system lists as attached, opens a camera for a control block only in name, and delivers no
 * preview frames. Only the members the project calls.
 */
package com.jiangdg.usbcamera;

import android.app.Activity;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.serenegiant.usb.USBMonitor;
import com.serenegiant.usb.common.AbstractUVCCameraHandler;
import com.serenegiant.usb.widget.CameraViewInterface;

public class UVCCameraHelperNew {
    public interface OnMyDevConnectListener {
        void onAttachDev(UsbDevice device);
        void onDettachDev(UsbDevice device);
        void onConnectDev(UsbDevice device, USBMonitor.UsbControlBlock ctrlBlock);
        void onDisConnectDev(UsbDevice device);
    }

    public interface OnPreviewFrameListener {
        void onPreviewResult(byte[] nv21Yuv);
    }

    private static UVCCameraHelperNew sInstance;
    private Activity mActivity;
    private OnMyDevConnectListener mListener;
    private AbstractUVCCameraHandler.CameraCallback mCameraCallback;
    private USBMonitor.UsbControlBlock mOpened;

    public static synchronized UVCCameraHelperNew getInstance() {
        if (sInstance == null) sInstance = new UVCCameraHelperNew();
        return sInstance;
    }

    public void setDefaultPreviewSize(int width, int height) {}

    public void initUSBMonitor(Activity activity, CameraViewInterface view, OnMyDevConnectListener listener) {
        mActivity = activity;
        mListener = listener;
    }

    public void setOnPreviewFrameListener(OnPreviewFrameListener listener) {}

    public void setCameraCallback(AbstractUVCCameraHandler.CameraCallback callback) { mCameraCallback = callback; }

    /** Tells the listener of each USB device attached now. */
    public void registerUSB() {
        if (mActivity == null || mListener == null) return;
        UsbManager manager = (UsbManager) mActivity.getSystemService(Context.USB_SERVICE);
        if (manager == null) return;
        for (UsbDevice device : manager.getDeviceList().values()) mListener.onAttachDev(device);
    }

    public void release() { closeCamera(); }

    public boolean isCameraOpened() { return mOpened != null; }

    public void openCamera(USBMonitor.UsbControlBlock ctrlBlock) {
        mOpened = ctrlBlock;
        if (mCameraCallback != null) mCameraCallback.onOpen();
    }

    public void closeCamera() {
        if (mOpened == null) return;
        mOpened = null;
        if (mCameraCallback != null) mCameraCallback.onClose();
    }

    public void startPreview(CameraViewInterface view) {
        if (mCameraCallback != null) mCameraCallback.onStartPreview();
    }

    public void stopPreview() {
        if (mCameraCallback != null) mCameraCallback.onStopPreview();
    }

    public boolean equalDevice(android.hardware.usb.UsbDevice device) {
        return mOpened != null && mOpened.getDevice() != null && mOpened.getDevice().equals(device);
    }

    public void dumpDevices() {}

    /** The USB devices attached now. */
    public java.util.List<UsbDevice> getUsbDeviceList() {
        UsbManager manager = mActivity == null ? null : (UsbManager) mActivity.getSystemService(Context.USB_SERVICE);
        return manager == null ? null : new java.util.ArrayList<>(manager.getDeviceList().values());
    }

    /** Permission is the system's to give; a device already allowed connects at once. */
    public void requestPermission(UsbDevice device) {
        UsbManager manager = mActivity == null ? null : (UsbManager) mActivity.getSystemService(Context.USB_SERVICE);
        if (manager != null && manager.hasPermission(device) && mListener != null) {
            mListener.onConnectDev(device, new USBMonitor.UsbControlBlock(device));
        }
    }
}
