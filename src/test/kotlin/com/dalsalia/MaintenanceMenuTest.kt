/*
 * Walks the maintenance menu in one run, starting each step from Main menu. It covers the door
 * relay on and off, a cabinet open request carrying the typed device id, an Octopus enquiry
 * balance and an APK install intent. It ends with a refused base URL that leaves the stored one
 * unchanged.
 */
package com.dalsalia

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class MaintenanceMenuTest : KioskHarness() {
    @Test
    fun theMenuReachesTheDoorTheCabinetTheOctopusReaderTheInstallerAndRefusesADeadBaseUrl() {
        launch()
        bind()
        enterMaintenance()

        clickAll("Main menu", "Device", "Open door")
        waitUntil { relay() == 1 }
        // The menu opens again on the section last used.
        clickAll("Main menu", "Close door")
        waitUntil { relay() == 0 }

        clickAll("Main menu", "Cabinet", "Open cabinet")
        assertTrue(screen.type("800123"))
        clickAll("Confirm")
        // Polls the recorded request bodies until one sent to the store's open endpoint carries
        // the typed id as device_id.
        waitUntil { bodiesOf("stores/open?storeId=S001").any { it.contains("\"device_id\":\"800123\"") } }
        // The result closes onto the input dialog, left open for a retry.
        clickAll("OK", "Cancel")

        clickAll("Main menu", "Octopus", "Octopus enquiry")
        assertTrue(screen.waitFor("$ 500.0"))
        clickAll("Close")

        clickAll("Main menu", "System", "Install update")
        val application = shadowOf(RuntimeEnvironment.getApplication())
        waitUntil { application.peekNextStartedActivity()?.type == "application/vnd.android.package-archive" }
        assertTrue(requests.any { it.startsWith("/files/kiosk.apk") })

        // The URL is read before the attempt so that the last assertion can show the refused URL
        // was never saved.
        val savedUrl = storage.getBaseUrlBlocking()
        clickAll("Main menu", "Change base URL")
        assertTrue(screen.type("127.0.0.1:9/api/frontend/"))
        clickAll("Confirm")
        assertTrue(screen.waitFor("URL is invalid"))
        assertEquals(savedUrl, storage.getBaseUrlBlocking())
    }
}
