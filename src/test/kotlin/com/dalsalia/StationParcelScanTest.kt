/*
 * Serves a list of two stations for S001 and checks that both are offered. Choosing Counter must
 * open parcel scanning, and that choice must survive a relaunch.
 */
package com.dalsalia

import org.junit.Assert.assertTrue
import org.junit.Test

class StationParcelScanTest : KioskHarness() {
    @Test
    fun chosenStationIsKeptAcrossARestartAndItsParcelsAreScanned() {
        // A station without names is listed too, under "-".
        answer = { path, _ ->
            if (path != "stores/S001/stations") null
            else """{"Success":true,"Stations":[{"Id":2,"StoreId":1,"Names":{"En":"Counter"},"Code":"C","Enabled":true},{"Id":3,"StoreId":1,"Code":"D","Enabled":true}]}"""
        }
        launch()
        bind()
        assertTrue(screen.waitFor("Station: -"))
        clickAll("Station: Counter")
        assertTrue(screen.waitFor("Scan your parcel's code"))

        launch()
        assertTrue(screen.waitFor("Scan your parcel's code"))
        assertTrue(screen.lines().any { it.contains("Counter") })
        // Enter ends the typed code as a scanner would, and parcel P1001 is then expected on Shelf
        // 3.
        assertTrue(screen.type("P1001") && screen.enter())
        assertTrue(screen.waitFor("Shelf 3"))
    }
}
