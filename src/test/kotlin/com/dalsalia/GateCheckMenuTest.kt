/*
 * With the gate server shut down and maintenance mode saved, a gate check reports that no gate was
 * found. The menu still leads on to mode selection.
 */
package com.dalsalia

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Test

class GateCheckMenuTest : KioskHarness() {
    @Test
    fun aGateCheckThatFindsNoGateLeadsThroughTheMenuToModeSelection() {
        gate.shutdown()
        runBlocking { storage.saveMaintenanceMode(true) }
        launch()
        bind()
        clickAll("Gate")
        assertTrue(screen.waitFor("No gate found", 60_000))
        clickAll("Main menu", "Store", "Change mode")
        assertTrue(screen.waitFor("Choose a mode"))
    }
}
