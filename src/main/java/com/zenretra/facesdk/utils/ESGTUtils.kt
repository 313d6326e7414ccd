/*
 * Switches board hardware: GPIO pin 3 is set to 1 or 0 unless ESFaceUtils.isGTR229V2() is true,
 * and the R336 reader is opened or closed through ICard.
 */
package com.zenretra.facesdk.utils

import com.rsk.api.ICard
import com.rsk.printerlibrary.PrinterManager
import com.zenretra.facesdk.helper.GpioHelper

object ESGTUtils {
    fun enable2290Wiegand() {
        if (!ESFaceUtils.isGTR229V2()) {
            GpioHelper.getInstance().setValue(3, 1)
        }
    }

    fun enable2290485() {
        if (!ESFaceUtils.isGTR229V2()) {
            GpioHelper.getInstance().setValue(3, 0)
        }
    }

    fun powerUpR336TTL(isAllDevices: Boolean = false): Int {
        // -1 marks a skipped call; passing isAllDevices = true bypasses the ESFaceUtils.isGTR366()
        // check.
        if (!isAllDevices && !ESFaceUtils.isGTR366()) {
            return -1
        }
        val printerManager = PrinterManager.getInstance()
        // The printer port and manager are closed before ICard.Open() is called.
        printerManager.closePort()
        printerManager.close()
        return ICard.Open()
    }

    fun powerDownR336TTL(isAllDevices: Boolean = false): Int {
        if (!isAllDevices && !ESFaceUtils.isGTR366()) {
            return -1
        }
        return ICard.Close()
    }
}
