/*
 * The kiosk starts unbound on the bind-code screen. An unknown code shows Store not found, Back is
 * pressed before retrying, and 123456 binds and leads to the station list.
 */
package com.dalsalia

import org.junit.Assert.assertTrue
import org.junit.Test

class StoreBindingTest : KioskHarness() {
    @Test
    fun startsOnBindingAndBindsOnlyAKnownCode() {
        launch()
        assertTrue(screen.waitFor("Enter the bind code"))
        screen.type("999999")
        clickAll("Confirm")
        assertTrue(screen.waitFor("Store not found"))
        screen.back(activity!!.get())
        screen.advance(1000)
        screen.type("123456")
        clickAll("Confirm")
        assertTrue(screen.waitFor("Station: Counter"))
    }
}
