package com.dalsalia

import org.junit.Assert.assertTrue
import org.junit.Test

class StationParcelScanTest : KioskHarness() {
    @Test
    fun chosenStationIsKeptAcrossARestartAndItsParcelsAreScanned() {
        launch()
        bind()
        clickAll("Mode station: Counter")
        assertTrue(screen.waitFor("Scan prompt"))

        launch()
        assertTrue(screen.waitFor("Scan prompt"))
        assertTrue(screen.lines().any { it.contains("Counter") })
        assertTrue(screen.type("P1001") && screen.enter())
        assertTrue(screen.waitFor("Shelf 3"))
    }
}
