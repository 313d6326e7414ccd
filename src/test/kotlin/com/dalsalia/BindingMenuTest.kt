/*
 * Launches an unbound kiosk and goes through the menu to change the base URL. It then checks that
 * storage holds the backend's /v2/ address after confirming.
 */
package com.dalsalia

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class BindingMenuTest : KioskHarness() {
    @Test
    fun aKioskWithNoStoreReachesTheMenuAndSavesANewBaseUrl() {
        launch()
        assertTrue(screen.waitFor("Enter the bind code"))
        clickAll("Main menu", "System", "Change base URL")
        val newUrl = backend.url("/v2/").toString()
        assertTrue(screen.type(newUrl))
        clickAll("Confirm")
        screen.advance(1000)
        assertEquals(newUrl, storage.getBaseUrlBlocking())
    }
}
