package com.zenretra.facesdk.icidconnection.wiegand

import android.os.Looper
import com.zenretra.facesdk.icidconnection.iccard.IReadCardCallback
import com.zenretra.facesdk.icidconnection.iccard.ReadCardResult
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The board's Wiegand input is /dev/wiegand: the test plays the device there, inside the private
 * /dev of tools/serial-namespace.sh, never the machine's own.
 */
@RunWith(RobolectricTestRunner::class)
class ESWiegandTest {
    private val device = File("/dev/wiegand")
    private val wiegand = ESWiegand()

    @After
    fun stop() {
        wiegand.stopRead()
        device.delete()
    }

    @Test
    fun aCardsBitsBecomeItsHexNumberAndAFrameOfUnknownFormatIsDropped() {
        check(System.getenv("SERIAL_NAMESPACE") == "1") { "run inside tools/serial-namespace.sh" }
        // Version 2 frames: six bytes, the format in the last; 99 is no Wiegand format.
        device.writeBytes(byteArrayOf(1, 2, 3, 4, 5, 99) + byteArrayOf(0x01, 0x2A, 0x3B, 0, 0, 26))
        val results = CopyOnWriteArrayList<ReadCardResult>()
        wiegand.startRead(object : IReadCardCallback {
            override fun onReadResult(result: ReadCardResult) { results += result }
        })
        val end = System.currentTimeMillis() + 5000
        while (results.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("12a3b"), results.map { it.cardNumber })
        assertEquals(26, results.single().cardType)
    }
}
