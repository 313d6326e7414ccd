/*
 * Contract for HID helpers; setHIDPosFormat returns false unless overridden.
 */
package com.zenretra.facesdk.other.hid

/**
 * 类功能描述: HID模块对外接口
 */

interface IHID {

    fun release()

    /**
     * 条码枪格式化
     */
    fun setHIDPosFormat(format: String): Boolean{
        return false
    }
}
