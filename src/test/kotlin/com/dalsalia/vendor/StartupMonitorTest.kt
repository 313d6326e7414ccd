/*
 * Checks that enabling launch on startup registers the kiosk package with the board service's
 * monitor, with monitorSeconds of 20 and the launcher flag set. The settings are read back through
 * a new service manager.
 */
package com.dalsalia.vendor

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.qzheng.QZhengServiceManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartupMonitorTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun launchOnStartupHasTheBoardServiceMonitorTheKiosk() {
        RockchipVendor().setLaunchOnStartup(true).getOrThrow()
        val monitored = QZhengServiceManager(app).monitorApp
        assertEquals("com.dalsalia", monitored.monitorPackage)
        assertEquals(20, monitored.monitorSeconds)
        assertTrue(monitored.launcherFlag)
    }
}
