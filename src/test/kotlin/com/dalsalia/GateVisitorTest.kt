/*
 * Resets the relay and signs a member in with the code the harness accepts, 4321. It then checks
 * that the gate opens and that relay pin 163 reads 1.
 */
package com.dalsalia

import com.zenretra.face.system.ESSystem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class GateVisitorTest : KioskHarness() {
    @Test
    fun memberSignsInWithTheSentCodeAndTheGateOpens() {
        ESSystem.instance().GPIO.setRelayStatus(false)
        toPhoneInput()
        clickAll("9", "1", "2", "3", "4", "5", "6", "7", "Confirm")
        assertTrue(screen.waitFor("Code sent by WhatsApp"))
        clickAll("4", "3", "2", "1", "Confirm")
        assertTrue(screen.waitFor("Gate opened"))
        assertEquals(1, relay())
    }
}
