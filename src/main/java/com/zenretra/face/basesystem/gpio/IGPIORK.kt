/*
 * Optional board-specific hooks for the backlight, per-GPIO value listening and USB power, which
 * implementers override where their board supports them.
 */
package com.zenretra.face.basesystem.gpio

interface IGPIORK {
    // Default implementations do nothing
    fun setBacklightStatusRK(isEnable: Boolean) {}

    fun startListening(gpioId: Int, listener: IGPIOListener) {}
    fun stopListening(gpioId: Int) {}

    fun setUsbPowerStatusRK(isHigh: Boolean) {}
}
