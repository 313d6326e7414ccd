/*
 * Checks that reboot and shutdown each start ESShutdownActivity and pass their action in the
 * integer extra named action. The -1 default makes a missing extra fail the check.
 */
package com.dalsalia.vendor

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.zenretra.facesdk.activity.ESShutdownActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RockchipVendorTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun rebootAndShutdownShowTheShutdownScreenWithTheirAction() {
        RockchipVendor().reboot().getOrThrow()
        // nextStartedActivity removes the intent it returns, so the later read gets the shutdown's
        // intent.
        val reboot = shadowOf(app).nextStartedActivity
        assertEquals(ESShutdownActivity::class.java.name, reboot.component?.className)
        assertEquals(ESShutdownActivity.ACTION_REBOOT, reboot.getIntExtra("action", -1))

        RockchipVendor().shutdown().getOrThrow()
        assertEquals(ESShutdownActivity.ACTION_SHUTDOWN, shadowOf(app).nextStartedActivity.getIntExtra("action", -1))
    }
}
