/*
 * Decides device-specific compatibility flags by combining ESFaceUtils board checks with its
 * system version modify date, and in one case with the camera type from CameraSizeHelper.
 * Unmatched boards get false.
 */
package com.zenretra.facesdk.utils

import com.zenretra.facesdk.camera.CameraSizeHelper
import com.zenretra.facesdk.camera.bean.DeviceCameraType

object ESCompatibilityUtils {
    /**
     * 判断是RK3568的版本是20230531
     * 且摄像头类型是MIPI+USB
     */
    fun isCompatibility20230531(): Boolean {
        if (ESFaceUtils.isRK3568() && ESFaceUtils.getSystemVersionModifyDate() == 20230531L) {
            // The camera type is read only after the board and version match, so other devices
            // never query CameraSizeHelper.
            val cameraType = CameraSizeHelper.getInstance().deviceCameraType
            return cameraType == DeviceCameraType.MIPI_USB_1 || cameraType == DeviceCameraType.MIPI_USB_2
        }

        return false
    }


    /**
     * 是否兼容看门狗
     */
    fun isCompatibilityWatchdog(): Boolean {
        // The ZGRK3399 check comes first and returns true whatever the system version.
        if (ESFaceUtils.isZGRK3399()) {
            return true
        }

        if (ESFaceUtils.isRK3568()) {
            // Unlike the exact match above, any version at or after this value qualifies.
            return ESFaceUtils.getSystemVersionModifyDate() >= 20230531
        }

        return false
    }

    /**
     * True only on RK3568 with exactly this version; the camera type is not checked.
     */
    fun isYMYTRK356820250604(): Boolean {
        if (ESFaceUtils.isRK3568()) {
            return ESFaceUtils.getSystemVersionModifyDate() == 20250604L
        }

        return false
    }
}
