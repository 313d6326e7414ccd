/*
 * Fits a camera preview to a TextureView by building a Matrix that scales and optionally mirrors
 * the frame, then installing it with setTransform. transform first hands off to a per-camera
 * textureViewTransform when one is set. Otherwise it resolves the mirror flag from the camera
 * params or CameraSizeHelper, then either only mirrors (exact size match) or computes per-axis
 * scale factors from buffer size, rotation, view size and device checks before mirroring. mirrorX
 * appends the flip after any scaling. The companion fields isMirror, scaleData and scaleCenterData
 * are shared mutable state that these calls leave holding the last values they applied.
 */
package com.zenretra.facesdk.camera

import android.graphics.Matrix
import android.graphics.PointF
import android.util.Size
import android.view.TextureView
import com.serenegiant.usb.widget.UVCCameraTextureView
import com.zenretra.facesdk.camera.bean.CameraType
import com.zenretra.facesdk.camera.bean.DeviceCameraType
import com.zenretra.facesdk.camera.bean.OpenCameraParams
import com.zenretra.facesdk.utils.ESFaceUtils.Companion.isGTPopPay
import com.zenretra.facesdk.utils.ESFaceUtils.Companion.isGTR229
import com.zenretra.facesdk.utils.ESFaceUtils.Companion.isGTR366
import com.zenretra.facesdk.utils.ESFaceUtils.Companion.isGTR366Mobile
import com.zenretra.facesdk.utils.ESFaceUtils.Companion.isGTR366S
import com.zenretra.facesdk.utils.ESFaceUtils.Companion.isLandscapeDevice
import com.zenretra.facesdk.utils.ESFaceUtils.Companion.isRK3128
import com.zenretra.facesdk.utils.ESFaceUtils.Companion.isRK3288
import com.zenretra.facesdk.utils.ESFaceUtils.Companion.isRK3399
import com.zenretra.facesdk.utils.ESFaceUtils.Companion.isRK3566C
import com.zenretra.facesdk.utils.getDeviceModel
import com.zenretra.facesdk.utils.isOutdoorCamera
import com.zenretra.facesdk.utils.log.logInfo

/**
 * 界面大小和分辨率大小对应不上, 调整预览显示大小 !!!
 * 调整预览视图大小，以适应窗口并保留方面
 */
class CameraTransformHelper {
    /**
     * All state lives in the companion, so every caller in the process shares one isMirror,
     * scaleData and scaleCenterData.
     */
    companion object {
        /**
         * Written only by mirrorX, which sets it to true; transform's local isMirror shadows this
         * field, so resolving the mirror flag inside transform does not change it.
         */
        var isMirror = false
        /**
         * Last scale factors chosen on transform's scaling path; reset to 1,1 on each call that
         * reaches that path and left untouched by the exact-size and delegated paths.
         */
        val scaleData = PointF()
        /**
         * Pivot of the last scale: the view center, or the x center with y 0 for a
         * UVCCameraTextureView whose scale type is 1.
         */
        val scaleCenterData = PointF()

        /**
         * Builds and applies the preview matrix; returns without touching the view when it is null
         * or either view dimension is zero, which also keeps the later divisions by view width and
         * height away from zero.
         */
        @JvmStatic
        fun transform(textureView: TextureView?, cameraInfo: OpenCameraParams, newViewFinderDimens: Size) {
            if (textureView == null) return
            if (newViewFinderDimens.width == 0 || newViewFinderDimens.height == 0) return

            // A custom transform replaces all logic below, including mirroring and the updates to
            // the shared scale fields.
            val textureViewTransform = cameraInfo.textureViewTransform
            if(textureViewTransform != null){
                textureViewTransform.transform(textureView,cameraInfo,newViewFinderDimens)
               return
            }

            var cameraType = cameraInfo.cameraType
            var isMirror: Boolean? = cameraInfo.isMirror
            // Only a null isMirror is resolved from CameraSizeHelper, by camera type; other camera
            // types keep null and reach the device-based default mirror rule at the end.
            if (isMirror == null) {
                if (cameraInfo.cameraType == CameraType.CAMERA_TYPE_IR) {
                    isMirror = CameraSizeHelper.getInstance().irMirror
                } else if (cameraInfo.cameraType == CameraType.CAMERA_TYPE_VL || (cameraInfo.cameraType == CameraType.CAMERA_TYPE_GATE_VL)) {
                    isMirror = CameraSizeHelper.getInstance().visibleLightMirror
                }
            }

            // An exact size match needs no scaling, so only VL, gate VL and IR are mirrored.
            // Without mirroring, setTransform is not called and the view keeps its previous matrix.
            if (newViewFinderDimens.width == cameraInfo.width && newViewFinderDimens.height == cameraInfo.height) {
                logInfo("CommonCameraHelper updateTransform ---- 预览尺寸和实际存储一致")

                if (cameraType == CameraType.CAMERA_TYPE_VL || cameraType == CameraType.CAMERA_TYPE_GATE_VL) {
                    if (isMirror == true) {
                        //可见光镜像
                        val matrix = Matrix()
                        mirrorX(matrix, newViewFinderDimens.width)
                        textureView.setTransform(matrix)
                    }
                } else if (cameraType == CameraType.CAMERA_TYPE_IR) {
                    if (isMirror == true) {
                        //红外镜像
                        val matrix = Matrix()
                        mirrorX(matrix, newViewFinderDimens.width)
                        textureView.setTransform(matrix)
                    }
                }

                return
            }

            val originalBufferSize = Size(cameraInfo.width, cameraInfo.height)
            val matrix = Matrix()
            // 显示预览方向修正
            val centerX = newViewFinderDimens.width / 2.0f
            val centerY = newViewFinderDimens.height / 2.0f
            // Reset before any scaling decision so the shared fields describe this call even when
            // no scale is applied.
            scaleData.x = 1.0f
            scaleData.y = 1.0f
            scaleCenterData.x = centerX
            scaleCenterData.y = centerY

            //是否需要对预览进行裁剪
            val isNeedClipPreview = (isGTR229() && isLandscapeDevice()) || isGTR366()

            // isNeedClipPreview also forces the scale computation below even when the rotated
            // preview already matches the view.
            var hasTransform: Boolean = isGTR366Mobile() || isGTR366S() || isNeedClipPreview
            // Because the OR includes cameraType != IR and !isOutdoorCamera(), scaling runs for
            // every non-IR camera; the trailing && binds only isRK3566C() to the device camera
            // type check.
            hasTransform = hasTransform || isRK3288() || isRK3399() || !isOutdoorCamera() || (cameraInfo.cameraType != CameraType.CAMERA_TYPE_IR) || isRK3566C() && (CameraSizeHelper.getInstance().deviceCameraType == DeviceCameraType.DOUBLE_USB_TW_LANDSCAPE_i2C)

            if (hasTransform) {
                var previewSize = originalBufferSize
                // Rotations of 90 and 270 swap width and height, e.g. a 640x480 buffer at 270 is
                // compared to the view as 480x640.
                if(cameraInfo.rotation%180 == 90){
                    previewSize = Size(originalBufferSize.height, originalBufferSize.width)
                }

                var needScaleWidth = 1.0f
                var needScaleHeight = 1.0f
                //视图在两个方向上都比预览小且比例相同时不缩放
                var needScale = true
                if (isNeedClipPreview || (previewSize.width != newViewFinderDimens.width || previewSize.height != newViewFinderDimens.height)) {
                    // Uses the unrotated buffer, e.g. 640x480 gives 1.333.
                    val bufAspectRatio = originalBufferSize.width / originalBufferSize.height.toFloat()
                    val scaleX = newViewFinderDimens.width / previewSize.width.toFloat()
                    val scaleY = newViewFinderDimens.height / previewSize.height.toFloat()

                    // Equal ratios scale both axes alike: a 320x240 view over 640x480 gives 0.5
                    // and sets needScale false, so no preScale runs and scaleData stays 1,1, while
                    // a 1280x960 view preScales by 2 on both axes.
                    if (scaleX == scaleY) {
                        if (scaleX < 1.0f && newViewFinderDimens.width < previewSize.width && newViewFinderDimens.height < previewSize.height) {
                            needScaleWidth = scaleX
                            needScaleHeight = scaleX
                            needScale = false
                        } else {
                            needScaleWidth = scaleX
                            needScaleHeight = scaleX
                        }
                    } else if (scaleX < scaleY) {
                        val is3288_960X720_2Muvc = isRK3128() || isRK3566C() && (CameraSizeHelper.getInstance().deviceCameraType == DeviceCameraType.DOUBLE_USB_TW_LANDSCAPE_i2C)
                        val isLandscapeMirror =
                            !isLandscapeDevice() && (originalBufferSize.width > originalBufferSize.height) && is3288_960X720_2Muvc
                        // Example: buffer 640x480, rotation 0, view 720x1280 gives scaleX 1.125 <
                        // scaleY 2.667; the buffer height is 480, so the check fails and the else
                        // branch scales width by 1280*1.333/720 = 2.37. A 1280x720 buffer in a
                        // 600x1024 view, with the other checks passing, takes the first branch:
                        // 1024/(600*1.778) = 0.96.
                        if ((newViewFinderDimens.height > newViewFinderDimens.width) && (originalBufferSize.width != 608 && originalBufferSize.height != 480) &&
                            !isGTPopPay() && !isLandscapeMirror
                        ) { // 608*480 需要特殊处理
                            // 处理高度比宽度大的情况
                            needScaleWidth =
                                newViewFinderDimens.height / (newViewFinderDimens.width * bufAspectRatio)
                        } else {
                            needScaleWidth =
                                newViewFinderDimens.height * bufAspectRatio / newViewFinderDimens.width
                        }
                        needScaleHeight = 1.0f
                    } else {
                        // Example: buffer 640x480, view 1280x600 gives scaleX 2 > scaleY 1.25; the
                        // view is landscape, so height scales by 1280/(600*1.333) = 1.6 and width
                        // stays 1.
                        if (newViewFinderDimens.width > newViewFinderDimens.height) { // 处理宽度比高度大的情况
                            needScaleHeight =
                                newViewFinderDimens.width / (newViewFinderDimens.height * bufAspectRatio)
                        } else {
                            needScaleHeight =
                                newViewFinderDimens.width * bufAspectRatio / newViewFinderDimens.height
                        }
                    }
                }

                if (needScale) {
                    scaleData.x = needScaleWidth
                    scaleData.y = needScaleHeight
                    scaleCenterData.x = centerX
                    // Scale type 1 on UVCCameraTextureView pivots the scale at the top edge
                    // instead of the center, and scaleCenterData records that pivot.
                    if (textureView is UVCCameraTextureView && textureView.getScaleType() == 1) {
                        scaleCenterData.y = 0.0f
                        matrix.preScale(needScaleWidth, needScaleHeight, centerX, 0.0f)
                    } else {
                        scaleCenterData.y = centerY
                        matrix.preScale(needScaleWidth, needScaleHeight, centerX, centerY)
                    }
                    logInfo("CommonCameraHelper updateTransform ---- $needScaleWidth  $needScaleHeight $originalBufferSize  $newViewFinderDimens")
                }
            }

            // A resolved flag for VL, gate VL or IR decides mirroring alone; a null flag, or any
            // other camera type, falls through to the device-based default below.
            if (((cameraType == CameraType.CAMERA_TYPE_VL) || (cameraType == CameraType.CAMERA_TYPE_GATE_VL)) && isMirror != null) {
                //可见光需要根据用户的配置翻转预览
                if (isMirror == true) {
                    mirrorX(matrix, newViewFinderDimens.width)
                }
            } else if (cameraType == CameraType.CAMERA_TYPE_IR && isMirror != null) {
                //红外按配置镜像
                if (isMirror == true) {
                    mirrorX(matrix, newViewFinderDimens.width)
                }
            } else if ((
                        isRK3288() || isRK3399()
                                || cameraInfo.rotation != 270
                                || (getDeviceModel() == 7))
                && CameraSizeHelper.getInstance().deviceCameraType != DeviceCameraType.DOUBLE_USB_SVS && !isLandscapeDevice()  && !((cameraInfo.cameraType == CameraType.CAMERA_TYPE_VL) && (isMirror == false))
            ) {
                //其余情况默认镜像
                mirrorX(matrix, newViewFinderDimens.width)
            }
            // Applied on this path even when the matrix is still identity, which replaces any
            // earlier transform on the view.
            textureView.setTransform(matrix)
        }

        /**
         * Appends a horizontal flip after any scale already in the matrix, then shifts by the view
         * width so x maps to width - x, e.g. 100 becomes 620 for width 720; also sets the shared
         * isMirror to true.
         */
        fun mirrorX(matrix: Matrix, width: Int) {
            isMirror = true
            matrix.postScale(-1f, 1f)
            matrix.postTranslate(width.toFloat(), 0f)
        }
    }
}
