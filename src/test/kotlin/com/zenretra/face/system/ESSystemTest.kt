/*
 * Checks that, once ESSystem is initialised with the Robolectric application context, switching
 * the relay on and then off through its GPIO object sets pin 163 to 1 and then back to 0.
 */
package com.zenretra.face.system

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ESSystemTest {
    @Test
    fun relayOpensAndClosesThroughTheBoardGpio() {
        val system = ESSystem.instance()
        system.init(ApplicationProvider.getApplicationContext<Application>(), false)
        val gpio = system.GPIO
        // The RK family drives the relay on pin 163.
        gpio.setRelayStatus(true)
        assertEquals(1, gpio.getValue(163))
        gpio.setRelayStatus(false)
        assertEquals(0, gpio.getValue(163))
    }
}
