/*
 * Uses the Store section twice. Exiting maintenance mode removes Main menu from the screen, and
 * re-entering to clear the store, after confirming its prompt, returns the kiosk to the bind-code
 * screen.
 */
package com.dalsalia

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class StoreSectionTest : KioskHarness() {
    @Test
    fun exitingMaintenanceHidesTheGearAndAConfirmedClearStoreGoesBackToBinding() {
        launch()
        bind()
        clickAll("Station: Counter")
        assertTrue(screen.waitFor("Scan your parcel's code"))
        enterMaintenance()
        clickAll("Main menu", "Store", "Exit maintenance mode")
        screen.advance(1000)
        assertFalse(screen.lines().any { it.contains("Main menu") })

        enterMaintenance()
        clickAll("Main menu", "Store", "Clear store")
        assertTrue(screen.waitFor("Clear this store from the kiosk?"))
        clickAll("Confirm")
        assertTrue(screen.waitFor("Enter the bind code"))
    }
}
