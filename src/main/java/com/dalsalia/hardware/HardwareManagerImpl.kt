/*
 * Opens and closes the door relay through GpioHelper, but only on devices whose manufacturer is
 * rockchip, ignoring case.
 */
package com.dalsalia.hardware

import android.os.Build
import com.zenretra.facesdk.helper.GpioHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class HardwareManagerImpl : HardwareManager {

    override suspend fun openDoor(): Result<Unit> {
        // Other manufacturers get a failure Result instead of a thrown exception, so callers can
        // branch on the result alone.
        return if (Build.MANUFACTURER.lowercase() == "rockchip") {
            try {
                // GpioHelper runs the GPIO call at once on the main thread (it posts it from any
                // other), so success is reported only after the relay was set.
                withContext(Dispatchers.Main) {
                    GpioHelper.getInstance().openDoor()
                }
                Result.success(Unit)
            } catch (t: Throwable) {
                Result.failure(t)
            }
        } else {
            Result.failure(UnsupportedOperationException("openDoor not supported on manufacturer '${Build.MANUFACTURER}'"))
        }
    }

    override suspend fun closeDoor(): Result<Unit> {
        return if (Build.MANUFACTURER.lowercase() == "rockchip") {
            try {
                // Same main-thread switch as openDoor, so success is reported only after the relay
                // call.
                withContext(Dispatchers.Main) {
                    GpioHelper.getInstance().closeDoor()
                }
                Result.success(Unit)
            } catch (t: Throwable) {
                Result.failure(t)
            }
        } else {
            Result.failure(UnsupportedOperationException("closeDoor not supported on manufacturer '${Build.MANUFACTURER}'"))
        }
    }

    override fun isHardwareAvailable(): Boolean {
        // Uses the same manufacturer test as both door methods, so true here means they attempt
        // the GPIO call.
        return Build.MANUFACTURER.equals("rockchip", ignoreCase = true)
    }
}
