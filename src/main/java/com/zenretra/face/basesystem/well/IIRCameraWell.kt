package com.zenretra.face.basesystem.well

/**
 * readCameraData takes width and height again instead of reusing those given to openCamera.
 */
interface IIRCameraWell {

    /**
     * 以 [width] x [height] 打开指定 id 的相机，打开成功后调用 [readCameraData] 读取图像数据
     */
    fun openCamera(width: Int, height: Int, cameraId: Int = 1): Boolean

    /**
     * 读取图像数据到 [data]
     */
    fun readCameraData(data: ByteArray, repeat: Int = 0, width: Int, height: Int): Boolean

    fun closeCamera(): Boolean

}
