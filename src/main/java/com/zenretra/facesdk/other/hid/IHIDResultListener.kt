/*
 * Callbacks for HID helpers; only onCompleteData is required, and the rest do nothing by default.
 */
package com.zenretra.facesdk.other.hid

interface IHIDResultListener {

    fun onCompleteData(value: String)

    fun onFirstData(value: String){}

    fun onInitFailure(code: Int, msg: String){

    }

    /**
     * code 1 usb 相关
     */
    fun onLog(code: Int, msg: String){}

}
