/*
 * Opens AlcoholSerialPort on a FIFO and writes four frames to it, one at a time. It then waits up
 * to three seconds for four callbacks, closes the port and compares the results in order. Types 7
 * and 0xA0 carry a reading, while types 2 and 0x63 carry none.
 */
package com.zenretra.facesdk.alcohol

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class AlcoholSerialPortTest {
    @Test
    fun eachFrameGivesItsTypeAndItsReadingAndAnUnknownTypeNoReading() {
        // The module's port: a named pipe the test writes the module's frames into.
        val port = File.createTempFile("alcohol", ".port").apply { delete() }
        // mkfifo needs the path to be free, so the temp file is deleted first.
        ProcessBuilder("mkfifo", port.path).start().waitFor()
        val results = CopyOnWriteArrayList<AlcoholResult>()
        val alcohol = AlcoholSerialPort()
        alcohol.openSerialPort(object : IAlcoholCallBack {
            override fun onReadResult(result: AlcoholResult) { results += result }
        }, port.path)
        // Opening a FIFO for writing blocks until a reader has it open, so openSerialPort must run
        // before this line.
        FileOutputStream(port).use { module ->
            // 0C 0A 06, the type, then its data: a reading of 0x0032 mg/100ml, a blowing time of 5 s.
            for (frame in listOf(byteArrayOf(0x0C, 0x0A, 0x06, 0x07, 0x00, 0x32), byteArrayOf(0x0C, 0x0A, 0x06, 0xA0.toByte(), 0x05),
                byteArrayOf(0x0C, 0x0A, 0x06, 0x02), byteArrayOf(0x0C, 0x0A, 0x06, 0x63))) {
                module.write(frame)
                module.flush()
                // The 300 ms gap puts each frame on the pipe on its own rather than in one burst.
                Thread.sleep(300)
            }
        }
        val end = System.currentTimeMillis() + 3000
        // Polls every 50 ms until four results arrive or three seconds pass, so a missing callback
        // fails the assertion instead of hanging the test.
        while (results.size < 4 && System.currentTimeMillis() < end) Thread.sleep(50)
        alcohol.closeSerialPort()
        port.delete()
        // The data bytes 00 32 give result 50 (0x0032) and 05 gives 5; the frames of types 2 and
        // 0x63 have no data and keep AlcoholResult's default result.
        assertEquals(
            listOf(AlcoholResult(type = 7, result = 50), AlcoholResult(type = 160, result = 5), AlcoholResult(type = 2), AlcoholResult(type = 0x63)),
            results
        )
    }
}
