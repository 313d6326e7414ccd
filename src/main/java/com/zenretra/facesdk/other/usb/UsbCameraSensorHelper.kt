/*
 * Polls a USB camera sensor on a delayed handler loop and counts readings of 1 as occlusion hits.
 * Once the Builder's threshold is reached, it stops polling, turns the infrared light off and
 * reports state 1 to the listener. startCheckState opens the light and schedules the first poll,
 * and each poll reschedules itself while isStopCheck is false. setIgnore pauses counting without
 * stopping the loop.
 */
package com.zenretra.facesdk.other.usb

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection

import com.zenretra.facesdk.handler.defaultPostDelayed
import com.zenretra.facesdk.handler.defaultRemoveCallback
import com.zenretra.facesdk.utils.log.logInfo

class UsbCameraSensorHelper private constructor(private val mBuilder: Builder) {

    private var mOccludeCount = 0
    private var isOcclusion = false
    private var isIgnore = false

    private var mUsbCameraSensor: UsbCameraSensor? = null
    private var isStopCheck = true

    private val mCheckStateRunnable = Runnable {
        checkState()
    }

    fun startCheckState(usbDevice: UsbDevice, usbDeviceConnection: UsbDeviceConnection) {
        isStopCheck = false
        // Clears the count and removes any pending poll, so calling start twice does not leave two
        // polling loops running.
        reset()
        mUsbCameraSensor = UsbCameraSensor(usbDevice, usbDeviceConnection).also {
            // 打开红外灯
            it.openInfraredLight()
        }
        defaultPostDelayed(mBuilder.checkInterval.toLong(), mCheckStateRunnable)
    }

    fun stopCheckState() {
        reset()
        isStopCheck = true
        mUsbCameraSensor?.closeInfraredLight()
    }

    fun setIgnore(isIgnore: Boolean) {
        this.isIgnore = isIgnore
        this.mOccludeCount = 0
    }

    private fun reset() {
        isOcclusion = false
        mOccludeCount = 0
        defaultRemoveCallback(mCheckStateRunnable)
    }

    private fun checkState() {
        val value = mUsbCameraSensor?.read()
        logInfo("usb 相机值  $value")
        // A missing sensor gives null, and only an exact 1 counts. A reading of 0 does not clear
        // the count, so hits need not be consecutive.
        if (value == 1 && !isIgnore) {
            occlude()
        }
        if (!isStopCheck) {
            defaultPostDelayed(mBuilder.checkInterval.toLong(), mCheckStateRunnable)
        }
    }

    private fun occlude() {
        mOccludeCount++
        if (isOcclusion) return
        // Example with the defaults: the first poll at 300 ms reads 1 and the count becomes 1, and
        // the poll at 600 ms reads 1 and the count reaches 2, which meets occlusionCount, so the
        // occlusion is reported.
        if (mOccludeCount >= mBuilder.occlusionCount && !isStopCheck) {
            isOcclusion = true
            // Runs before the callback, so the pending poll is removed and no further reads happen
            // after the report.
            stopCheckState()
            // listener回调
            mBuilder.listener?.onState(1)
        }
    }

    interface OnSensorStateListener {
        fun onState(state: Int)
    }

    class Builder {

        var checkInterval: Int = 300
        var occlusionCount: Int = 2
        var listener: OnSensorStateListener? = null

        fun setCheckInterval(interval: Int): Builder {
            this.checkInterval = interval
            return this
        }

        fun setOcclusionCount(count: Int): Builder {
            this.occlusionCount = count
            return this
        }

        fun build(listener: OnSensorStateListener): UsbCameraSensorHelper {
            this.listener = listener
            return UsbCameraSensorHelper(this)
        }
    }
}
