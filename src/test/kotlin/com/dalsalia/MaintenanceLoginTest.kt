/*
 * Drives the maintenance login after binding: it expects a latency readout, refuses a code with
 * every digit altered, and then accepts the code generated for S001.
 */
package com.dalsalia

import com.dalsalia.utils.TotpGenerator
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class MaintenanceLoginTest : KioskHarness() {
    @Test
    fun theNetworkBarsShowTheHttpLatencyAndLeadToTheHiddenLoginWhichTakesOnlyTheStoresCode() {
        launch()
        bind()
        openMaintenanceLogin()
        // The socket is down (the backend answers no websocket): the HTTP round trip gave the latency.
        assertTrue(screen.lines().any { Regex("Latency \\d+ ms").containsMatchIn(it) })

        val code = TotpGenerator.generateCode("S001")
        // Shifting each digit by five, modulo 10, keeps the length but makes every digit wrong: 3
        // becomes 8 and 7 becomes 2.
        screen.type(code.map { '0' + (it - '0' + 5) % 10 }.joinToString(""))
        clickAll("Confirm")
        assertTrue(screen.waitFor("Wrong maintenance code"))
        assertFalse(screen.lines().any { it.contains("Main menu") })
        screen.type(code)
        clickAll("Confirm")
        assertTrue(screen.waitFor("Main menu"))
    }
}
