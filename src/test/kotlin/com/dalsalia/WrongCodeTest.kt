/*
 * Checks that a wrong verification code shows the server's error, never shows the gate-opened
 * message and leaves the relay at 0. The relay is set off first, so a state left from earlier
 * can't make the check pass.
 */
package com.dalsalia

import com.zenretra.face.system.ESSystem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class WrongCodeTest : KioskHarness() {
    @Test
    fun wrongCodeShowsTheServersErrorAndTheGateStaysShut() {
        ESSystem.instance().GPIO.setRelayStatus(false)
        toPhoneInput()
        clickAll("9", "1", "2", "3", "4", "5", "6", "7", "Confirm")
        assertTrue(screen.waitFor("Code sent by WhatsApp"))
        clickAll("0", "0", "0", "0", "Confirm")
        assertTrue(screen.waitFor("Invalid verification code"))
        assertFalse(screen.lines().any { it.contains("Gate opened") })
        assertEquals(0, relay())
    }
}
