package com.zenretra.facesdk.camera.bean

import android.util.Size
import android.view.TextureView

/**
 * Receives the target viewfinder size along with the params used to open the camera.
 */
interface ITextureViewTransform {
    /**
     * textureView 变换
     *
     * 调用时机: 在 openCamera 调用前
     */
    fun transform(textureView: TextureView, cameraInfo: OpenCameraParams, newViewFinderDimens: Size)
}
