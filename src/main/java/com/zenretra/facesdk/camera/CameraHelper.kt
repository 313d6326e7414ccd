/*
 * Builds a camera wrapper around a TextureView or a UVCCameraTextureView, registers it as an
 * observer on the given lifecycle, and returns it as ICamera or IUsbCamera. Each bind method takes
 * its default OpenCameraParams from the CameraSizeHelper singleton. The wrapper is registered
 * before it is returned.
 */
package com.zenretra.facesdk.camera

import android.app.Activity
import android.view.TextureView
import android.view.ViewGroup
import com.serenegiant.usb.widget.UVCCameraTextureView
import com.zenretra.facesdk.camera.bean.OpenCameraParams
import com.zenretra.facesdk.camera.camera2.CommonCamera2
import com.zenretra.facesdk.camera.listener.ICameraCallback
import com.zenretra.facesdk.camera.usbcamera.CommonUsbCamera
import com.zenretra.facesdk.utils.ESFaceUtils

class CameraHelper {

    companion object {

        @JvmStatic
        @JvmOverloads
        fun bindCommonCameraToLifecycle(
            lifecycleOwner: androidx.lifecycle.LifecycleOwner,
            textureView: TextureView,
            iCameraCallback: ICameraCallback,
            openCameraParams: OpenCameraParams = CameraSizeHelper.getInstance().getVLOpenParams(),
        ): ICamera {
            // CommonCamera is chosen when ESFaceUtils reports isGTPopPay or isGTR229, or when isGT
            // is false. Only the remaining isGT devices get CommonCameraSC, which takes the same
            // three arguments.
            val cameraCallback = if (ESFaceUtils.isGTPopPay() || ESFaceUtils.isGTR229() || !ESFaceUtils.isGT()) {
                CommonCamera(textureView, iCameraCallback, openCameraParams)
            } else {
                CommonCameraSC(textureView, iCameraCallback, openCameraParams)
            }
            // addObserver ties the chosen wrapper to the owner's lifecycle events, so the caller
            // only keeps the returned reference.
            lifecycleOwner.lifecycle.addObserver(cameraCallback)
            return cameraCallback
        }


        @JvmStatic
        @JvmOverloads
        fun bindQRUsbCameraToLifecycle(
            activity: Activity,
            lifecycleOwner: androidx.lifecycle.LifecycleOwner,
            uvcCamera: UVCCameraTextureView,
            iCameraCallback: ICameraCallback,
            openCameraParams: OpenCameraParams = CameraSizeHelper.getInstance().getQRCodeUsbOpenParams(),
        ): IUsbCamera {
            // The USB path has no device check. It also needs the Activity, and its default params
            // are the QR-code USB ones rather than the VL ones.
            val cameraCallback = CommonUsbCamera(activity, uvcCamera, iCameraCallback, openCameraParams)
            lifecycleOwner.lifecycle.addObserver(cameraCallback)
            return cameraCallback
        }


        /**Camera2**/
        @JvmStatic
        @JvmOverloads
        fun bindCommonCamera2ToLifecycle(
            lifecycleOwner: androidx.lifecycle.LifecycleOwner,
            textureView: TextureView?,
            iCameraCallback: ICameraCallback,
            openCameraParams: OpenCameraParams = CameraSizeHelper.getInstance().getVLOpenParams(),
        ): ICamera {
            // Unlike the other binds, textureView may be null here, and CommonCamera2 takes the
            // params first.
            val cameraCallback = CommonCamera2(openCameraParams, textureView, iCameraCallback)
            lifecycleOwner.lifecycle.addObserver(cameraCallback)
            return cameraCallback
        }
    }
}
