/*
 * Drives the relay and the white, red and green LEDs by writing "1" or "0" text to sysfs GPIO
 * value files through FileWriteHelper. init sets the IR pin high, then recycler turns the relay
 * and LEDs off. Pass and normal states combine the setters in the same pattern as the other
 * implementation. Reading is not supported, so getValue always returns -1.
 */
package com.zenretra.face.system.gpio

import com.zenretra.face.basesystem.gpio.IGPIO
import com.zenretra.face.system.helper.FileWriteHelper

class ZG3399GPIO : IGPIO {
    companion object {
        private const val GPIO_IR = "/sys/class/gpio/gpio150/value"
        private const val GPIO_RELAY = "/sys/class/gpio/gpio152/value"
        private const val GPIO_WHITE = "/sys/class/gpio/gpio149/value"
        private const val GPIO_WHITE_BOTTOM = "/sys/class/gpio/gpio149/value"
        private const val GPIO_RED = "/sys/class/gpio/gpio52/value"
        private const val GPIO_GREEN = "/sys/class/gpio/gpio35/value"
    }

    /**
     * The IR pin is written only here and is never turned off.
     */
    fun init() {
        FileWriteHelper.fileWriter(GPIO_IR, getValueByStatus(true))
        recycler()
    }

    fun recycler() {
        setRelayStatus(false)
        setRedLEDStatus(false)
        setGreenLEDStatus(false)
        setWhiteLEDStatus(false)
    }

    override fun setPassStatus(isPass: Boolean) {
        setRelayStatus(isPass)
        setGreenLEDStatus(isPass)
        setRedLEDStatus(!isPass)
    }

    override fun setNormalStatus() {
        setRelayStatus(false)
        setGreenLEDStatus(false)
        setRedLEDStatus(false)
    }

    override fun setWhiteLEDStatus(isOpen: Boolean) {
        FileWriteHelper.fileWriter(GPIO_WHITE, getValueByStatus(isOpen))
        FileWriteHelper.fileWriter(GPIO_WHITE_BOTTOM, getValueByStatus(isOpen))
    }

    override fun setRedLEDStatus(isOpen: Boolean) {
        FileWriteHelper.fileWriter(GPIO_RED, getValueByStatus(isOpen))
    }

    override fun setGreenLEDStatus(isOpen: Boolean) {
        FileWriteHelper.fileWriter(GPIO_GREEN, getValueByStatus(isOpen))
    }

    override fun setRelayStatus(isOpen: Boolean) {
        FileWriteHelper.fileWriter(GPIO_RELAY, getValueByStatus(isOpen))
    }

    override fun setValue(index: Int, value: Int) {
        // Builds the path from the index: index 52 gives /sys/class/gpio/gpio52/value, with the
        // value written as decimal text.
        FileWriteHelper.fileWriter("/sys/class/gpio/gpio$index/value", value.toString())
    }

    /**
     * Strings, because the values are written to files as text.
     */
    private fun getValueByStatus(isOpen: Boolean) = if (isOpen) "1" else "0"

    override fun getValue(index: Int) = -1
}
