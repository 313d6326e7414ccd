package com.dalsalia

import org.junit.Assert.assertTrue
import org.junit.Test

class StationParcelScanTest : KioskHarness() {
    @Test
    fun chosenStationIsKeptAcrossARestartAndItsParcelsAreScanned() {
        launch()
        bind()
        clickAll("Station: Counter")
        assertTrue(screen.waitFor("Scan your parcel's code"))

        launch()
        assertTrue(screen.waitFor("Scan your parcel's code"))
        assertTrue(screen.lines().any { it.contains("Counter") })
        assertTrue(screen.type("P1001") && screen.enter())
        assertTrue(screen.waitFor("Shelf 3"))
    }
}
