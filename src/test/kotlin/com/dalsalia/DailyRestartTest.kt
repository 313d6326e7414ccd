/*
 * Sets the store's restart time to the current minute and counts process exits through a security
 * manager. It checks that the app exits once and shows its restart toast, and that a relaunch in
 * the same minute does not exit again.
 */
package com.dalsalia

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.security.Permission
import java.util.concurrent.atomic.AtomicInteger

class DailyRestartTest : KioskHarness() {
    @Test
    fun theAppRestartsAtTheStoresRestartTimeAndNotAgainThatDay() {
        storeReply = storeReply.replace("\"PageTimeout\":60", "\"PageTimeout\":60,\"RestartTime\":\"${thisMinute()}\"")
        // The restart ends the process (Runtime.exit): counted here instead.
        val exits = AtomicInteger()
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: Permission) {}
            override fun checkExit(status: Int) {
                exits.incrementAndGet()
                // Throwing vetoes the exit, so the test JVM stays alive to make its assertions.
                throw SecurityException("exit $status")
            }
        })
        try {
            launch()
            bind()
            runCatching { waitUntil { exits.get() > 0 } }
            assertEquals(1, exits.get())
            assertTrue(screen.newToasts().contains("Daily restart: the app restarts now"))

            // The app as the restart brings it back, in the same minute.
            launch()
            runCatching { screen.advance(35_000) }
            assertEquals(1, exits.get())
        } finally {
            // Removing the manager restores normal exit behaviour for whatever runs later in this
            // JVM.
            System.setSecurityManager(null)
        }
    }
}
