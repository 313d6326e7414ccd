/*
 * Contract for driving a door relay, reported as Result, plus a hardware-presence check.
 */
package com.dalsalia.hardware

interface HardwareManager {
    suspend fun openDoor(): Result<Unit>
    suspend fun closeDoor(): Result<Unit>
    fun isHardwareAvailable(): Boolean
}
