/*
 * Checks that hiding the status bar sends exactly one matching broadcast whose forbidden,
 * status_bar and navigation_bar extras are all true. Each extra is read with a false default, so a
 * missing one fails the check.
 */
package com.dalsalia.vendor

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StatusBarTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun hidingTheStatusBarAsksTheBoardToForbidBothBars() {
        RockchipVendor().setStatusBarHidden(true).getOrThrow()
        val sent = shadowOf(app).broadcastIntents.single { it.action == "android.mellavex.action.statusbar" }
        assertEquals(listOf(true, true, true), listOf("forbidden", "status_bar", "navigation_bar").map { sent.getBooleanExtra(it, false) })
    }
}
