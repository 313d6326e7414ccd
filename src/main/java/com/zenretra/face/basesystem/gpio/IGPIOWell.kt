/*
 * Optional hooks to reopen the USB and QR camera devices and to reinitialise the infrared light.
 * By default reopenUsbWell ignores the QR camera.
 */
package com.zenretra.face.basesystem.gpio

interface IGPIOWell {
    // Default implementations do nothing
    @Throws(IllegalStateException::class)
    fun reopenUsbWell(isIgnoreQRCodeCamera: Boolean = true) {}
    @Throws(IllegalStateException::class)
    fun reopenQRCodeCameraUsbWell() {}
    fun reInitInfraredLightWell() {}
}
