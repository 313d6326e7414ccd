/*
 * Implements IGPIO with no effect. Every setter is empty and getValue always returns -1, so
 * callers can use it like the other implementations without driving any pin.
 */
package com.zenretra.face.system.gpio

import com.zenretra.face.basesystem.gpio.IGPIO

class RemoteGPIO : IGPIO {
    override fun setPassStatus(isPass: Boolean) {
    }

    override fun setWhiteLEDStatus(isOpen: Boolean) {

    }

    override fun setRedLEDStatus(isOpen: Boolean) {

    }

    override fun setGreenLEDStatus(isOpen: Boolean) {

    }

    override fun setRelayStatus(isOpen: Boolean) {

    }

    override fun setNormalStatus() {
    }

    override fun setValue(index: Int, value: Int) {
    }

    override fun getValue(index: Int) = -1
}
