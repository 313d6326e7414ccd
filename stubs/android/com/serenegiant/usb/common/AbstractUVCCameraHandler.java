/*
 * Stand-in for the UVCCamera library's camera handler callback (served by no registry): the
 * interface the project implements.
 */
package com.serenegiant.usb.common;

public abstract class AbstractUVCCameraHandler {
    public interface CameraCallback {
        void onOpen();
        void onClose();
        void onStartPreview();
        void onStopPreview();
        void onStartRecording();
        void onStopRecording();
        void onError(Exception e);
    }
}
