/*
 * Recovers the USB device list on isGTR229 hardware by driving GPIO pin 4 low and, 5 seconds
 * later, high again. check schedules a probe 2 seconds out and toggles the pin only if UsbManager
 * lists no devices. reset skips the probe and toggles after delayTime. Both set the shared
 * isResetting flag on entry, and only the end of a cycle clears it, so calls made during a cycle
 * are dropped.
 */
package com.zenretra.facesdk.helper

import android.content.Context
import android.hardware.usb.UsbManager
import com.zenretra.face.system.ESSystem
import com.zenretra.facesdk.globalApplication
import com.zenretra.facesdk.handler.SafeRunnable
import com.zenretra.facesdk.handler.defaultPostDelayed
import com.zenretra.facesdk.handler.defaultRemoveCallback
import com.zenretra.facesdk.utils.ESFaceUtils

/**
 * GT系列设备Usb 偶现断开再无法连接，将USB控制脚拉低再拉高，可解决此问题
 */
object GT2290UsbBugFixed {

    private val checkUsbCountRunnable = SafeRunnable {
        if (isUsbError()){
            resetUsbMode()
        }else{
            isResetting = false
        }
    }

    private var isResetting = false

    private val changeToUsbModeRunnable = SafeRunnable {
        ESSystem.instance().GPIO.setValue(4,1)
        isResetting = false
    }
    private val resetUsbModeRunnable = SafeRunnable {
       resetUsbMode()
    }

    private fun resetUsbMode(){
        //USB加入的判断0为device 1是host
        ESSystem.instance().GPIO.setValue(4,0)
        defaultPostDelayed(this,5000,changeToUsbModeRunnable)
    }
    /**
     * 尝试兼容以前的版本总是关闭USB问题
     */
    fun check() {
        if (!ESFaceUtils.isGTR229()) return
        if (isResetting) return
        isResetting = true
        defaultPostDelayed(this, 2000, checkUsbCountRunnable)
    }

    /**
     * 为了校准设备正常使用，不是恢复USB，这种方式方面他人查看
     */
    fun reset(delayTime:Long = 2000) {
        if (isResetting) return
        isResetting = true
        // Drops pending steps from an earlier cycle, so only this reset's low-then-high sequence
        // runs.
        defaultRemoveCallback(this,checkUsbCountRunnable)
        defaultRemoveCallback(this,changeToUsbModeRunnable)
        defaultRemoveCallback(this,resetUsbModeRunnable)
        defaultPostDelayed(this, delayTime, resetUsbModeRunnable)
    }

    private fun isUsbError(): Boolean {
        val usbManager: UsbManager =
            globalApplication().getSystemService(Context.USB_SERVICE) as UsbManager
		// An empty deviceList is the failure state that triggers the pin toggle.
		return usbManager.deviceList.size == 0
    }
}
