/*
 * Forces the relay off and makes the send-code reply mark the number as staff. It then enters an
 * eight-digit number and expects Gate opened, with the relay reading 1.
 */
package com.dalsalia

import com.zenretra.face.system.ESSystem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class StaffGateTest : KioskHarness() {
    @Test
    fun staffNumberOpensTheGateWithoutACode() {
        ESSystem.instance().GPIO.setRelayStatus(false)
        sendCodeReply = """{"Success":true,"Message":"Staff","CanRetryAt":null}"""
        toPhoneInput()
        clickAll("9", "8", "7", "6", "5", "4", "3", "2", "Confirm")
        assertTrue(screen.waitFor("Gate opened"))
        assertEquals(1, relay())
    }
}
