/*
 * The first open-gate request is answered busy and a manual retry succeeds. Twelve more seconds
 * then bring no automatic retry, so exactly two open requests arrive.
 */
package com.dalsalia

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class GateRetryTest : KioskHarness() {
    @Test
    fun aRetryThatOpensTheGateStopsTheAutomaticRetry() {
        var opens = 0
        // Returning null for every other call leaves it to the harness's default answers.
        answer = { path, _ ->
            if (path == "stores/S001/open-gate" && ++opens == 1) """{"Success":false,"Message":"busy"}""" else null
        }
        toPhoneInput()
        clickAll("9", "1", "2", "3", "4", "5", "6", "7", "Confirm")
        assertTrue(screen.waitFor("Code sent by WhatsApp"))
        clickAll("4", "3", "2", "1", "Confirm")
        assertTrue(screen.waitFor("The gate could not be opened"))
        clickAll("Retry")
        assertTrue(screen.waitFor("Gate opened"))
        // The automatic retry counts its ten seconds in real time.
        screen.advance(12_000, realMsPerFrame = 100)
        assertEquals(2, opens)
    }
}
