package com.zenretra.face.basesystem.gpio

/**
 * Adds the IGPIOWell and IGPIORK calls, whose defaults do nothing.
 */
interface IGPIO: IGPIOWell, IGPIORK {

    // Raw GPIO access; the meaning of an index depends on the board
    fun setValue(index: Int, value: Int)
    fun getValue(index: Int): Int

    fun setPassStatus(isPass: Boolean)

    fun setNormalStatus()

    fun setWhiteLEDStatus(isOpen: Boolean)
    fun setRedLEDStatus(isOpen: Boolean)
    fun setGreenLEDStatus(isOpen: Boolean)
    fun setRelayStatus(isOpen: Boolean)

}
