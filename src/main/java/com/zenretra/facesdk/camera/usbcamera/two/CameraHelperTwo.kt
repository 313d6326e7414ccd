/*
 * Builds a CommonUsbCameraTwo over the preview container and callback, using the QR-code USB open
 * parameters unless the caller passes others. It registers the camera as an observer of the
 * owner's lifecycle and returns it as the IUsbCamera.
 */
package com.zenretra.facesdk.camera.usbcamera.two

import android.view.ViewGroup
import com.zenretra.facesdk.camera.CameraHelper
import com.zenretra.facesdk.camera.CameraSizeHelper
import com.zenretra.facesdk.camera.IUsbCamera
import com.zenretra.facesdk.camera.bean.OpenCameraParams
import com.zenretra.facesdk.camera.listener.ICameraCallback

/**
 * CameraHelper's factory of the UVC "two" camera, kept beside that camera: it builds only with it.
 */
@JvmOverloads
fun CameraHelper.Companion.bindQRUsbCameraTwoToLifecycle(
    lifecycleOwner: androidx.lifecycle.LifecycleOwner,
    previewContainer: ViewGroup,
    iCameraCallback: ICameraCallback,
    openCameraParams: OpenCameraParams = CameraSizeHelper.getInstance().getQRCodeUsbOpenParams(),
): IUsbCamera {
    val cameraCallback = CommonUsbCameraTwo(previewContainer, iCameraCallback, openCameraParams)
    // Registering the camera as an observer lets it follow the owner's lifecycle events without
    // further calls from the caller.
    lifecycleOwner.lifecycle.addObserver(cameraCallback)
    return cameraCallback
}
