package com.zenretra.facesdk.service

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.zenretra.facesdk.activity.ESShutdownActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.time.Duration
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class ESServiceTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /** Moves the uptime clock a second at a time; the service's checks run on its own thread. */
    private fun passSeconds(seconds: Int) = repeat(seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        ShadowLooper.getAllLoopers().forEach { shadowOf(it).idle() }
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun theServiceRebootsInTheSetMinuteOnly() {
        // The check compares the wall clock's minute: keep clear of a minute's end.
        if (Calendar.getInstance().get(Calendar.SECOND) > 45) Thread.sleep(16_000)
        Robolectric.buildService(ESService::class.java).create().startCommand(0, 1)
        val later = Calendar.getInstance().apply { add(Calendar.MINUTE, 2) }
        ESService.setRebootTime(app, later.get(Calendar.HOUR_OF_DAY), later.get(Calendar.MINUTE))
        // Past the first minute of uptime, in which no check reboots.
        passSeconds(90)
        assertNull(shadowOf(app).nextStartedActivity)

        val now = Calendar.getInstance()
        ESService.setRebootTime(app, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE))
        passSeconds(45)
        val reboot = shadowOf(app).nextStartedActivity
        assertEquals(ESShutdownActivity::class.java.name, reboot.component?.className)
        assertEquals(ESShutdownActivity.ACTION_REBOOT, reboot.getIntExtra("action", -1))
    }
}
