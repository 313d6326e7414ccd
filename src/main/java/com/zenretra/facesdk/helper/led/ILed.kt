package com.zenretra.facesdk.helper.led

/**
 * Control of the white, red and green LEDs behind one interface.
 */
interface ILed {
    /**
     * 打开白光
     */
    fun openWhite()

    /**
     * 打开红灯
     */
    fun openRed()

    /**
     * 打开绿灯
     */
    fun openGreen()

    /**
     * 是否打开白灯状态
     * @param isOpen true 打开   false 关闭
     */
    fun changeWhiteLEDStatus(isOpen: Boolean)

    /**
     * 关闭灯光
     */
    fun closeLED(isOpenWhiteLED: Boolean)
}
